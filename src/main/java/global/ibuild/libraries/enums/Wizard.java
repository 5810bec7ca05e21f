/*
 * Lists the project wizard kinds, each with a name key and a fixed string ID. toKey writes spaces
 * as %20, the percent-encoding of a space, so the keys come already URL-encoded. NEW_PROJECT has
 * no toKey case of its own and takes the default key, while getID covers all nine constants
 * explicitly.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

public enum Wizard implements HasKey
{
    REPAIR,
    SMALL_PROJECT,
    RENOVATION,
    COMMERCIAL,
    INSTALLATION,
    MULTI_UNIT,
    CIVIL_WORKS,
    INCREMENTAL,
    NEW_PROJECT;

    /**
     * NEW_PROJECT reaches the final return, as would any constant added without a case.
     */
    public String toKey()
    {
        switch (this)
        {
            case REPAIR:
                return "Repair%20tree";
            case SMALL_PROJECT:
                return "Small%20Project";
            case RENOVATION:
                return  "Renovation";
            case COMMERCIAL:
                return  "Commercial";
            case INSTALLATION:
                return  "Installation";
            case MULTI_UNIT:
                return  "Multi%20Unit";
            case CIVIL_WORKS:
                return  "Civil%20Works";
            case INCREMENTAL:
                return  "Incremental";
        }
        return  "New%20Home%20Project";
    }

    public String localize(Context context) { return null;}
    public HasKey fromKey(String key) {return  null;}



    /**
     * Each ID is returned as a fixed string literal, so callers receive the exact digit sequence
     * rather than a parsed number.
     */
    public String getID()
    {
        switch (this)
        {
            case REPAIR:
                return "13000000000000";
            case SMALL_PROJECT:
               return "13000000000001";
            case RENOVATION:
                return  "13000000000002";
            case COMMERCIAL:
                return  "13000000000003";
            case INSTALLATION:
                return  "13000000000004";
            case MULTI_UNIT:
                return  "13000000000005";
            case CIVIL_WORKS:
                return  "13000000000006";
            case INCREMENTAL:
                return  "13000000000007";
            case NEW_PROJECT:
                return "13000000000008";
        }

        // Unreachable while every constant has a case; a new constant without one ends here.
        // ExceptionHandler.except receives the exception and the constant, and whatever it returns
        // is thrown.
        throw ExceptionHandler.except(new IllegalStateException("Unhandled RoleType "+this), new Object[]{this});
    }
}
