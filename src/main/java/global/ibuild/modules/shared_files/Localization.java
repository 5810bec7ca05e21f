/*
 * Maps known server-side message tags to localized app strings, falling back to caller-given text
 * when the tag is unknown or the lookup cannot be done.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class Localization {

    /**
     * Filled once at class load; only the three tags put in initTagLookup resolve.
     */
    private static final Map<String, Integer> tagLookup = initTagLookup();
    public static String localizeServerSideMessage(Context context, String tag) {
        return localizeServerSideMessage(context, tag, null);
    }

    private static Map<String, Integer> initTagLookup() {
        Map<String, Integer> result = new HashMap<>();
        result.put("invalid_nca_id", R.string.invalid_nca_id);
        result.put("business_details_updated", R.string.business_details_updated);
        result.put("business_details_update_error", R.string.business_details_update_error);
        return result;
    }

    /**
     * Tag "business_details_updated" with a non-null context returns that resource's text; a null
     * tag, an unlisted tag or a null context returns fallback, as does a failing getString.
     */
    public static String localizeServerSideMessage(Context context, String tag, String fallback) {
        Integer stringId;
        if(tag != null)
            stringId = tagLookup.get(tag);
        else
            stringId = null;
        String result = fallback;
        if(stringId != null && context != null) try {
            result = context.getString(stringId.intValue());
        } catch(Exception ex) {
            if(!Utils.unattached(ex)) ExceptionHandler.handleAndContinue(ex, tag, fallback, context);
        }
        return result;
    }


}
