/*
 * Bundles a list of SearchResult objects with one placeholder profile image string.
 */
package com.seltalia.patientreach.model;

import java.util.ArrayList;

public class SearchResultContainer {
    String placeholderProfileImage;
    /**
     * Null until setSearchResults runs; the setter stores and the getter returns the same list
     * object, not a copy.
     */
    ArrayList<SearchResult> searchResults;

    public SearchResultContainer() {
    }

    public String getPlaceholderProfileImage() {
        return placeholderProfileImage;
    }

    public ArrayList<SearchResult> getSearchResults() {
        return searchResults;
    }

    public void setPlaceholderProfileImage(String placeholderProfileImage) {
        this.placeholderProfileImage = placeholderProfileImage;
    }

    public void setSearchResults(ArrayList<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }
}
