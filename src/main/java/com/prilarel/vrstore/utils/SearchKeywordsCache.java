package com.prilarel.vrstore.utils;

import com.activeandroid.query.Select;
import com.prilarel.vrstore.model.SearchKeyword;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every stored search keyword as one array; loadSearchKeywords must run before the array
 * holds anything.
 */
public class SearchKeywordsCache {

    public String[] searchKeywords = new String[0];

    private SearchKeywordsCache() {
    }

    public static SearchKeywordsCache getInstance() {
        return Holder.ourInstance;
    }

    public void loadSearchKeywords() {
        List<SearchKeyword> keywords = new Select().from(SearchKeyword.class).execute();
        List<String> temp = new ArrayList<>(keywords.size());
        for (SearchKeyword keyword : keywords) {
            temp.add(keyword.keyword);
        }
        // A new array is assigned instead of filling the old one, so readers holding the previous
        // array never see it half-filled.
        searchKeywords = new String[keywords.size()];
        temp.toArray(searchKeywords);
    }

    private static class Holder {
        static final SearchKeywordsCache ourInstance = new SearchKeywordsCache();
    }
}
