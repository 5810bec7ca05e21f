/*
 * Names rating fields; keys and labels are the constant names themselves, e.g. "avg_quality", and
 * no resource lookup is done.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

public enum RatingType implements HasKey {
    avg_courtesy,
    avg_reliability,
    avg_responsiveness,
    avg_professionalism,
    avg_quality,
    avg_speed,
    rating_count,
    avg_overall,
    _OTHER;

    @Override
    public String toKey() {
        return this.name();
    }

    @Override
    public String localize(Context context) {
        return this.name();
    }

    @Override
    public HasKey fromKey(String key) {
        // valueOf throws on null or unknown names instead of returning _OTHER; get below catches
        // that.
        return RatingType.valueOf(key);
    }

    public static RatingType get(String key) {
        try {
            return (RatingType) _OTHER.fromKey(key);
        } catch (Exception e) {
            return _OTHER;
        }
    }
}
