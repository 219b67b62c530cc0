package com.prilarel.vrstore.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds hash-bang page URLs on rootUrl; setRootUrl must be called first or the URLs begin with
 * "null".
 */
public class UrlManager {

    private static UrlManager ourInstance = new UrlManager();

    private String rootUrl;

    public static UrlManager getInstance() {
        return ourInstance;
    }

    private UrlManager() {
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String getUrl(String page) {
        return String.format("%s#!/%s?platform=android", rootUrl, page);
    }

    /**
     * Only the value is URL-encoded; on the encoding error this returns an empty string.
     */
    public String getUrl(String page, String queryKey, String queryValue) {
        String url = "";
        try {
            // Unlike the one-argument form, this puts a "/" before the "?".
            url = String.format("%s#!/%s/?platform=android&%s=%s", rootUrl, page, queryKey, URLEncoder.encode(queryValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /** True for the store's own pages, those under the root URL. */
    public boolean isStoreUrl(String url) {
        return url.startsWith(rootUrl);
    }

    public String getAppDetail(long appId) {
        return String.format("%s#!/appDetail/%d?platform=android", rootUrl, appId);
    }
}
