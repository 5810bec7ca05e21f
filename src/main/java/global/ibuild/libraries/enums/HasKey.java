/*
 * Contract for enums that convert to and from string keys and localized labels.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

public interface HasKey {
    String toKey();
    String localize(Context context);
    HasKey fromKey(String key);
}
