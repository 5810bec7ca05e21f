/*
 * Interns named dimensions so each name maps to one shared Dimension, and finds the unit to prompt
 * with for a dimension by asking the current user's SystemOfUnits for the best unit at a given
 * quality. AREA_DIMENSION is interned while the class initializes.
 */
package global.ibuild.libraries;

import androidx.annotation.NonNull;

import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class Dimension {
    /**
     * Must be declared before AREA_DIMENSION, since static initializers run in order and intern
     * would otherwise meet a null map.
     */
    private static final Map<String, Dimension> INTERNED_DIMENSIONSS = new HashMap<String, Dimension>();
    public static final Dimension AREA_DIMENSION = Dimension.intern("AreaDimension");
    private String name;

    private Dimension(String s) {
        this.name = s;
    }

    /**
     * Synchronized so concurrent calls with the same name receive the same instance.
     */
    public static synchronized Dimension intern(String s) {
        Dimension d = INTERNED_DIMENSIONSS.get(s);
        if (d != null) return d;
        else {
            d = new Dimension(s);
            INTERNED_DIMENSIONSS.put(s, d);
            return d;
        }
    }

    @NonNull
    public String toString() {
        return "#<" + getClass().getSimpleName() + ": " + name + " @" + Integer.toHexString(hashCode()) + ">";
    }

    public static PhysicalUOM getAreaPromptUOM() {
        // Area prompts ask for the Medium quality.
        return getPromptUOM(AREA_DIMENSION, Quality.Medium);
    }

    public static PhysicalUOM getPromptUOM(Dimension dimension, Quality quality) {
        return SystemOfUnits.forUser(SessionManager.session().getUser()).bestUomFor(dimension, quality);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public enum Quality {Small, Medium, Large}
}
