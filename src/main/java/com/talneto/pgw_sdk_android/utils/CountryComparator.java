/*
 * Orders countries by ascending priority: a priority of 1 sorts before 3, and equal priorities
 * compare as 0.
 */
package com.talneto.pgw_sdk_android.utils;

import com.talneto.pgw_sdk_android.Country;

import java.util.Comparator;

public
class CountryComparator implements Comparator<Country> {
    @Override
    public int compare(Country o1, Country o2) {
        if(o1.getPriority() < o2.getPriority())
        {
            return -1;
        } else if(o1.getPriority() > o2.getPriority())
        {
            return 1;
        } else
        {
            return 0;
        }
    }

}
