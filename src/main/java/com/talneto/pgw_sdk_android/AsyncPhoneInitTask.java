/*
 * Loads the country list off the UI thread and hands it to a callback. The constructor reads the
 * SIM's country ISO once. doInBackground reads the bundled countries.dat asset line by line and
 * builds one Country per line with a running id. It gives each country a priority, sorts the list
 * with CountryComparator and returns it. onPostExecute then passes the list to the
 * OnCountryListGenerated listener.
 */
package com.talneto.pgw_sdk_android;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talneto.pgw_sdk_android.utils.CountryComparator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class AsyncPhoneInitTask extends AsyncTask<Void, Void, ArrayList<Country>> {

    private Context mContext;
    private OnCountryListGenerated onListGenerated;
    private String currentCountry;

    public AsyncPhoneInitTask(Context context, OnCountryListGenerated onListGenerated) {
        this.mContext = context;
        this.onListGenerated = onListGenerated;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // currentCountry stays null when no telephony service is available. equalsIgnoreCase(null)
        // then returns false, so no country gets priority 1.
        this.currentCountry = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
    }

    @Override
    protected ArrayList<Country> doInBackground(Void... voids) {
        BufferedReader reader = null;
        // 233 is only the starting capacity; the list grows if the asset has more lines.
        ArrayList<Country> countries = new ArrayList<>(233);
        // Running priority for preferred countries that are not the SIM's country. It starts at 2
        // because 1 is kept for the SIM's country.
        int priority=2;
        try {
            reader = new BufferedReader(new InputStreamReader(mContext.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
            int id = 0;

            // do reading, usually loop until end of file reading
            String mLine;

            while ((mLine = reader.readLine()) != null) {

                // id is the zero-based line index in the asset, so ids follow file order, not
                // sorted order.
                Country country = new Country(mContext, mLine, id);

                Log.d("AsyncPhoneInitTask", "getName: "+country.getName()+" currentCountry: "+currentCountry);

                // Countries listed here are ranked ahead of all others
                boolean preferred;
                switch (country.getName()){
                    case "Uganda":
                    case "Rwanda":
                    case "Tanzania":
                    case "South Sudan":
                    case "Congo (DRC)":
                    case "Kenya":
                        preferred = true;
                        break;
                    default:
                        preferred = false;
                        break;
                }

                if(!preferred){
                        // Every country outside the preferred set gets the same priority, 8.
                        country.setmPriority(8);
                } else{
                    Log.d("AsyncPhoneInitTask", "getCountryISO: "+country.getCountryISO()+" currentCountry: "+currentCountry);

                    // Example: with a SIM ISO of "ke", Kenya gets 1. The other preferred countries
                    // get 2, 3, 4 and so on, in the order they appear in the file.
                    if (country.getCountryISO().equalsIgnoreCase(currentCountry)) {
                    country.setmPriority(1);
                    } else {
                        country.setmPriority(priority);
                        priority++;
                    }

                }
                countries.add(country);

                id++;
            }
        } catch (IOException e) {
        } finally {
            // The reader is closed on success and on failure. After a read error, the countries
            // parsed so far are still sorted and returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // Sort the list in the background
        Collections.sort(countries, new CountryComparator());

        return countries;
    }

    @Override
    protected void onPostExecute(ArrayList<Country> countries) {
        // Runs on the main thread, so the listener may update views directly.
        onListGenerated.countryList(countries);
    }
}
