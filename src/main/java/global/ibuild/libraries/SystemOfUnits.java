/*
 * Describes a system of measurement as unit tables keyed by physical dimension and picks display
 * units from them. Three shared instances are built once in the static block from lists of unit
 * ids. init resolves each id to a PhysicalUOM and files it by its dimension as a default unit, as
 * a unit for a size quality, or as a place in an ascending sequence. forUser chooses an instance
 * from the user's country. idealisedUnitConvert and bestUomFor then read those tables without
 * changing them.
 */
package global.ibuild.libraries;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.UserModel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SystemOfUnits {

    public static final SystemOfUnits MKS;
    public static final SystemOfUnits Imperial;
    public static final SystemOfUnits US;

    static {
        // The arguments are, in order: base unit ids (one per dimension), alternating quality-name
        // and unit-id pairs, and each dimension's units from smallest to largest. Ids must match
        // PhysicalUOM ids exactly, including the text in brackets.
        MKS = new SystemOfUnits(
                new String[] {"metre", "kilogram", "second", "square metre"},
                new String[] {
                        "Small", "centimetre",
                        "Medium", "metre",
                        "Large", "kilometre",

                        "Small", "gram",
                        "Medium", "kilogram",
                        "Large", "theoretical tonne",

                        "Small", "second",
                        "Medium", "minute",
                        "Large", "hour",

                        "Small", "square millimetre",
                        "Medium", "square metre",
                        "Large", "hectare" },

                new String[] {
                        "Millimeter", "centimetre", "metre", "kilometre",
                        "gram", "kilogram", "theoretical tonne",
                        "second", "minute", "hour", "day",
                        "square millimetre", "square metre", "hectare" });

        Imperial = new SystemOfUnits(
                new String[] {"foot", "pound", "second", "square foot"},
                new String[] {
                        "Small", "inch",
                        "Medium", "foot",
                        "Large", "yard",

                        "Small", "ounce",
                        "Medium", "pound",
                        "Large", "ton (UK) or longton (US)",

                        "Small", "second",
                        "Medium", "minute",
                        "Large", "hour",

                        "Small", "square inch",
                        "Medium", "square foot",
                        "Large", "square yard" },

                new String[] {
                        "inch", "foot", "yard",
                        "ounce", "pound", "stone (UK)", "ton (UK) or longton (US)",
                        "second", "minute", "hour", "day",
                        "square inch", "square foot", "square yard", "acre" });

        // This table has no Large mass entry, so bestUomFor asked for Large mass falls back to the
        // first mass entry, ounce.
        US = new SystemOfUnits(
                new String[] {"foot", "pound", "second", "square foot"},
                new String[] {
                        "Small", "inch",
                        "Medium", "foot",
                        "Large", "yard",

                        "Small", "ounce",
                        "Medium", "pound",

                        "Small", "second",
                        "Medium", "minute",
                        "Large", "hour",

                        "Small", "square inch",
                        "Medium", "square foot",
                        "Large", "square yard" },

                new String[] {
                        "inch", "foot", "yard",
                        "ounce", "pound",
                        "second", "minute", "hour", "day",
                        "square inch", "square foot", "square yard", "acre" });
    }

    /**
     * The user must be non-null; the choice of system is handed to the country's own mapping.
     */
    public static SystemOfUnits forUser(UserModel user) {
        ClientCountry clientCountry = ClientCountry.get(user.getCountry_id());
        return clientCountry.systemOfUnits();
    }


    private Map<String, PhysicalUOM> baseUnits = new HashMap<String, PhysicalUOM>();
    /**
     * Holds one unit per dimension from the base list; a later base unit of the same dimension
     * would replace an earlier one.
     */
    private Map<Dimension, PhysicalUOM> preferredUnits = new HashMap<Dimension, PhysicalUOM>();
    /**
     * Maps quality to unit for each dimension; LinkedHashMap keeps the listed order, which
     * bestUomFor's fallback depends on.
     */
    private Map<Dimension, Map<Dimension.Quality, PhysicalUOM>> preferredUnitsByQuality = new HashMap<Dimension, Map<Dimension.Quality, PhysicalUOM>>();
    /**
     * Keeps each dimension's units in the order given, which idealisedUnitConvert expects to run
     * from smallest to largest.
     */
    private Map<Dimension, List<PhysicalUOM>> sequencedUnits = new HashMap<Dimension, List<PhysicalUOM>>();


    private SystemOfUnits (List<String> base_units, List<String> units_by_quality, List<String> unit_sequence) {
        init(base_units, units_by_quality, unit_sequence);
    }

    private SystemOfUnits (String[] base_units, String[] units_by_quality, String[] unit_sequence) {
        init(Arrays.asList(base_units), Arrays.asList(units_by_quality), Arrays.asList(unit_sequence));
    }


    /**
     * Runs three passes, one per argument list. Each id is looked up with PhysicalUOM.find and
     * must resolve to a unit that has a dimension; failures are reported through
     * ExceptionHandler.handleAndRestart.
     */
    private void init (List<String> baseUnits, List<String> unitsByQuality, List<String> unitSequence) {

        for (String uomId : baseUnits) {
            PhysicalUOM pUOM = PhysicalUOM.find(uomId, true);

            if (pUOM == null) {
                ExceptionHandler.handleAndRestart(
                        new IllegalStateException("Non-PhysicalUOM found for ID: " + uomId), uomId, baseUnits, unitSequence);
            }

            this.baseUnits.put(uomId, pUOM);

            Dimension dim = pUOM.getDimension();
            if (dim == null) {
                ExceptionHandler.handleAndRestart(
                        new IllegalStateException("No dimension found for UOM : " + pUOM), pUOM, uomId, baseUnits, unitSequence);
            }
            preferredUnits.put(dim, pUOM);
        }

        // Reads the list two entries at a time, with the quality name at the even index and its
        // unit id after it, so the list must have an even length.
        for (int u=0; u<unitsByQuality.size(); u+=2) {
            String qName = unitsByQuality.get(u);
            Dimension.Quality qual = Dimension.Quality.valueOf(qName);
            if (qual == null) {
                ExceptionHandler.handleAndRestart(
                        new IllegalStateException("No dimension quality found for ID: " + qName), qName, unitsByQuality, baseUnits, unitSequence);
            }

            String uomId = unitsByQuality.get(u+1);
            PhysicalUOM pUOM = PhysicalUOM.find(uomId, true);
            if (pUOM == null) {
                ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found for ID: " + uomId), uomId, baseUnits, unitSequence);
            }

            Dimension dim = pUOM.getDimension();
            if (dim == null) {
                ExceptionHandler.handleAndRestart(
                        new IllegalStateException("No dimension found for UOM : " + pUOM), pUOM, uomId, baseUnits, unitSequence);
            }

            Map<Dimension.Quality, PhysicalUOM> dimQMap = preferredUnitsByQuality.get(dim);
            // Creates the map for a dimension the first time that dimension appears.
            if (dimQMap == null) preferredUnitsByQuality.put(dim, dimQMap = new LinkedHashMap<Dimension.Quality, PhysicalUOM>());

            dimQMap.put(qual, pUOM);
        }


        for (String uomId : unitSequence) {

            PhysicalUOM pUOM = PhysicalUOM.find(uomId, true);
            if (pUOM == null) {
                ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found for ID: " + uomId), uomId, baseUnits, unitSequence);
            }

            Dimension dim = pUOM.getDimension();
            if (dim == null) {
                ExceptionHandler.handleAndRestart(
                        new IllegalStateException("No dimension found for UOM : " + pUOM), pUOM, uomId, baseUnits, unitSequence);
            }

            List<PhysicalUOM> list = sequencedUnits.get(dim);
            // Creates the list for a dimension the first time that dimension appears; units are
            // then appended in input order.
            if (list == null) sequencedUnits.put(dim, list = new Vector<PhysicalUOM>());

            list.add(pUOM);
        }
    }


    /**
     * Returns null when the unit gives no canonical value, or when the dimension has neither a
     * sequence nor a default unit.
     */
    public PhysicalQuantity idealisedUnitConvert (BigDecimal qty, PhysicalUOM uom) {

        PhysicalQuantity prettyPhysicalQuantity = null;

        // First convert whatever units the given quantity is in to the canonical units of its type.
        Double canonical = uom.canonicalise(qty);

        if (canonical == null) {
            return null;

        } else {

            // See if we have a map of units for this dimension to convert these canonical units into smaller or larger units...
            Dimension dimension = uom.getDimension();

            List<PhysicalUOM> sequenced_uoms = sequencedUnits.get(dimension);
            if (sequenced_uoms == null) {

                // No such map. There should at least be a default uom... find it!
                PhysicalUOM defaultUom = preferredUnits.get(dimension);
                if (defaultUom == null) {
                    // No default either.
                    return null;
                }

                // Convert the canonical quantity into the best units we have, and return that quantity.
                prettyPhysicalQuantity = defaultUom.decanonicalise(canonical);
                // If the default unit cannot convert, control falls through to the final return
                // with the result still null.
                if (prettyPhysicalQuantity != null) {
                    return prettyPhysicalQuantity;
                }
            } else {
                // There is a map, which stores the units in an ascending sequence... up until the point the quantity is less than 1.
                // At which point, we should take the previous quantity (i.e. the last quantity not less than 1)
                for (PhysicalUOM sUom : sequenced_uoms) {
                    // Suppose a sequence of centimetre, metre and kilometre gives values of 250,
                    // 2.5 and 0.0025; the loop stops at kilometre and returns 2.5 metre. If the
                    // first unit already gives less than 1, that value is returned as is. abs
                    // makes negative amounts sized the same way.
                    PhysicalQuantity v = sUom.decanonicalise(canonical);
                    if (v.getQuantity().abs().compareTo(Utils.BD_ONE) < 0) {
                        // New value is less than 1. So use the previous quantity if non-null.
                        return prettyPhysicalQuantity == null ? v : prettyPhysicalQuantity;
                    }
                    // Still not less than one, so continue with the next larger unit.
                    prettyPhysicalQuantity = v;
                }
            }
        }

        // Reached with null from the default-unit branch, or with the largest unit when every
        // value in the sequence was at least 1.
        return prettyPhysicalQuantity;
    }


    /**
     * Returns the unit listed for quality q in dimension d. If d has quality entries but none for
     * q, it returns the first entry in listed order. If d has no quality entries, it returns the
     * base unit for d. Failing both, it reports through handleAndRestart and returns null.
     */
    public PhysicalUOM bestUomFor (Dimension d, Dimension.Quality q) {
        Map<Dimension.Quality, PhysicalUOM> unitsByQuality = preferredUnitsByQuality.get(d);
        if (unitsByQuality == null) {
            PhysicalUOM preferredUnit = preferredUnits.get(d);
            if (preferredUnit != null) return preferredUnit;
        } else {
            PhysicalUOM uom = unitsByQuality.get(q);
            if (uom != null) return uom;
            else for (Dimension.Quality qq : unitsByQuality.keySet()) {
                uom = unitsByQuality.get(qq);
                if (uom != null) return uom;
                else return null;
            }
        }
        ExceptionHandler.handleAndRestart(new IllegalStateException("No UOM found for dim/quality " + d + "/" + q), d, q);
        return null;
    }
}
