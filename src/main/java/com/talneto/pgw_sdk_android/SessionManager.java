/*
 * Keeps the details of one payment request (name, website, amount, reference, outlet, currency,
 * expiry, channel, description and merchant code) in a private SharedPreferences file, so they
 * survive between screens and restarts. The constructor opens the file and one Editor, and every
 * setter reuses that Editor. Each setter writes one key and commits at once. Each getter reads the
 * same key back, falling back to an empty string or zero when nothing was stored.
 */
package com.talneto.pgw_sdk_android;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("ALL")
public class SessionManager {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "sdkLoggedin";

    private static String TAG="SessionManager";

    // Constructor
    public SessionManager (Context context){
        this._context = context;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file, and every instance
        // shares one store because the file name is fixed.
        pref = _context.getSharedPreferences (PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setName(String  string){
        editor.putString ("name", string);
        // commit() writes to disk synchronously on the calling thread, and every setter below
        // follows the same put-then-commit pattern.
        editor.commit();
    }

    public String getName(){
        return pref.getString ("name","");
    }

    public void setWebsite(String  string){
        editor.putString ("website", string);
        editor.commit();
    }

    public String getWebsite(){
        return pref.getString ("website","");
    }

    public void setAmount(float  amount){
        editor.putFloat ("amount", amount);
        editor.commit();
    }

    public float getAmount(){
        // Returns 0 both when no amount was stored and when 0 was stored, so callers can't tell
        // the two apart.
        return pref.getFloat ("amount",0);
    }

    public void setRef(String  string){
        editor.putString ("ref", string);
        editor.commit();
    }

    public String getRef(){
        return pref.getString ("ref","");
    }

    public void setOutlet(String  string){
        editor.putString ("outlet", string);
        editor.commit();
    }

    public String getOutlet(){
        return pref.getString ("outlet","");
    }

    public void setCurrency(String  string){
        editor.putString ("currency", string);
        editor.commit();
    }

    public String getCurrency(){
        return pref.getString ("currency","");
    }

    /**
     * putLong takes a primitive long, so passing null here throws NullPointerException on
     * unboxing.
     */
    public void setExpDate(Long  expDate){
        editor.putLong ("expDate", expDate);
        editor.commit();
    }

    public Long getExpDate(){
        return pref.getLong ("expDate",0);
    }

    public void setChannel(String  string){
        editor.putString ("channel", string);
        editor.commit();
    }

    public String getChannel(){
        return pref.getString ("channel","");
    }

    public void setDescr(String  string){
        editor.putString ("descr", string);
        editor.commit();
    }

    public String getDescr(){
        return pref.getString ("descr","");
    }

    public void setMerchantCode(String  string){
        editor.putString ("merchantCode", string);
        editor.commit();
    }

    public String getMerchantCode(){
        return pref.getString ("merchantCode","");
    }
}
