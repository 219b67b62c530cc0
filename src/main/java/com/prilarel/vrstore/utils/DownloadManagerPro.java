/*
 * Wraps a DownloadManager and calls its pause and resume methods by name. Each call looks the
 * method up again, invokes it on the wrapped manager, does nothing when the method is absent, and
 * logs when the call throws.
 */
package com.prilarel.vrstore.utils;

import android.app.DownloadManager;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Pauses and resumes DownloadManager tasks on platforms whose DownloadManager has
 * pauseDownload(long) and resumeDownload(long); public SDKs hide them, so they are looked up by
 * reflection.
 */
public class DownloadManagerPro {

    private DownloadManager mDownloadManager;

    public DownloadManagerPro(DownloadManager downloadManager) {
        mDownloadManager = downloadManager;
    }

    public static boolean isExistPauseAndResumeMethod() {
        // True only when both methods exist on DownloadManager as public methods that take a long.
        return getMethod("pauseDownload") != null && getMethod("resumeDownload") != null;
    }

    public void pauseDownload(long id) {
        invoke("pauseDownload", id);
    }

    public void resumeDownload(long id) {
        invoke("resumeDownload", id);
    }

    private static Method getMethod(String name) {
        try {
            // getMethod finds only public methods, inherited ones included, and only with exactly
            // one long parameter.
            return DownloadManager.class.getMethod(name, long.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void invoke(String name, long id) {
        Method method = getMethod(name);
        if (method == null) {
            return;
        }
        try {
            // Reflection wraps a failure inside the called method in InvocationTargetException.
            // Every exception here is logged and swallowed, so the caller sees no result either
            // way.
            method.invoke(mDownloadManager, id);
        } catch (Exception e) {
            Timber.e("%s(%d) failed: %s", name, id, e);
        }
    }
}
