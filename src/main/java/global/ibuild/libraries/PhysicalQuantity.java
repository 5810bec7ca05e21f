/*
 * Holds an amount as a BigDecimal together with its unit of measure and, for physical units, an
 * optional canonical value as a Double. Comparisons look only at the stored amount. The display
 * methods can convert physical units into the unit that the user's system of units prefers for
 * that size. subtract combines two quantities of the same class and unit. Serialisation writes the
 * concrete class name with the fields, so recreateFromJson can create that class by reflection
 * through its no-argument constructor and then fill it with fromJson.
 */
package global.ibuild.libraries;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.math.BigDecimal;

import org.json.JSONObject;

public class PhysicalQuantity implements Cloneable, JsonSerialisable {

    /**
     * Starts at zero, so a quantity made with the no-argument constructor compares and formats as
     * 0 until fromJson sets it.
     */
    private BigDecimal quantity = Utils.BD_ZERO;
    private UOM uom;
    /**
     * Null unless a constructor or fromJson supplies it; the string-id constructor fills it only
     * when the id resolves to a PhysicalUOM.
     */
    private Double canonicalQuantity;

    /**
     * Needed by recreateFromJson, which creates instances through Class.newInstance.
     */
    public PhysicalQuantity () {}


    /**
     * Does no null check, and canonicalQuantity stays null.
     */
    public PhysicalQuantity(BigDecimal quantity, UOM uom) {
        this.quantity = quantity;
        this.uom = uom;
    }

    public PhysicalQuantity(BigDecimal quantity, UOM uom, Double canonicalQuantity) {
        if (uom == null) throw ExceptionHandler.except(new NullPointerException("UOM is null"), quantity, canonicalQuantity);
        this.quantity = quantity;
        this.uom = uom;
        this.canonicalQuantity = canonicalQuantity;
    }

    /**
     * Looks the id up as a physical unit first so that the canonical value can be computed.
     * Otherwise it falls back to a plain UOM with that id and leaves canonicalQuantity null. It
     * throws when neither lookup finds the id.
     */
    public PhysicalQuantity(BigDecimal quantity, String uomId) {
        if (uomId == null) throw ExceptionHandler.except(new NullPointerException("UOM is null"), quantity);
        PhysicalUOM pUOM = PhysicalUOM.find(uomId, false);
        if (pUOM != null) {
            this.quantity = quantity;
            this.uom = pUOM;
            this.canonicalQuantity = pUOM.canonicalise(quantity);
        } else {
            UOM uom = UOM.find(uomId);
            if (uom == null) throw ExceptionHandler.except(new NullPointerException("No UOM found matching " + uomId), quantity, uomId);
            this.quantity = quantity;
            this.uom = uom;
        }
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public UOM getUom() {
        return uom;
    }

    public Double getCanonicalQuantity() {
        return canonicalQuantity;
    }

    /**
     * Compares only the stored amounts with BigDecimal.compareTo, and the six comparisons below
     * work the same way; units are neither checked nor converted, so 1 kilometre counts as less
     * than 2 metre here.
     */
    public boolean LT(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) < 0;
    }

    public boolean LTE(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) <= 0;
    }

    public boolean GT(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) > 0;
    }

    public boolean GTE(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) >= 0;
    }

    /**
     * compareTo ignores scale, so 2.0 and 2.00 are equal here even though BigDecimal.equals would
     * say they are not.
     */
    public boolean EQ(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) == 0;
    }

    public boolean NEQ(PhysicalQuantity other) {
        return quantity.compareTo(other.quantity) != 0;
    }

    public boolean LT0() {
        return quantity.compareTo(Utils.BD_ZERO) < 0;
    }

    public boolean LTE0() {
        return quantity.compareTo(Utils.BD_ZERO) <= 0;
    }

    public boolean GT0() {
        return quantity.compareTo(Utils.BD_ZERO) > 0;
    }

    public boolean GTE0() {
        return quantity.compareTo(Utils.BD_ZERO) >= 0;
    }

    public boolean EQ0() {
        return quantity.compareTo(Utils.BD_ZERO) == 0;
    }

    public boolean NEQ0() {
        return quantity.compareTo(Utils.BD_ZERO) != 0;
    }

    public String toString() {
        // The identity hash in hex tells apart instances that print the same unit and amount.
        return "#<" + getClass().getSimpleName() + ": " + (uom == null ? "NO UOM" : uom.stringForToStrings()) + " " + quantity + " @" +
                Integer.toHexString(hashCode()) + ">";
    }

    public String prettyString(Context context, UserModel user) {
        return prettyString(context, user, true);
    }

    /**
     * For a PhysicalUOM, asks the user's SystemOfUnits for a better-sized unit and formats that
     * result. If the conversion returns null, it formats the stored amount and unit instead.
     * includeUnit picks one of the two string resources. Other units ignore includeUnit and
     * context and put the unit's own text before the amount.
     */
    public String prettyString(Context context, UserModel user, boolean includeUnit) {

        // Convert quantities in basic physical units (Kg, metre, second) to a more digestible form, if possible.
        if (uom instanceof PhysicalUOM) {
            PhysicalUOM physicalUOM = (PhysicalUOM) uom;
            SystemOfUnits systemOfUnits = SystemOfUnits.forUser(user);
            PhysicalQuantity pq = systemOfUnits.idealisedUnitConvert(quantity, physicalUOM);
            if (includeUnit) {
                if (pq == null) {
                    return context.getString(R.string.physical_quantity_with_arg_and_unit, AppConfig.format3SF(quantity), physicalUOM.localise());
                }
                return context.getString(R.string.physical_quantity_with_arg_and_unit, AppConfig.format3SF(pq.quantity), pq.uom.localise());
            } else {
                if (pq == null) {
                    return context.getString(R.string.physical_quantity_with_arg, AppConfig.format3SF(quantity));
                }
                return context.getString(R.string.physical_quantity_with_arg, AppConfig.format3SF(pq.quantity));
            }
        } else {
            return uom.prettyString() + " " + AppConfig.format3SF(quantity);
        }
    }

    public String prettyStringInternal(Context context, boolean includeUnit) {

        // Formats the quantity in its own units, without conversion.
        if (context != null && uom instanceof PhysicalUOM) {
            if (includeUnit) {
                PhysicalUOM physicalUOM = (PhysicalUOM) uom;
                return context.getString(R.string.physical_quantity_with_arg_and_unit, AppConfig.format3SF(quantity), physicalUOM.localise());
            } else {
                return context.getString(R.string.physical_quantity_with_arg, AppConfig.format3SF(quantity));
            }
        } else {
            return uom.prettyString() + " " + AppConfig.format3SF(quantity);
        }
    }


    /**
     * Does the same conversion as prettyString but returns a quantity. It gives back this, not a
     * copy, when the unit is not physical or no conversion is found.
     */
    public PhysicalQuantity prettyUom(UserModel user) {

        // Convert quantities in basic physical units (Kg, metre, second) to a more digestible form, if possible.
        if (uom instanceof PhysicalUOM) {
            PhysicalUOM physicalUOM = (PhysicalUOM) uom;
            SystemOfUnits systemOfUnits = SystemOfUnits.forUser(user);
            PhysicalQuantity pq = systemOfUnits.idealisedUnitConvert(quantity, physicalUOM);
            return pq == null ? this : pq;
        } else {
            return this;
        }
    }


    /**
     * Both operands must be the same class with equal units, or IllegalArgumentException is
     * thrown. The clone keeps x's uom, and the quantity and any canonicalQuantity are recomputed: 5
     * metre minus 2 metre gives 3 metre.
     */
    public static <Q extends PhysicalQuantity> Q subtract(Q x, Q y) {
        if (!x.getClass().equals(y.getClass())) {
            throw ExceptionHandler.except(new IllegalArgumentException("Incompatible quantity types"), x, y);
        }
        if (!x.getUom().equals(y.getUom())) {
            throw ExceptionHandler.except(new IllegalArgumentException("Incompatible quantity types"), x, y);
        }
        try {
            // Object.clone copies field by field, so the result is the same subclass as x and
            // shares x's uom reference.
            PhysicalQuantity diff = (PhysicalQuantity) x.clone();
            diff.quantity = x.getQuantity().subtract(y.getQuantity());
            if (diff.canonicalQuantity != null && diff.uom instanceof PhysicalUOM) {
                diff.canonicalQuantity = ((PhysicalUOM) diff.uom).canonicalise(diff.quantity);
            }
            return (Q) diff;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that are not Cloneable; PhysicalQuantity
            // is Cloneable, but the checked exception must still be handled.
            throw ExceptionHandler.asRuntime(e);
        }
    }


    // For serialising to/from Json
    public JSONObject toJson()  {
        // uom must be non-null because its id is read without a check; the class name lets
        // recreateFromJson rebuild the same subclass.
        return Utils.jo(
                "class", getClass().getName(),
                "quantity", getQuantity(),
                "canonical_quantity", getCanonicalQuantity(),
                "uom", getUom().getId());
    }

    /**
     * Overwrites this instance's fields and returns it for chaining. The unit is resolved with
     * UOM.find, and the canonical value is taken as stored rather than recomputed.
     */
    public PhysicalQuantity fromJson(JSONObject jo) {
        quantity = Utils.getBigDecimal(jo, "quantity");
        uom = UOM.find(Utils.getString(jo, "uom"));
        canonicalQuantity = Utils.getDouble(jo, "canonical_quantity");
        return this;
    }

    public static PhysicalQuantity recreateFromJson(JSONObject jo) {

        String className = Utils.getString(jo, "class");

        try {
            if (className == null) throw ExceptionHandler.except(new IllegalArgumentException("Class name not found"), jo);
            // The class must be loadable and have an accessible no-argument constructor; otherwise
            // the reflective exceptions caught below are rethrown as runtime exceptions.
            Class clazz = Class.forName(className);
            Object rawObj = clazz.newInstance();
            Class jsClazz = PhysicalQuantity.class;

            // The instance is created before its type is checked, and anything that is not a
            // PhysicalQuantity is rejected with ClassCastException.
            if (!jsClazz.isAssignableFrom(rawObj.getClass())) {
                throw ExceptionHandler.except(new ClassCastException("Cannot coerce to JsonSerialisable"), rawObj, clazz, jo);
            }

            PhysicalQuantity jsObj = (PhysicalQuantity) rawObj;

            return jsObj.fromJson(jo);

        } catch (InstantiationException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, jo));
        } catch (IllegalAccessException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, jo));
        } catch (ClassNotFoundException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, jo));
        }
    }
}
