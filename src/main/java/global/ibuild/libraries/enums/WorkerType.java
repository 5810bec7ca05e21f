/*
 * Maps worker roles to lowercase keys, localized labels and drawable icons, and parses keys back
 * while ignoring case. Each switch ends in a default branch, so _OTHER and any unmatched input
 * land on the catch-all key, the generic label or the casual-labor icon.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum WorkerType implements HasKey
{
    FOREMAN,
    SKILLED_LABOR,
    CASUAL_LABOR,
    _OTHER;

    public String toKey()
    {
        switch (this)
        {
            case FOREMAN:
                return "foreman";
            case SKILLED_LABOR:
                return "skilled_labor";
            case CASUAL_LABOR:
                return "casual_labor";
            default:
                return "_other";
        }
    }

    public String localize(Context context)
    {

        // A null Context throws here with a descriptive message instead of failing inside
        // getString.
        if(context == null)
            throw new IllegalStateException("Context not attached to Activity");

        switch (this)
        {
            case FOREMAN:
                return context.getString(R.string.foreman);
            case SKILLED_LABOR:
                return context.getString(R.string.skilled_labor);
            case CASUAL_LABOR:
                return context.getString(R.string.casual_labor);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }

    }

    /**
     * CASUAL_LABOR falls through into default, so _OTHER shares the casual-labor icon and no
     * constant is left without one.
     */
    public int localIcon()
    {
        switch (this)
        {
            case FOREMAN:
                return R.drawable.ic_forman;
            case SKILLED_LABOR:
                return R.drawable.ic_skilled_labor;
            case CASUAL_LABOR:
            default:
                return R.drawable.ic_casual_labor;
        }
    }

    public HasKey fromKey(String key)
    {
        if(key == null || key.equals(""))
            return _OTHER;

        // Lowercasing first lets "FOREMAN" or "Foreman" parse to FOREMAN. "_other", the key of
        // _OTHER, hits default and also returns _OTHER.
        switch (key.toLowerCase())
        {
            case "foreman":
                return FOREMAN;
            case "skilled_labor":
                return SKILLED_LABOR;
            case "casual_labor":
                return CASUAL_LABOR;
            default:
                return _OTHER;
        }
    }

    /**
     * FOREMAN serves only as the receiver, since fromKey ignores this. The cast holds because
     * fromKey only returns WorkerType constants.
     */
    public static WorkerType get(String key)
    {
        return (WorkerType) FOREMAN.fromKey(key);
    }
}
