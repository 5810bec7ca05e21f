/*
 * Intent subclass whose every constructor records a description of the code that created it, both
 * in a field and as an extra under ExtrasTag.instantiatingContext. The field feeds this class's
 * toString. The extra travels with the Intent's extras, so the static describe method can log the
 * creation trace of any Intent that carries it, followed by a short summary of its other extras.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import global.ibuild.libraries.enums.ExtrasTag;

/**
 * Intent that records, as an extra, where it was created.
 *
 */
public class IbuildIntent extends Intent {

    private static final String TAG = IbuildIntent.class.getSimpleName();

    /**
     * Set by all six constructors; the null check in toString prints a placeholder if it is ever
     * absent.
     */
    String instantiatingContext = null;

    public IbuildIntent() {
        // The separator puts each described caller frame on its own indented line, starting with
        // "<-".
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    public IbuildIntent(Intent o) {
        super(o);
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    public IbuildIntent(String action) {
        super(action);
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    public IbuildIntent(String action, Uri uri) {
        super(action, uri);
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    public  IbuildIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    public  IbuildIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
        super(action, uri, packageContext, cls);
        instantiatingContext = Utils.describeCaller(5, 5, "\n            <- ");
        Utils.putIntentExtra( this, ExtrasTag.instantiatingContext, instantiatingContext );
    }

    @Override
    public String toString(){
        String intentS = super.toString();
        // Intent.toString yields "Intent { ... }", so dropping the first nine characters and the
        // last one keeps only the inner body; for example, "Intent { act=VIEW }" becomes "act=VIEW
        // ".
        return "#<Intent " + intentS.substring(9, intentS.length() - 1) + "\n         :- " + (instantiatingContext == null ? "** Uninitialised **": instantiatingContext) + ">";
    }

    public static void describe(Intent intent){
        // IbuildIntent added a trace field. Only print info if the trace field is present..
        String tracer = Utils.getIntentString( intent, ExtrasTag.instantiatingContext );
        // Intents that lack the trace extra log nothing at all.
        if( tracer != null ){
            StringBuilder builder = new StringBuilder();
            builder.append(">> Intent ");
            // When the argument is itself an IbuildIntent, its override runs and produces
            // "#<Intent ...>". That prefix is also nine characters and the trailing ">" is one, so
            // the same trim works for both forms.
            String intentS = intent.toString();
            builder.append(intentS.substring(9, intentS.length() - 1));
            builder.append("\n         :- ");
            builder.append(tracer);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Counts the extras printed so far, so that only the first gets the "Extras:"
                // header and later ones line up beneath it.
                int i = 0;
                for (String key : extras.keySet()) {
                    // The trace key is skipped here because its value was already printed above.
                    if (!ExtrasTag.instantiatingContext.name().equals(key)) {
                        if (i == 0)
                            builder.append("\n  Extras: ");
                        else
                            builder.append("\n          ");
                        builder.append(key);
                        builder.append(": ");
                        Object value = extras.get(key);
                        if (value == null)
                            builder.append("null");
                        else if (Utils.isAtomic(value))
                            builder.append(Utils.atomToInspectString(value));
                        else {
                            builder.append("[Compound value] ");
                            final String s = value.toString();
                            // Compound values are cut to their first line and to at most 50
                            // characters. An 80-character value with a newline at index 30 keeps
                            // 30 characters; one with no newline keeps 50. A newline at index 0 is
                            // ignored, because l must be positive.
                            int l = s.indexOf("\n");
                            int k = s.length();
                            if( l > 0 && k > 50 )
                                builder.append(s, 0, Math.min(l,50));
                            else if( l > 0 )
                                builder.append(s, 0, l);
                            else if( k > 50 )
                                builder.append(s, 0, 50);
                            else
                                builder.append(s);
                        }
                        i++;
                    }
                }
            }
            Utils.LogI(TAG, builder.toString());
        }
    }
}
