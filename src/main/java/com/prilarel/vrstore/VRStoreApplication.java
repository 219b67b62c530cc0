/*
 * Prepares process-wide services once, when the app starts: debug logging, the ActiveAndroid
 * database, the store's root URL read from resources, archive tracking and the cached search
 * keywords.
 */
package com.prilarel.vrstore;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.prilarel.vrstore.utils.AppArchiveManager;
import com.prilarel.vrstore.utils.SearchKeywordsCache;
import com.prilarel.vrstore.utils.UrlManager;

import timber.log.Timber;

public class VRStoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        ActiveAndroid.initialize(this);
        UrlManager.getInstance().setRootUrl(getString(R.string.root_url));
        AppArchiveManager.getInstance().init(this);
        // Called only after init(this) has given the archive manager this context.
        AppArchiveManager.getInstance().checkInstalledPackages();
        SearchKeywordsCache.getInstance().loadSearchKeywords();
    }
}
