/*
 * Robolectric tests of the main screen. They cover start-up state, tab switching with each tab's
 * page URL, icons and title bar, back navigation through page history, and the search box. They
 * also cover login and logout reaching every ready page, the network error screen, link routing,
 * and the page's file chooser. Each test starts MainActivity through Harness and checks views, the
 * shown WebView's loaded URLs and the activities started.
 */
package com.prilarel.vrstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.prilarel.vrstore.activities.MainActivity;
import com.prilarel.vrstore.activities.NetworkErrorActivity;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.model.ArchiveStatus;
import com.prilarel.vrstore.model.SearchKeyword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.prilarel.vrstore.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsTitleBarTabsAndFirstPage() {
        // Seeds a keyword and an archive marked installed whose package the device lacks.
        new SearchKeyword("vr glasses", "hot").save();
        archive("com.vr.gone", ArchiveStatus.INSTALLED, "gone.apk", 7);
        // Runs the application start again so its package check and keyword load see the seeded
        // rows.
        RuntimeEnvironment.getApplication().onCreate();

        MainActivity activity = startMain();

        AppArchive gone = new Select().from(AppArchive.class).where("package_id = ?", "com.vr.gone").executeSingle();
        // com.vr.gone is not installed on the device, so the start-up check marks its row REMOVED.
        assertEquals(ArchiveStatus.REMOVED, gone.status);
        assertEquals("Home", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        // There are five tabs; the first one, Home, sets the title.
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // Page URLs are hash routes under ROOT_URL, with platform=android and the tab's title in
        // the query.
        assertEquals(ROOT_URL + "#!/home/?platform=android&title=Home", lastUrl(activity));
        assertNotNull(bridge(currentPage(activity)));
        // The keyword loaded at start is the first search suggestion.
        assertEquals("vr glasses", ((AutoCompleteTextView) activity.findViewById(R.id.search_box)).getAdapter().getItem(0));
    }

    @Test
    public void choosingATabShowsItsPageIconsAndTitleBar() {
        MainActivity activity = startMain();

        // Tab 3 is Search.
        clickTab(activity, 3);
        assertEquals(ROOT_URL + "#!/searchPage/?platform=android&title=Search", lastUrl(activity));
        // The search tab shows the search box in place of the title and the my-apps button. The
        // hidden views are INVISIBLE, so they still keep their space in the layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_box_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_title).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.goto_apps).getVisibility());
        // The chosen tab has the selected icon and the primary color; the other tabs keep the
        // plain icon and the unselected color.
        assertTab(activity, 3, R.drawable.ic_search_selected, R.color.primary);
        assertTab(activity, 0, R.drawable.ic_home, R.color.unselected);

        // Leaving the search tab brings back the title and the my-apps button and deselects the
        // search tab.
        clickTab(activity, 1);
        assertEquals(ROOT_URL + "#!/category/?platform=android&title=Categories", lastUrl(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.search_box_view).getVisibility());
        assertEquals("Categories", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goto_apps).getVisibility());
        assertTab(activity, 1, R.drawable.ic_category_selected, R.color.primary);
        assertTab(activity, 3, R.drawable.ic_search, R.color.unselected);
    }

    /**
     * getCreatedFromResId names the drawable resource the icon came from, and the title's current
     * text color must equal colorId's resolved value.
     */
    private static void assertTab(Activity activity, int index, int iconId, int colorId) {
        View tab = ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(index);
        Drawable icon = ((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable();
        assertEquals(iconId, shadowOf(icon).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(colorId), ((TextView) tab.findViewById(R.id.tab_title)).getCurrentTextColor());
    }

    @Test
    public void backStepsThePageBackAndLeavesAtItsFirstPage() {
        MainActivity activity = startMain();
        WebView page = currentPage(activity);
        // Two history entries give the page one step back.
        shadowOf(page).pushEntryToHistory("a");
        shadowOf(page).pushEntryToHistory("b");
        // updateTitleBar shows the back button because the page can step back.
        activity.updateTitleBar();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_back).getVisibility());

        activity.findViewById(R.id.nav_back).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // With one history entry left there is no further step back, so the back button hides.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_back).getVisibility());

        shadowOf(page).pushEntryToHistory("c");
        // Hardware back first steps the page back while it can.
        activity.onBackPressed();
        assertEquals(2, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // At the page's first entry, back goes to MainActivity's default handling, and the
        // activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchBoxSearchesSuggestsAndClears() {
        new SearchKeyword("vr glasses", "hot").save();
        // The cache is reloaded by hand because the keyword was saved after the application's
        // start.
        com.prilarel.vrstore.utils.SearchKeywordsCache.getInstance().loadSearchKeywords();
        MainActivity activity = startMain();
        clickTab(activity, 3);
        AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.search_box);

        // A suggestion tap passes its parent list. A ListView on the box's adapter serves as that
        // list, so position 0 resolves to "vr glasses".
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // The keyword is encoded for a query string, so a space becomes +.
        assertEquals(ROOT_URL + "#!/search/?platform=android&keyword=vr+glasses", lastUrl(activity));

        box.setText("vr game");
        // Enter in a box that has text searches for that text.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(ROOT_URL + "#!/search/?platform=android&keyword=vr+game", lastUrl(activity));

        // The page can set the box's text through the bridge.
        bridge(currentPage(activity)).updateSearchKeyword("headset");
        assertEquals("headset", box.getText().toString());

        shadowOf(currentPage(activity)).pushEntryToHistory("a");
        shadowOf(currentPage(activity)).pushEntryToHistory("b");
        // The clear button empties the box and steps the page back once.
        activity.findViewById(R.id.btn_clear_input).performClick();
        assertEquals("", box.getText().toString());
        assertEquals(1, shadowOf(currentPage(activity)).getGoBackInvocations());
    }

    @Test
    public void enterInAnEmptySearchBoxStepsBackInsteadOfSearching() {
        MainActivity activity = startMain();
        clickTab(activity, 3);
        String url = lastUrl(activity);
        shadowOf(currentPage(activity)).pushEntryToHistory("a");
        shadowOf(currentPage(activity)).pushEntryToHistory("b");
        AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.search_box);
        // The box must hold focus for its Enter to be handled.
        shadowOf(activity).setCurrentFocus(box);

        // With the box empty, Enter steps the page back once instead of searching.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals(1, shadowOf(currentPage(activity)).getGoBackInvocations());
        // No new URL is loaded.
        assertEquals(url, lastUrl(activity));
    }

    @Test
    public void loginAndLogoutReachEveryReadyPage() {
        MainActivity activity = startMain();
        WebView home = currentPage(activity);
        clickTab(activity, 4);
        WebView account = currentPage(activity);
        // Both pages are marked ready, including the Home page on another tab.
        bridge(home).onPageReady();
        bridge(account).onPageReady();

        // A login reported by one page reaches every ready page; idle runs the page calls that
        // were posted.
        bridge(account).onUserLogin();
        idle();
        assertTrue(shadowOf(home).getLastLoadedUrl().contains("window._fvas.onUserLogin()"));
        assertTrue(shadowOf(account).getLastLoadedUrl().contains("window._fvas.onUserLogin()"));

        // Logout reaches the same ready pages in the same way.
        bridge(account).onUserLogout();
        idle();
        assertTrue(shadowOf(home).getLastLoadedUrl().contains("window._fvas.onUserLogout()"));
        assertTrue(shadowOf(account).getLastLoadedUrl().contains("window._fvas.onUserLogout()"));
    }

    @Test
    public void aFailedStorePageOpensTheNetworkErrorScreen() {
        MainActivity activity = startMain();
        WebView page = currentPage(activity);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. A load error on the page opens the network error
        // screen and finishes the main screen.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup failed", lastUrl(activity));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkErrorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinksLoadInThePageAndOtherSitesOpenOutside() {
        MainActivity activity = startMain();
        WebView page = currentPage(activity);

        // URLs under ROOT_URL load in the same WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ROOT_URL + "#!/rank/");
        assertEquals(ROOT_URL + "#!/rank/", lastUrl(activity));
        // Any other site leaves lastUrl unchanged and starts an outside activity with that URI.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/");
        assertEquals(ROOT_URL + "#!/rank/", lastUrl(activity));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fileChooserHandsThePickedOrCapturedPictureToThePage() {
        // Registers the test media store under MediaStore's authority for the camera path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = startMain();
        WebView page = currentPage(activity);
        // The anonymous callbacks write their values into array slots, because a local captured by
        // an inner class cannot be reassigned.
        final Uri[] received = new Uri[1];
        ValueCallback<Uri> callback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received[0] = value;
            }
        };

        // The page's older file chooser. It starts a chooser whose main intent picks content of
        // the accepted type, and whose first extra intent is the camera.
        shadowOf(page).getWebChromeClient().openFileChooser(callback, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A result that carries data hands that URI to the callback as it is.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0]);

        shadowOf(page).getWebChromeClient().openFileChooser(callback, "image/*", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A result with no data is taken as a camera capture, and the callback gets a file URI to
        // a .jpg.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("file", received[0].getScheme());
        assertTrue(received[0].getPath().endsWith(".jpg"));

        final Uri[][] files = new Uri[1][];
        // The newer chooser answers with an array, so a picked URI arrives as an array of one.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                files[0] = value;
            }
        }, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, files[0]);
    }
}
