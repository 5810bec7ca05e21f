/*
 * Records why a user was favorited, with WORKER as the only named reason and _OTHER as the
 * fallback for keys, labels and icons.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum FavoriteUserReason implements HasKey {

  WORKER,
  _OTHER;
  ;

  public static FavoriteUserReason get(final String value) {
    return (FavoriteUserReason) FavoriteUserReason.WORKER.fromKey(value);
  }

  @Override
  public String toKey() {

    switch (this) {
      case WORKER:
        return "worker";
      default:
        return "_other";

    }//end switch
  }//end toKey()

  @Override
  public String localize( Context context ) {

    if (context == null)
      throw new IllegalStateException("Context not attached to Activity");

    switch (this) {
      case WORKER:
        return context.getString(R.string.worker);
      default:
        return context.getString(R.string._OTHER_ENUM);

    }

  }

  /**
   * WORKER gets ic_forman_normal; _OTHER, the only other value, gets ic_casual_labor.
   */
  public int localIcon() {

    switch (this) {
      case WORKER:
        return R.drawable.ic_forman_normal;
      default:
        return R.drawable.ic_casual_labor;

    }

  }

  @Override
  public HasKey fromKey( String key ) {

    if (key == null || key.equals("")) return _OTHER;
    // Lowercased before matching, so "Worker" and "WORKER" both give WORKER, unlike the
    // case-sensitive status enums.
    switch (key.toLowerCase()) {

      case "worker":
        return WORKER;

      default:
        return _OTHER;

    }//end switch

  } //end fromKey()
}
