package com.prilarel.vrstore.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide string map that lasts only while the app process lives; a missing key returns null.
 */
public class SessionStorage {

    private static SessionStorage ourInstance = new SessionStorage();
    private Map<String, String> mSessionStorage;

    public static SessionStorage getInstance() {
        return ourInstance;
    }

    private SessionStorage() {
        mSessionStorage = new HashMap<>();
    }

    public void setSessionItem(String key, String item) {
        mSessionStorage.put(key, item);
    }

    public String getSessionItem(String key) {
        return mSessionStorage.get(key);
    }

}
