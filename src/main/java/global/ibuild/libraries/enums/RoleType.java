/*
 * Converts user roles between enum constants, lowercase keys and localized labels, with _OTHER
 * absorbing null, empty or unknown keys. get parses through fromKey, using SUPER_ADMIN only as a
 * receiver.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum RoleType implements HasKey {
    SUPER_ADMIN,
    USER,
    _OTHER;

    public String toKey() {
        switch (this) {
            case SUPER_ADMIN:
                return "super_admin";
            case USER:
                return "user";
        }
        return "_other";
    }


    public String localize(Context c) {
        // A null Context throws IllegalStateException before any resource lookup.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case SUPER_ADMIN:
                return c.getString(R.string.role_type_super_admin);
            case USER:
                return c.getString(R.string.role_type_user);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        // Case-sensitive, so "SUPER_ADMIN" does not match "super_admin" and yields _OTHER.
        switch (key) {
            case "super_admin":
                return SUPER_ADMIN;
            case "user":
                return USER;
        }
        return _OTHER;
    }

    public static RoleType get(String key) {
        return (RoleType) SUPER_ADMIN.fromKey(key);
    }

}
