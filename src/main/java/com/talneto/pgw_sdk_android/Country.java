/*
 * Parses one semicolon-separated country line into a fixed name, ISO code and dialling code, and
 * looks up its flag drawable once, in the constructor. Only the priority can change afterwards,
 * through setmPriority.
 */
package com.talneto.pgw_sdk_android;

import android.content.Context;

import java.util.Locale;

/**
 * One line of the "countries.dat" asset, "Name;ISO;dialling code", e.g. "Kenya;KE;254". The flag
 * is the drawable "flag_<iso>" (0 when the app has none).
 */
public class Country {

    private final int id;
    private final String name;
    private final String countryISO;
    private final String countryCodeStr;
    private final int resId;
    /**
     * Stays 0 until setmPriority is called, because the constructor never sets it.
     */
    private int mPriority;

    public Country(Context context, String line, int id) {
        // String.split drops trailing empty fields, so "Kenya;KE;" yields two parts, and the
        // length checks below then give an empty dialling code.
        String[] parts = line.split(";");
        this.id = id;
        this.name = parts[0].trim();
        this.countryISO = parts.length > 1 ? parts[1].trim() : "";
        this.countryCodeStr = parts.length > 2 ? parts[2].trim() : "";
        // Locale.ROOT keeps the lowercasing independent of the device language, so "KE" always
        // becomes "flag_ke".
        this.resId = context.getResources().getIdentifier("flag_" + countryISO.toLowerCase(Locale.ROOT),
                "drawable", context.getPackageName());
    }

    public String getName() {
        return name;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public String getCountryCodeStr() {
        return countryCodeStr;
    }

    public int getResId() {
        return resId;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setmPriority(int priority) {
        this.mPriority = priority;
    }
}
