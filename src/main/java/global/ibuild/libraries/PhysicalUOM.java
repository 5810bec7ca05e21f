package global.ibuild.libraries;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhysicalUOM extends UOM {
    public static final String PREFIX = "Phys_";
    private static final Map<String, PhysicalUOM> INTERNED_UOMS_BY_NAME = new HashMap<>();

    public static class Units {
        private static Units inst;
        private Map<String, PhysicalUOM> lookup = new HashMap<>();
    }

    protected long localization_tag_id;
    private Dimension dimension;
    private String canonical_form;

    static {
        // Make sure the unit table is loaded before any PhysicalUOM is used
        Units.getInstance();
    }

    public Dimension getDimension() { return this.dimension; }
    public String getCanonical_form() { return this.canonical_form; }

    public String getLocalized_name() {
        // Falls back to the plain name when no localized name was given.
        if (this.localized_name != null) return this.localized_name;
        else return name;
    }

    private Double canonicalisation_coefficient;
    private Integer stringId;
    private String parent_uom_id;
    private String localized_name;

    public Double getCanonicalisation_coefficient() { return this.canonicalisation_coefficient; }

    /**
     * Returns the interned PhysicalUOM with the given id, interning a new one if none exists yet.
     */
    public static PhysicalUOM intern(String id, String dimension, String name, String canonical_form, Double canonicalisation_coefficient) {
        return intern(id, dimension, name, canonical_form, canonicalisation_coefficient, null, null, null);
    }

    public String getCleanId() {
        // For example, "Phys_kg" becomes "kg". Ids without the prefix come back unchanged.
        if (this.id.startsWith(PREFIX)) {
            return this.id.substring(PREFIX.length());
        } else {
            return this.id;
        }
    }

	/**
     * Lookup: returns the PhysicalUOM with the given value — but only if we already have it interned. 
     * If not we intern and hand that back to you. 
     */
    public static PhysicalUOM intern(String id, String dimension, String name, String canonical_form, Double canonicalisation_coefficient, Integer stringId, String parent_uom_id, String localized_name) {
        // Callers pass the raw id and the stored key gets PREFIX added here, so passing an already
        // prefixed id would store it as "Phys_Phys_...".
        String prefixedId = PREFIX + id;

        UOM uom = INTERNED_UOMS.get(prefixedId);
        if (uom == null) {
            PhysicalUOM newUom = new PhysicalUOM(prefixedId, name, dimension, canonical_form, canonicalisation_coefficient, stringId, parent_uom_id, localized_name);
            INTERNED_UOMS.put(prefixedId, newUom);
            // Also register by lowercase name so find(name,...) can discover it
            INTERNED_UOMS_BY_NAME.put(name.toLowerCase(), newUom);
            return newUom;
        } else if (uom instanceof PhysicalUOM) {
            return (PhysicalUOM) uom;
        } else {
            ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found where PhysicalUOM expected: " + uom), uom, id, prefixedId, name, dimension, canonical_form, canonicalisation_coefficient);
            return null;
        }
    }

    public static PhysicalUOM intern(JSONObject obj) {
        return intern(
                Utils.getString(obj, "id"),
                Utils.getString(obj, "dimension"),
                Utils.getString(obj, "name"),
                Utils.getString(obj, "canonical_form"),
                Utils.getDouble(obj, "canonicalisation_coefficient"),
                null,
                Utils.getString(obj, "parent_uom_id"),
                Utils.getString(obj, "localized_name")
        );
    }

	/**
	 * Find a PhysicalUOM by raw Id or by name. If errorP fail when not found.
	 * @param id - PhysicalUOM string id or name
	 * @param errorP - report an error if not found.
	 * @return We return the PhysicalUOM but we won't create one if we can't find it. 
	 */
	public static PhysicalUOM find(String id, boolean errorP) {
		String prefixedId = PREFIX + id;
		// An id match wins over a name match, so a name that equals another unit's raw id finds
		// that unit instead.
		UOM uom = INTERNED_UOMS.get(prefixedId);
		if (uom == null) {
			// try by name (lowercased)
			uom = INTERNED_UOMS_BY_NAME.get(id.toLowerCase());
		}
		if (uom == null && errorP) {
			// Execution continues if the handler returns, and the method then returns null.
			ExceptionHandler.handleAndRestart(new IllegalStateException("No PhysicalUOM found matching: " + id), uom, id);
		}
		
		if (uom == null)
			return null;
		else if (uom instanceof PhysicalUOM) {
			return (PhysicalUOM) uom;
		} else {
			// With errorP false, an entry of another UOM type also yields null, with no report.
			if (errorP)
				ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found where PhysicalUOM expected: " + uom), uom, id);
			return null;
		}
	}


    /**
     * Creates a new PhysicalUOM; the id is expected to carry the prefix already.
     */
    private PhysicalUOM (String id, String name, String dimension, String canonical_form, Double canonicalisation_coefficient, Integer stringId, String parent_uom_id, String localized_name) {
        this.id = id;
        this.name = name;
        this.dimension = Dimension.intern(dimension);
        this.canonical_form = canonical_form;
        this.canonicalisation_coefficient = canonicalisation_coefficient;
        this.stringId = stringId;
        this.parent_uom_id = parent_uom_id;
        this.localized_name = localized_name;
    }

    /**
     * @return The name of this unit.
     */
    @Override
    public String stringForToStrings() {
        return name;
    }

    /**
     * @return The name of this unit.
     */
    @Override
    public String localise() { return name; }

    /**
     * Canonicalise a magnitude in this PhysicalUOM
     * @param magnitude
     * @return The canonical magnitude, or null if this unit has no coefficient.
     */
    public Double canonicalise (double magnitude) {
        if (this.canonicalisation_coefficient != null) {
            // For example, with a coefficient of 0.001, a magnitude of 500 gives 0.5 canonical.
            return magnitude * this.canonicalisation_coefficient;
        }
        return null;
    }
    
    /**
     * Canonicalise a magnitude in this PhysicalUOM
     * @param magnitude
     * @return The canonical magnitude as a double, or null if this unit has no coefficient.
     */
    public Double canonicalise (BigDecimal magnitude) {
        if (this.canonicalisation_coefficient != null) {
            // The multiplication is done in BigDecimal, so precision is lost only in the final
            // doubleValue.
            return magnitude.multiply(Utils.toBigDecimal(this.canonicalisation_coefficient)).doubleValue();
        }
        return null;
    }

    /**
     * Decanonicalise a floating magnitude into a PhysicalQuantity of this PhysicalUOM
     * @param canonicalMagnitude
     * @return PhysicalQuantity, or null if this unit has no coefficient.
     */
    public PhysicalQuantity decanonicalise(double canonicalMagnitude) {
        if (this.canonicalisation_coefficient != null) {
            // The canonical value is passed along unchanged. For example, with a coefficient of
            // 1000, a canonical 2500 gives a magnitude of 2.5.
            return new PhysicalQuantity(Utils.toBigDecimal(canonicalMagnitude / this.canonicalisation_coefficient), this, canonicalMagnitude);
        }
        return null;
    }
}
