/*
 * Stores a search keyword with a type tag in the search_keywords table, with an index on type.
 */
package com.prilarel.vrstore.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "search_keywords")
public class SearchKeyword extends Model {
    @Column(name = "keyword")
    public String keyword;

    @Column(index=true, name = "type")
    public String type;

    public SearchKeyword(String key, String type) {
        this.keyword = key;
        this.type = type;
    }

    /**
     * ActiveAndroid needs this no-argument constructor to build the rows it loads.
     */
    public SearchKeyword() {

    }
}
