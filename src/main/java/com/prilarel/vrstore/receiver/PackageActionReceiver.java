/*
 * Receives system package broadcasts, hands each one to the JPush receiver, then tells
 * AppArchiveManager that a package was removed or installed so the stored status follows the
 * device.
 */
package com.prilarel.vrstore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.PushReceiver;

import com.prilarel.vrstore.utils.AppArchiveManager;

import timber.log.Timber;

public class PackageActionReceiver extends BroadcastReceiver {

    PushReceiver jpushReceiver;
    public PackageActionReceiver() {
        jpushReceiver = new PushReceiver();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a package: URI, and its scheme-specific part is the package
        // name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        Timber.d("packageName: %s, action: %s", packageName, intent.getAction());

        // Forwarded before the action checks, so JPush sees every intent, including actions that
        // this class then ignores.
        jpushReceiver.onReceive(context, intent);

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            AppArchiveManager.getInstance().onPackageRemoved(packageName);
        }
        else if (intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            AppArchiveManager.getInstance().onPackageInstalled(packageName);
        }
    }
}
