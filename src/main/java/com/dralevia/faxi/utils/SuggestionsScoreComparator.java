package com.dralevia.faxi.utils;

import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;

import java.util.Comparator;

/**
 * It is used as a comparator of the suggested drivers list.
 *
 *
 */
public class SuggestionsScoreComparator implements Comparator<BrowseCommunityItem> {

    @Override
    public int compare(BrowseCommunityItem o1, BrowseCommunityItem o2) {

        // Ascending by deviation, so the smallest deviation sorts first; Double.compareTo puts NaN
        // last.
        return ((Double) o1.getDeviation()).compareTo(o2.getDeviation());
    }
}
