/*
 * Builds and serves a shared registry of physical units of measure. The nested Units singleton
 * calls intern once per known unit. Each call passes an id, a dimension expression, a display
 * name, a canonical-form expression and an optional multiplier to the dimension's canonical unit.
 * intern stores each new unit in the inherited INTERNED_UOMS map under PREFIX plus the id, and in
 * INTERNED_UOMS_BY_NAME under its lowercased name. find resolves an id first and a name second.
 * canonicalise and decanonicalise multiply or divide by the multiplier and return null when there
 * is none. A static block loads the table when the class is initialized.
 */
package global.ibuild.libraries;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A unit belongs to one Dimension and converts to its canonical unit through a single multiplier.
 * Instances come only from intern, because the constructor is private, so two intern calls with
 * the same id return the same object. The localized name, parent id and integer string id are
 * stored alongside as data that the conversion methods never read.
 */
public class PhysicalUOM extends UOM {
    /**
     * Every id stored by intern starts with this text, and find adds it again before its first
     * lookup. Callers therefore pass bare ids such as "KGM", while the shared INTERNED_UOMS map
     * holds "Phys_KGM". getCleanId removes it once, and changing the value changes every key this
     * class writes to that map.
     */
    public static final String PREFIX = "Phys_";
    /**
     * Secondary index from lowercased display name to unit, filled only when intern creates a
     * unit, never when it returns an existing one. Names are not unique in the table, so a later
     * entry with the same lowercased name replaces the earlier one here while both stay reachable
     * by id. The field is declared above the static block that loads Units, and Java runs static
     * initializers in source order, so the map exists before the first intern call writes to it.
     */
    private static final Map<String, PhysicalUOM> INTERNED_UOMS_BY_NAME = new HashMap<>();

    /*
     * Singleton table of the known physical units, keyed by "_" followed by the unit id.
     */
    public static class Units {
        /**
         * The one shared table, created lazily by getInstance and never cleared. It stays null
         * until the first constructor call has returned, which matters for the re-entrant start
         * described at getInstance.
         */
        private static Units inst;
        /**
         * Maps "_" plus the bare id to the interned unit, for example "_KGM" to the unit whose id
         * is "Phys_KGM". Each value is the very object intern returned, the same instance that
         * INTERNED_UOMS and find hand out. The key prefix differs from the one INTERNED_UOMS uses,
         * so a key from one map does not work in the other.
         */
        private Map<String, PhysicalUOM> lookup;
        /**
         * Private so that getInstance is the only way to build the table. The body is one long run
         * of put calls, one per unit, and its order matters for the name index: where two entries
         * share a lowercased name, the one further down wins in INTERNED_UOMS_BY_NAME. If an id
         * were put twice, the second intern would return the first object and ignore its own
         * arguments.
         */
        private Units() {
            lookup = new HashMap<>();
            // This is the first entry, and it is the call that starts PhysicalUOM's own class
            // initialization when Units is reached before PhysicalUOM. The form is a prefix
            // expression kept only as text. The multiplier 1e-6 is what canonicalise applies, so
            // 2500000 square millimetres become 2.5 square metres.
            lookup.put("_MMK", PhysicalUOM.intern("MMK", "AreaDimension", "square millimetre", "(/ x 1000000)", (1e-6)));
            // The only entry that uses the eight-argument intern. It passes the int constant
            // R.string.sq_meters as stringId and null for both the parent id and the localized
            // name, so getLocalized_name still falls back to the name "square metre". The
            // multiplier 1 makes this the unit the other AreaDimension multipliers scale to.
            lookup.put("_MTK", PhysicalUOM.intern("MTK", "AreaDimension", "square metre", "x", (double)1, R.string.sq_meters, null, null));
            // For the hectare, canonicalise(3) returns 3 × 10000 = 30000 square metres, and
            // decanonicalise(30000) divides back to a quantity of 3.
            lookup.put("_HAR", PhysicalUOM.intern("HAR", "AreaDimension", "hectare", "(* x 10000)", (10000.0)));
            // Conversion uses the last argument, 0.00064515996, not the number in the form string.
            // The two differ in their last digits, and canonicalise never reads the string.
            lookup.put("_INK", PhysicalUOM.intern("INK", "AreaDimension", "square inch", "(* x 0.00064516)", (0.00064515996)));
            lookup.put("_FTK", PhysicalUOM.intern("FTK", "AreaDimension", "square foot", "(* x 0.09290304)", (0.09290304)));
            lookup.put("_YDK", PhysicalUOM.intern("YDK", "AreaDimension", "square yard", "(* x 0.8361274)", (0.8361274)));
            lookup.put("_ACR", PhysicalUOM.intern("ACR", "AreaDimension", "acre", "(* x 4046.8730)", (4046.873)));
            // The gram scales to the kilogram, the mass unit with multiplier 1 set by KGM below,
            // so 250 grams canonicalise to 0.25.
            lookup.put("_GRM", PhysicalUOM.intern("GRM", "MassDimension", "gram", "(* x 1e-3)", (0.001)));
            // A multiplier of 1 with the form "x" marks the mass unit that the other MassDimension
            // multipliers here express their values in, as kilograms per unit.
            lookup.put("_KGM", PhysicalUOM.intern("KGM", "MassDimension", "kilogram", "x", (double)1));
            // Ids need not be letters. This one is "54", so its key here is "_54" and its
            // INTERNED_UOMS key is "Phys_54", and find("54") reaches it by id before any name
            // lookup.
            lookup.put("_54", PhysicalUOM.intern("54", "MassDimension", "theoretical tonne", "(* x 1000)", (1000.0)));
            lookup.put("_ONZ", PhysicalUOM.intern("ONZ", "MassDimension", "ounce", "(* x 0.02834952)", (0.02834952)));
            // For the pound, canonicalise(1.5) gives about 0.68038854 kilograms from the stored
            // 0.45359236. The form string carries a longer literal that conversion does not use.
            lookup.put("_LBR", PhysicalUOM.intern("LBR", "MassDimension", "pound", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_STI", PhysicalUOM.intern("STI", "MassDimension", "stone (UK)", "(* x 6.35029318)", (6.350293)));
            lookup.put("_LTN", PhysicalUOM.intern("LTN", "MassDimension", "ton (UK) or longton (US)", "(* x 1016.047)", (1016.047)));
            // This entry shares the name "second" with SEC further down. Both are reachable by id,
            // but SEC's put runs later and takes the name-index slot, so find("second") returns
            // SEC rather than this unit.
            lookup.put("_D62", PhysicalUOM.intern("D62", "TimeDimension", "second", "x", (double)1));
            // Name lookup lowercases both the stored name and the query, so this unit is found by
            // find("minute") as well as find("Minute"). Its 60 turns 2 minutes into 120 seconds.
            lookup.put("_MIN", PhysicalUOM.intern("MIN", "TimeDimension", "Minute", "(* x 60)", (60.0)));
            lookup.put("_HUR", PhysicalUOM.intern("HUR", "TimeDimension", "hour", "(* x 3600)", (3600.0)));
            // The form "(* x 3600 24)" multiplies by both numbers, which is why the multiplier is
            // 86400. A day count of 1.5 canonicalises to 129600 seconds.
            lookup.put("_DAY", PhysicalUOM.intern("DAY", "TimeDimension", "day", "(* x 3600 24)", (86400.0)));
            // The capitalisation and spelling of names vary through the table. The name index
            // stores "millimeter", so the query "millimetre" does not reach this unit by name.
            lookup.put("_MMT", PhysicalUOM.intern("MMT", "LengthDimension", "Millimeter", "(/ x 1000)", (0.001)));
            lookup.put("_CMT", PhysicalUOM.intern("CMT", "LengthDimension", "centimetre", "(/ x 100)", (0.01)));
            // The metre, with multiplier 1, is the length unit that the LengthDimension
            // multipliers scale to.
            lookup.put("_MTR", PhysicalUOM.intern("MTR", "LengthDimension", "metre", "x", (double)1));
            // With a null multiplier, canonicalise and decanonicalise return null for this unit,
            // and the form text is not consulted. Its name "kilometre" equals KMT's "Kilometre"
            // after lowercasing, and KMT is put later, so find("kilometre") returns KMT, which
            // carries 1000.
            lookup.put("_KTM", PhysicalUOM.intern("KTM", "LengthDimension", "kilometre", "(* 1000 x)", null));
            lookup.put("_INH", PhysicalUOM.intern("INH", "LengthDimension", "inch", "(* x 0.0254)", (0.0254)));
            lookup.put("_FOT", PhysicalUOM.intern("FOT", "LengthDimension", "foot", "(* x 0.3048)", (0.3048)));
            lookup.put("_YRD", PhysicalUOM.intern("YRD", "LengthDimension", "yard", "(* x 0.9144)", (0.9144)));
            // Dimension strings can be compound prefix expressions, here a product of two
            // dimensions. The text is handed unchanged to Dimension.intern in the constructor, and
            // no parsing happens in this class.
            lookup.put("_A26", PhysicalUOM.intern("A26", "(* ChargeDimension LengthDimension)", "coulomb metre", "x", (double)1));
            // The name ends with a space, and that space stays in the name-index key. find("ampere
            // square metre") without it therefore finds nothing by name, while find("A5") still
            // works by id.
            lookup.put("_A5", PhysicalUOM.intern("A5", "(* CurrentDimension AreaDimension)", "ampere square metre ", "x", (double)1));
            // For the ampere hour, 2 canonicalises to 7200 ampere seconds.
            lookup.put("_AMH", PhysicalUOM.intern("AMH", "(* CurrentDimension TimeDimension)", "ampere hour", "(* x 3600)", (3600.0)));
            lookup.put("_A8", PhysicalUOM.intern("A8", "(* CurrentDimension TimeDimension)", "ampere second", "x", (double)1));
            // 3600000 is 1000 × 3600, so 0.5 of this unit becomes 1800000 ampere seconds.
            lookup.put("_TAH", PhysicalUOM.intern("TAH", "(* CurrentDimension TimeDimension)", "kiloampere hour (thousand ampere hour)", "(* x 3600000)", (3600000.0)));
            // This entry has the same name as A8 two lines up. Being later, it replaces A8 in the
            // name index, while A8 stays reachable by its own id.
            lookup.put("_Ampere_Second", PhysicalUOM.intern("Ampere_Second", "(* CurrentDimension TimeDimension)", "ampere second", "x", (double)1));
            // Very small multipliers are stored as plain doubles. canonicalise(1e19) for this unit
            // gives about 1.6021769.
            lookup.put("_A55", PhysicalUOM.intern("A55", "(* EnergyDimension AreaDimension)", "electronvolt square metre", "(* x 1.602177e-19)", (1.6021769e-19)));
            lookup.put("_A66", PhysicalUOM.intern("A66", "(* EnergyDimension AreaDimension)", "erg square centimetre", "(* x 1e-3)", (0.001)));
            lookup.put("_D73", PhysicalUOM.intern("D73", "(* EnergyDimension AreaDimension)", "joule square metre", "x", (double)1));
            lookup.put("_B18", PhysicalUOM.intern("B18", "(* EnergyDimension TimeDimension)", "joule second", "x", (double)1));
            lookup.put("_C57", PhysicalUOM.intern("C57", "(* ForceDimension TimeDimension)", "newton second", "x", (double)1));
            // Fourth-power length units appear as a product of four LengthDimension terms in the
            // dimension text. One of this unit canonicalises to 4.162314e-07.
            lookup.put("_D69", PhysicalUOM.intern("D69", "(* LengthDimension LengthDimension LengthDimension LengthDimension)", "inch to the fourth power", "(* x 4.162314e-7)", (4.162314e-07)));
            lookup.put("_B83", PhysicalUOM.intern("B83", "(* LengthDimension LengthDimension LengthDimension LengthDimension)", "Metre To The Fourth Power", "x", (double)1));
            // Lowercased, this name equals B83's "Metre To The Fourth Power", so this later entry
            // wins in the name index.
            lookup.put("_Metre_to_fourth_power", PhysicalUOM.intern("Metre_to_fourth_power", "(* LengthDimension LengthDimension LengthDimension LengthDimension)", "metre to the fourth power", "x", (double)1));
            lookup.put("_D18", PhysicalUOM.intern("D18", "(* LengthDimension TemperatureDimension)", "metre kelvin", "x", (double)1));
            lookup.put("_B59", PhysicalUOM.intern("B59", "(* LuminousIntensityDimension SolidAngleDimension TimeDimension)", "lumen hour", "(* x 3600)", (3600.0)));
            lookup.put("_B62", PhysicalUOM.intern("B62", "(* LuminousIntensityDimension SolidAngleDimension TimeDimension)", "lumen second", "x", (double)1));
            lookup.put("_LUM", PhysicalUOM.intern("LUM", "(* LuminousIntensityDimension SolidAngleDimension)", "lumen", "x", (double)1));
            lookup.put("_B32", PhysicalUOM.intern("B32", "(* MassDimension AreaDimension)", "kilogram metre squared", "x", (double)1));
            lookup.put("_C65", PhysicalUOM.intern("C65", "(* PressureDimension TimeDimension)", "pascal second", "x", (double)1));
            // A "(/ x 1000)" form is stored as a 0.001 multiplier, because canonicalise only
            // multiplies. 500 of this unit gives 0.5 pascal seconds.
            lookup.put("_C24", PhysicalUOM.intern("C24", "(* PressureDimension TimeDimension)", "Millipascal Second", "(/ x 1000)", (0.001)));
            // Giga prefixes are stored as 1E9, so 3 of this unit canonicalise to 3E9 ohm metres.
            lookup.put("_A88", PhysicalUOM.intern("A88", "(* ResistanceDimension LengthDimension)", "gigaohm metre", "(* x 1000000000)", (1E9)));
            lookup.put("_B50", PhysicalUOM.intern("B50", "(* ResistanceDimension LengthDimension)", "kiloohm metre", "(* x 1000)", (1000.0)));
            lookup.put("_B76", PhysicalUOM.intern("B76", "(* ResistanceDimension LengthDimension)", "megaohm metre", "(* x 1000000)", (1E6)));
            lookup.put("_C46", PhysicalUOM.intern("C46", "(* ResistanceDimension LengthDimension)", "nanoohm metre", "(/ x 1000000000)", (1E-9)));
            lookup.put("_C60", PhysicalUOM.intern("C60", "(* ResistanceDimension LengthDimension)", "ohm centimetre", "(/ x 100)", (0.01)));
            lookup.put("_C61", PhysicalUOM.intern("C61", "(* ResistanceDimension LengthDimension)", "ohm metre", "x", (double)1));
            lookup.put("_B95", PhysicalUOM.intern("B95", "(* ResistanceDimension LengthDimension)", "Microohm Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_C23", PhysicalUOM.intern("C23", "(* ResistanceDimension LengthDimension)", "Milliohm Metre", "(/ x 1000)", (0.001)));
            // Dimension text can nest a product inside a quotient. It is still stored as one
            // string and passed as is to Dimension.intern.
            lookup.put("_C83", PhysicalUOM.intern("C83", "(/ (* AngularDisplacementDimension AreaDimension) MassDimension)", "radian metre squared per kilogram", "x", (double)1));
            lookup.put("_D19", PhysicalUOM.intern("D19", "(/ (* AreaDimension TemperatureDimension) PowerDimension)", "square metre kelvin per watt", "x", (double)1));
            lookup.put("_A27", PhysicalUOM.intern("A27", "(/ (* ChargeDimension AreaDimension) ElectricalPotentialDimension)", "coulomb metre squared per volt", "x", (double)1));
            lookup.put("_D12", PhysicalUOM.intern("D12", "(/ (* ConductanceDimension AreaDimension) AmountOfSubstanceDimension)", "siemens square metre per mole", "x", (double)1));
            lookup.put("_A10", PhysicalUOM.intern("A10", "(/ (* CurrentDimension AreaDimension) (* EnergyDimension TimeDimension))", "ampere square metre per joule second", "x", (double)1));
            // The name contains two consecutive spaces. Name lookup matches only that exact
            // lowercased text, spaces included.
            lookup.put("_D45", PhysicalUOM.intern("D45", "(/ (* ElectricalPotentialDimension ElectricalPotentialDimension) (* TemperatureDimension TemperatureDimension))", "volt  squared per kelvin squared", "x", (double)1));
            lookup.put("_A56", PhysicalUOM.intern("A56", "(/ (* EnergyDimension AreaDimension) MassDimension)", "electronvolt square metre per kilogram", "(* x 1.602177e-19)", (1.6021769e-19)));
            lookup.put("_A67", PhysicalUOM.intern("A67", "(/ (* EnergyDimension AreaDimension) MassDimension)", "erg square centimetre per gram", "(* x 1e-6)", (1e-6)));
            lookup.put("_B20", PhysicalUOM.intern("B20", "(/ (* EnergyDimension AreaDimension) MassDimension)", "joule square metre per kilogram", "x", (double)1));
            lookup.put("_C58", PhysicalUOM.intern("C58", "(/ (* ForceDimension TimeDimension) LengthDimension)", "newton second per metre", "x", (double)1));
            lookup.put("_B63", PhysicalUOM.intern("B63", "(/ (* LuminousIntensityDimension SolidAngleDimension TimeDimension) AreaDimension)", "lux hour", "(* x 3600)", (3600.0)));
            lookup.put("_B64", PhysicalUOM.intern("B64", "(/ (* LuminousIntensityDimension SolidAngleDimension TimeDimension) AreaDimension)", "lux second", "x", (double)1));
            lookup.put("_B60", PhysicalUOM.intern("B60", "(/ (* LuminousIntensityDimension SolidAngleDimension) AreaDimension)", "lumen per square metre", "x", (double)1));
            lookup.put("_LUX", PhysicalUOM.intern("LUX", "(/ (* LuminousIntensityDimension SolidAngleDimension) AreaDimension)", "LUX", "x", (double)1));
            lookup.put("_B61", PhysicalUOM.intern("B61", "(/ (* LuminousIntensityDimension SolidAngleDimension) PowerDimension)", "lumen per watt", "x", (double)1));
            lookup.put("_B33", PhysicalUOM.intern("B33", "(/ (* MassDimension AreaDimension) TimeDimension)", "kilogram metre squared per second", "x", (double)1));
            // The id "33" looks numeric, but find("33") resolves it through INTERNED_UOMS before
            // the name index is consulted.
            lookup.put("_33", PhysicalUOM.intern("33", "(/ (* PressureDimension AreaDimension) MassDimension)", "kilopascal square metres per gram", "x", (double)1));
            lookup.put("_C67", PhysicalUOM.intern("C67", "(/ (* PressureDimension TimeDimension) LengthDimension)", "pascal second per metre", "x", (double)1));
            lookup.put("_C66", PhysicalUOM.intern("C66", "(/ (* PressureDimension TimeDimension) VolumeDimension)", "pascal second per cubic metre ", "x", (double)1));
            // Negative powers appear as "(expt ... -1)" in the dimension text. This class does not
            // interpret them.
            lookup.put("_C90", PhysicalUOM.intern("C90", "(/ (expt EnergyDimension -1) VolumeDimension)", "reciprocal joule per cubic metre", "x", (double)1));
            lookup.put("_C87", PhysicalUOM.intern("C87", "(/ (expt LengthDimension -3) TimeDimension)", "reciprocal cubic metre per second", "x", (double)1));
            lookup.put("_C19", PhysicalUOM.intern("C19", "(/ AmountOfSubstanceDimension MassDimension)", "Mole Per Kilogram", "x", (double)1));
            lookup.put("_D87", PhysicalUOM.intern("D87", "(/ AmountOfSubstanceDimension MassDimension)", "Millimole Per Kilogram", "(/ x 1000)", (0.001)));
            lookup.put("_B46", PhysicalUOM.intern("B46", "(/ AmountOfSubstanceDimension VolumeDimension)", "kilomole per cubic metre", "(* x 1000)", (1000.0)));
            // Moles per cubic decimetre scale by 1000 to moles per cubic metre, so 0.2
            // canonicalises to 200.
            lookup.put("_C35", PhysicalUOM.intern("C35", "(/ AmountOfSubstanceDimension VolumeDimension)", "Mole Per Cubic Decimetre", "(* x 1000)", (1000.0)));
            lookup.put("_C36", PhysicalUOM.intern("C36", "(/ AmountOfSubstanceDimension VolumeDimension)", "Mole Per Cubic Metre", "x", (double)1));
            lookup.put("_C38", PhysicalUOM.intern("C38", "(/ AmountOfSubstanceDimension VolumeDimension)", "Mole Per Litre", "(* x 1000)", (1000.0)));
            // Its lowercased name equals C36's "Mole Per Cubic Metre", so find("mole per cubic
            // metre") returns this entry rather than C36.
            lookup.put("_Mole_Per_Cubic_Metre", PhysicalUOM.intern("Mole_Per_Cubic_Metre", "(/ AmountOfSubstanceDimension VolumeDimension)", "mole per cubic metre", "x", (double)1));
            lookup.put("_2B", PhysicalUOM.intern("2B", "(/ AngularDisplacementDimension (* TimeDimension TimeDimension))", "radian per second squared", "x", (double)1));
            lookup.put("_C84", PhysicalUOM.intern("C84", "(/ AngularDisplacementDimension LengthDimension)", "radian per metre", "x", (double)1));
            lookup.put("_2A", PhysicalUOM.intern("2A", "(/ AngularDisplacementDimension TimeDimension)", "radian per second", "x", (double)1));
            // canonicalise uses 0.10471976, so 60 revolutions per minute become about 6.2831856
            // radians per second. The longer constant inside the form text is not read by any
            // conversion.
            lookup.put("_RPM", PhysicalUOM.intern("RPM", "(/ AngularDisplacementDimension TimeDimension)", "Revolutions Per Minute", "(* x 0.10471975511965977)", (0.10471976)));
            // One revolution per second canonicalises to about 6.2831855, the stored multiplier.
            lookup.put("_RPS", PhysicalUOM.intern("RPS", "(/ AngularDisplacementDimension TimeDimension)", "Revolutions Per Second", "(* x 6.283185307179586)", (6.2831855)));
            lookup.put("_D26", PhysicalUOM.intern("D26", "(/ AreaDimension (* ElectricalPotentialDimension TimeDimension))", "square metre per volt second", "x", (double)1));
            // The trailing comma is part of the name, and therefore part of its name-index key.
            lookup.put("_A16", PhysicalUOM.intern("A16", "(/ AreaDimension (* SolidAngleDimension EnergyDimension))", "barn per steradian electron volt,", "(* x 6.241508e-10)", (6.241508e-10)));
            lookup.put("_D25", PhysicalUOM.intern("D25", "(/ AreaDimension (* SolidAngleDimension EnergyDimension))", "square metre per steradian joule", "x", (double)1));
            lookup.put("_D22", PhysicalUOM.intern("D22", "(/ AreaDimension AmountOfSubstanceDimension)", "square metre per mole", "x", (double)1));
            lookup.put("_A15", PhysicalUOM.intern("A15", "(/ AreaDimension EnergyDimension)", "barn per electron volt", "(* x 6.241508e-10)", (6.241508e-10)));
            lookup.put("_D16", PhysicalUOM.intern("D16", "(/ AreaDimension EnergyDimension)", "square centimetre per erg", "(* x 1000)", (1000.0)));
            lookup.put("_D20", PhysicalUOM.intern("D20", "(/ AreaDimension EnergyDimension)", "square metre per joule", "x", (double)1));
            lookup.put("_D21", PhysicalUOM.intern("D21", "(/ AreaDimension MassDimension)", "square metre per kilogram", "x", (double)1));
            // The stored multiplier is 1.0000001e-28, and conversions use it rather than the 1e-28
            // in the form text.
            lookup.put("_A17", PhysicalUOM.intern("A17", "(/ AreaDimension SolidAngleDimension)", "barn per sterdian", "(* x 1e-28)", (1.0000001e-28)));
            lookup.put("_D24", PhysicalUOM.intern("D24", "(/ AreaDimension SolidAngleDimension)", "square metre per steradian", "x", (double)1));
            lookup.put("_S3", PhysicalUOM.intern("S3", "(/ AreaDimension TimeDimension)", "foot squared per second", "(* x 0.09290304)", (0.09290304)));
            lookup.put("_S4", PhysicalUOM.intern("S4", "(/ AreaDimension TimeDimension)", "square metre per second", "x", (double)1));
            lookup.put("_A69", PhysicalUOM.intern("A69", "(/ CapacitanceDimension LengthDimension)", "farad per metre", "x", (double)1));
            lookup.put("_C42", PhysicalUOM.intern("C42", "(/ CapacitanceDimension LengthDimension)", "nanofarad per metre", "(/ x 1000000000)", (1E-9)));
            lookup.put("_C72", PhysicalUOM.intern("C72", "(/ CapacitanceDimension LengthDimension)", "picofarad per metre", "(/ x 1000000000000)", (1E-12)));
            lookup.put("_B89", PhysicalUOM.intern("B89", "(/ CapacitanceDimension LengthDimension)", "Microfarad Per Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_A31", PhysicalUOM.intern("A31", "(/ ChargeDimension (* MassDimension TimeDimension))", "coulomb per kilogram second", "x", (double)1));
            lookup.put("_A32", PhysicalUOM.intern("A32", "(/ ChargeDimension AmountOfSubstanceDimension)", "coulomb per mole", "x", (double)1));
            // There are 10000 square centimetres in a square metre, so 2 coulombs per square
            // centimetre canonicalise to 20000 coulombs per square metre.
            lookup.put("_A33", PhysicalUOM.intern("A33", "(/ ChargeDimension AreaDimension)", "coulomb per square centimetre", "(* x 10000)", (10000.0)));
            lookup.put("_A34", PhysicalUOM.intern("A34", "(/ ChargeDimension AreaDimension)", "coulomb per square metre", "x", (double)1));
            lookup.put("_A35", PhysicalUOM.intern("A35", "(/ ChargeDimension AreaDimension)", "coulomb per square millimetre", "(* x 1000000)", (1E6)));
            lookup.put("_B28", PhysicalUOM.intern("B28", "(/ ChargeDimension AreaDimension)", "kilocoulomb per square metre", "(* x 1000)", (1000.0)));
            lookup.put("_B70", PhysicalUOM.intern("B70", "(/ ChargeDimension AreaDimension)", "megacoulomb per square metre", "(* x 1000000)", (1E6)));
            lookup.put("_B88", PhysicalUOM.intern("B88", "(/ ChargeDimension AreaDimension)", "Microcoulomb Per Square Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_D89", PhysicalUOM.intern("D89", "(/ ChargeDimension AreaDimension)", "Millicoulomb Per Square Metre", "(/ x 1000)", (0.001)));
            lookup.put("_CKG", PhysicalUOM.intern("CKG", "(/ ChargeDimension MassDimension)", "coulomb per kilogram", "x", (double)1));
            lookup.put("_C8", PhysicalUOM.intern("C8", "(/ ChargeDimension MassDimension)", "Millicoulomb Per Kilogram", "(/ x 1000000)", (1e-6)));
            lookup.put("_A28", PhysicalUOM.intern("A28", "(/ ChargeDimension VolumeDimension)", "coulomb per cubic centimetre", "(* x 1000000)", (1E6)));
            lookup.put("_A29", PhysicalUOM.intern("A29", "(/ ChargeDimension VolumeDimension)", "coulomb per cubic metre", "x", (double)1));
            lookup.put("_A30", PhysicalUOM.intern("A30", "(/ ChargeDimension VolumeDimension)", "coulomb per cubic millimetre", "(* x 1000000000)", (1E9)));
            lookup.put("_A84", PhysicalUOM.intern("A84", "(/ ChargeDimension VolumeDimension)", "gigacoulomb per cubic metre", "(* x 1000000000)", (1E9)));
            lookup.put("_B27", PhysicalUOM.intern("B27", "(/ ChargeDimension VolumeDimension)", "kilocoulomb per cubic metre", "(* x 1000)", (1000.0)));
            lookup.put("_B69", PhysicalUOM.intern("B69", "(/ ChargeDimension VolumeDimension)", "megacoulomb per cubic metre", "(* x 1000000)", (1E6)));
            lookup.put("_B87", PhysicalUOM.intern("B87", "(/ ChargeDimension VolumeDimension)", "Microcoulomb Per Cubic Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_D88", PhysicalUOM.intern("D88", "(/ ChargeDimension VolumeDimension)", "Millicoulomb Per Cubic Metre", "(/ x 1000)", (0.001)));
            lookup.put("_B54", PhysicalUOM.intern("B54", "(/ ConductanceDimension LengthDimension)", "kilosiemens per metre", "(* x 1000)", (1000.0)));
            lookup.put("_B77", PhysicalUOM.intern("B77", "(/ ConductanceDimension LengthDimension)", "megasiemens per metre", "(* x 1000000)", (1E6)));
            lookup.put("_D10", PhysicalUOM.intern("D10", "(/ ConductanceDimension LengthDimension)", "siemens per metre", "x", (double)1));
            lookup.put("_D67", PhysicalUOM.intern("D67", "(/ CurrencyDimension TimeDimension)", "dollar per hour", "(* x 3600)", (3600.0)));
            lookup.put("_Dollar_Per_second", PhysicalUOM.intern("Dollar_Per_second", "(/ CurrencyDimension TimeDimension)", "dollar per second", "x", (double)1));
            lookup.put("_A6", PhysicalUOM.intern("A6", "(/ CurrentDimension (* AreaDimension TemperatureDimension TemperatureDimension))", "ampere per square metre kelvin squared", "x", (double)1));
            lookup.put("_A4", PhysicalUOM.intern("A4", "(/ CurrentDimension AreaDimension)", "ampere per square centimetre", "(* x 10000)", (10000.0)));
            lookup.put("_A41", PhysicalUOM.intern("A41", "(/ CurrentDimension AreaDimension)", "ampere per square metre", "x", (double)1));
            lookup.put("_A7", PhysicalUOM.intern("A7", "(/ CurrentDimension AreaDimension)", "ampere per square millimetre", "(* x 1000000)", (1E6)));
            lookup.put("_B23", PhysicalUOM.intern("B23", "(/ CurrentDimension AreaDimension)", "kiloampere per square metre", "(* x 1000)", (1000.0)));
            lookup.put("_B66", PhysicalUOM.intern("B66", "(/ CurrentDimension AreaDimension)", "megaampere per square metre", "(* x 1000000)", (1E6)));
            lookup.put("_A2", PhysicalUOM.intern("A2", "(/ CurrentDimension LengthDimension)", "ampere per centimetre", "(* x 100)", (100.0)));
            lookup.put("_AE", PhysicalUOM.intern("AE", "(/ CurrentDimension LengthDimension)", "ampere per metre", "x", (double)1));
            lookup.put("_A3", PhysicalUOM.intern("A3", "(/ CurrentDimension LengthDimension)", "ampere per millimetre", "(* x 1000)", (1000.0)));
            lookup.put("_B24", PhysicalUOM.intern("B24", "(/ CurrentDimension LengthDimension)", "kiloampere per metre", "(* x 1000)", (1000.0)));
            // This unit has the id "66" and the multiplier 79.57747, so 1 canonicalises to
            // 79.57747 amperes per metre.
            lookup.put("_66", PhysicalUOM.intern("66", "(/ CurrentDimension LengthDimension)", "oersted", "(* x 79.5774715459477)", (79.57747)));
            lookup.put("_B55", PhysicalUOM.intern("B55", "(/ ElectricalPotentialDimension LengthDimension)", "kilovolt per metre", "(* x 1000)", (1000.0)));
            lookup.put("_B79", PhysicalUOM.intern("B79", "(/ ElectricalPotentialDimension LengthDimension)", "megavolt per metre", "(* x 1000000)", (1E6)));
            lookup.put("_D47", PhysicalUOM.intern("D47", "(/ ElectricalPotentialDimension LengthDimension)", "volt per centimetre", "(* x 100)", (100.0)));
            lookup.put("_D50", PhysicalUOM.intern("D50", "(/ ElectricalPotentialDimension LengthDimension)", "volt per metre", "x", (double)1));
            lookup.put("_D51", PhysicalUOM.intern("D51", "(/ ElectricalPotentialDimension LengthDimension)", "volt per millimetre", "(* x 1000)", (1000.0)));
            lookup.put("_C3", PhysicalUOM.intern("C3", "(/ ElectricalPotentialDimension LengthDimension)", "Microvolt Per Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_C30", PhysicalUOM.intern("C30", "(/ ElectricalPotentialDimension LengthDimension)", "Millivolt Per Metre", "(/ x 1000)", (0.001)));
            // This is a later entry with D50's name "volt per metre", so a lookup by that name
            // returns this entry.
            lookup.put("_Volt_per_metre", PhysicalUOM.intern("Volt_per_metre", "(/ ElectricalPotentialDimension LengthDimension)", "volt per metre", "x", (double)1));
            lookup.put("_D48", PhysicalUOM.intern("D48", "(/ ElectricalPotentialDimension TemperatureDimension)", "volt per kelvin", "x", (double)1));
            lookup.put("_D49", PhysicalUOM.intern("D49", "(/ ElectricalPotentialDimension TemperatureDimension)", "Millivolt Per Kelvin", "x", (double)1));
            lookup.put("_B11", PhysicalUOM.intern("B11", "(/ EnergyDimension (* MassDimension TemperatureDimension))", "joule per kilogram kelvin", "x", (double)1));
            lookup.put("_B43", PhysicalUOM.intern("B43", "(/ EnergyDimension (* MassDimension TemperatureDimension))", "kilojoule per kilogram kelvin", "(* x 1000)", (1000.0)));
            // This entry has the same name as B11, so name lookup returns this one, while
            // find("B11") still returns B11 by id.
            lookup.put("_joule_per_kilogram_kelvin", PhysicalUOM.intern("joule_per_kilogram_kelvin", "(/ EnergyDimension (* MassDimension TemperatureDimension))", "joule per kilogram kelvin", "x", (double)1));
            lookup.put("_B16", PhysicalUOM.intern("B16", "(/ EnergyDimension (/ AmountOfSubstanceDimension TemperatureDimension))", "joule per mole kelvin", "x", (double)1));
            lookup.put("_B15", PhysicalUOM.intern("B15", "(/ EnergyDimension AmountOfSubstanceDimension)", "joule per mole", "x", (double)1));
            lookup.put("_B44", PhysicalUOM.intern("B44", "(/ EnergyDimension AmountOfSubstanceDimension)", "kilojoule per mole", "(* x 1000)", (1000.0)));
            lookup.put("_B12", PhysicalUOM.intern("B12", "(/ EnergyDimension LengthDimension)", "joule per metre", "x", (double)1));
            // For the id "93", 2 of this unit canonicalise to 8373.6.
            lookup.put("_93", PhysicalUOM.intern("93", "(/ EnergyDimension MassDimension)", "calorie per gram", "(* x 4186.8)", (4186.8)));
            lookup.put("_A61", PhysicalUOM.intern("A61", "(/ EnergyDimension MassDimension)", "erg per gram", "(* x 1e-4)", (0.0001)));
            lookup.put("_A95", PhysicalUOM.intern("A95", "(/ EnergyDimension MassDimension)", "gray", "x", (double)1));
            // 1000 grams per kilogram turns 0.5 joule per gram into 500 joules per kilogram.
            lookup.put("_D95", PhysicalUOM.intern("D95", "(/ EnergyDimension MassDimension)", "joule per gram", "(* x 1000)", (1000.0)));
            lookup.put("_J2", PhysicalUOM.intern("J2", "(/ EnergyDimension MassDimension)", "joule per kilogram", "x", (double)1));
            lookup.put("_B42", PhysicalUOM.intern("B42", "(/ EnergyDimension MassDimension)", "kilojoule per kilogram", "(* x 1000)", (1000.0)));
            lookup.put("_JK", PhysicalUOM.intern("JK", "(/ EnergyDimension MassDimension)", "megajoule per kilogram", "(* x 1000000)", (1E6)));
            // The form text is empty and the multiplier is null. The unit can be found and
            // displayed, but both conversion methods return null for it.
            lookup.put("_B36", PhysicalUOM.intern("B36", "(/ EnergyDimension MassDimension)", "thermochemical calorie per gram", "", null));
            lookup.put("_C13", PhysicalUOM.intern("C13", "(/ EnergyDimension MassDimension)", "Milligray", "(/ x 1000)", (0.001)));
            lookup.put("_JE", PhysicalUOM.intern("JE", "(/ EnergyDimension TemperatureDimension)", "joule per kelvin", "x", (double)1));
            lookup.put("_B41", PhysicalUOM.intern("B41", "(/ EnergyDimension TemperatureDimension)", "kilojoule per kelvin", "(* x 1000)", (1000.0)));
            // The form text holds a nested expression, but with a null multiplier, conversion
            // returns null for this unit.
            lookup.put("_B0", PhysicalUOM.intern("B0", "(/ EnergyDimension VolumeDimension)", "Btu per cubic foot", "(/ (* x 1055.06)  0.02831685)", null));
            lookup.put("_92", PhysicalUOM.intern("92", "(/ EnergyDimension VolumeDimension)", "calorie per cubic centimetre", "(* x 4186800)", (4.1868E6)));
            lookup.put("_A60", PhysicalUOM.intern("A60", "(/ EnergyDimension VolumeDimension)", "erg per cubic centimetre", "(/ x 10)", (0.1)));
            lookup.put("_B8", PhysicalUOM.intern("B8", "(/ EnergyDimension VolumeDimension)", "joule per cubic metre", "x", (double)1));
            lookup.put("_JM", PhysicalUOM.intern("JM", "(/ EnergyDimension VolumeDimension)", "megajoule per cubic metre", "(* x 1000000)", (1E6)));
            lookup.put("_A98", PhysicalUOM.intern("A98", "(/ InductanceDimension LengthDimension)", "henry per metre", "x", (double)1));
            lookup.put("_C44", PhysicalUOM.intern("C44", "(/ InductanceDimension LengthDimension)", "nanohenry per metre", "(* x 1e-9)", (1E-9)));
            lookup.put("_B91", PhysicalUOM.intern("B91", "(/ InductanceDimension LengthDimension)", "Microhenry Per Metre", "(/ x 1000000)", (1e-6)));
            // 100 centimetres per metre turns 3 counts per centimetre into 300 per metre.
            lookup.put("_IT", PhysicalUOM.intern("IT", "(/ ItemDimension LengthDimension)", "count per centimetre", "(* x 100)", (100.0)));
            lookup.put("_IC", PhysicalUOM.intern("IC", "(/ ItemDimension LengthDimension)", "count per inch", "(* x 0.0254)", (0.0254)));
            lookup.put("_Count_Per_metre", PhysicalUOM.intern("Count_Per_metre", "(/ ItemDimension LengthDimension)", "count per metre", "x", (double)1));
            // 0.016666668 is 1/60 rounded, so 120 counts per minute canonicalise to about
            // 2.0000002 per second.
            lookup.put("_5K", PhysicalUOM.intern("5K", "(/ ItemDimension TimeDimension)", "count per minute", "(/ x 60)", (0.016666668)));
            // The nested form is text only. With the multiplier null, canonicalise returns null
            // here.
            lookup.put("_EC", PhysicalUOM.intern("EC", "(/ ItemDimension TimeDimension)", "each per month", "(/ x (/ 31536000 12))", null));
            lookup.put("_Count_Per_Second", PhysicalUOM.intern("Count_Per_Second", "(/ ItemDimension TimeDimension)", "count per second", "x", (double)1));
            lookup.put("_LX", PhysicalUOM.intern("LX", "(/ LengthDimension MassDimension)", "linear yard per pound", "(* x 0.20159068)", (0.20159069)));
            lookup.put("_metre_per_kilogram", PhysicalUOM.intern("metre_per_kilogram", "(/ LengthDimension MassDimension)", "metre per kilogram", "x", (double)1));
            lookup.put("_A24", PhysicalUOM.intern("A24", "(/ LuminousIntensityDimension AreaDimension)", "candela per square metre", "x", (double)1));
            lookup.put("_B56", PhysicalUOM.intern("B56", "(/ MagneticFluxDimension LengthDimension)", "kiloweber per metre", "(* x 1000)", (1000.0)));
            lookup.put("_D59", PhysicalUOM.intern("D59", "(/ MagneticFluxDimension LengthDimension)", "weber per metre", "x", (double)1));
            lookup.put("_D60", PhysicalUOM.intern("D60", "(/ MagneticFluxDimension LengthDimension)", "weber per millimetre", "(* x 1000)", (1000.0)));
            lookup.put("_A94", PhysicalUOM.intern("A94", "(/ MassDimension AmountOfSubstanceDimension)", "gram per mole", "(/ x 1000)", (0.001)));
            lookup.put("_D74", PhysicalUOM.intern("D74", "(/ MassDimension AmountOfSubstanceDimension)", "kilogram per mole", "x", (double)1));
            lookup.put("_25", PhysicalUOM.intern("25", "(/ MassDimension AreaDimension)", "gram per square centimetre", "(/ x 10)", (0.1)));
            lookup.put("_GM", PhysicalUOM.intern("GM", "(/ MassDimension AreaDimension)", "gram per square metre", "(/ x 1000)", (0.001)));
            // 10000 square centimetres per square metre turns 0.5 kilogram per square centimetre
            // into 5000 kilograms per square metre.
            lookup.put("_D5", PhysicalUOM.intern("D5", "(/ MassDimension AreaDimension)", "kilogram per square centimeter", "(* x 10000)", (10000.0)));
            lookup.put("_28", PhysicalUOM.intern("28", "(/ MassDimension AreaDimension)", "kilogram per square metre", "x", (double)1));
            // The id "29" has no conversion data, so canonicalise returns null for it.
            lookup.put("_29", PhysicalUOM.intern("29", "(/ MassDimension AreaDimension)", "pound per thousand square feet", "", null));
            lookup.put("_GO", PhysicalUOM.intern("GO", "(/ MassDimension AreaDimension)", "Milligrams Per Square Meter", "(/ x 1000)", (0.001)));
            // Large multipliers are stored as written, so 2 of this unit canonicalise to
            // 3.100006E9.
            lookup.put("_MK", PhysicalUOM.intern("MK", "(/ MassDimension AreaDimension)", "Milligrams Per Square Inch", "(* x 1550003100)", (1.550003E9)));
            lookup.put("_3G", PhysicalUOM.intern("3G", "(/ MassDimension ItemDimension)", "pound per piece of product", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_5F", PhysicalUOM.intern("5F", "(/ MassDimension ItemDimension)", "pounds per thousand", "(* x 453.59237)", (453.59238)));
            lookup.put("_Kilogram_Per_Item", PhysicalUOM.intern("Kilogram_Per_Item", "(/ MassDimension ItemDimension)", "kilogram per item", "x", (double)1));
            lookup.put("_GF", PhysicalUOM.intern("GF", "(/ MassDimension LengthDimension)", "gram per metre (gram per 100 centimetres)", "(/ x 1000)", (0.001)));
            lookup.put("_23", PhysicalUOM.intern("23", "(/ MassDimension LengthDimension)", "gram per cubic centimetre", "(* x 1000)", (1000.0)));
            lookup.put("_KL", PhysicalUOM.intern("KL", "(/ MassDimension LengthDimension)", "kilogram per metre", "x", (double)1));
            lookup.put("_KI", PhysicalUOM.intern("KI", "(/ MassDimension LengthDimension)", "kilogram per millimetre width", "(* x 1000)", (1000.0)));
            lookup.put("_KW", PhysicalUOM.intern("KW", "(/ MassDimension LengthDimension)", "kilograms per millimeter", "(* x 1000)", (1000.0)));
            lookup.put("_P2", PhysicalUOM.intern("P2", "(/ MassDimension LengthDimension)", "pound per foot", "", null));
            lookup.put("_PO", PhysicalUOM.intern("PO", "(/ MassDimension LengthDimension)", "pound per inch of length", "", null));
            lookup.put("_PW", PhysicalUOM.intern("PW", "(/ MassDimension LengthDimension)", "pound per inch of width", "", null));
            lookup.put("_C12", PhysicalUOM.intern("C12", "(/ MassDimension LengthDimension)", "Milligram Per Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_KGS", PhysicalUOM.intern("KGS", "(/ MassDimension TimeDimension)", "kilogram per second", "x", (double)1));
            // The multiplier is null, so the nested form is never evaluated and canonicalise
            // returns null.
            lookup.put("_2V", PhysicalUOM.intern("2V", "(/ MassDimension TimeDimension)", "megagram per hour", "(/ (* x 1000) 3600)", null));
            lookup.put("_4U", PhysicalUOM.intern("4U", "(/ MassDimension TimeDimension)", "pound per hour", "", null));
            lookup.put("_4W", PhysicalUOM.intern("4W", "(/ MassDimension TimeDimension)", "ton(US) per hour", "(* x (/ 907.18474 3600))", null));
            lookup.put("_4M", PhysicalUOM.intern("4M", "(/ MassDimension TimeDimension)", "Milligram Per Hour", "(* x 3.6)", (3.6)));
            lookup.put("_D55", PhysicalUOM.intern("D55", "(/ PowerDimension (* LengthDimension LengthDimension TemperatureDimension))", "watt per square metre kelvin", "x", (double)1));
            lookup.put("_D53", PhysicalUOM.intern("D53", "(/ PowerDimension (* LengthDimension TemperatureDimension))", "watt per metre kelvin", "x", (double)1));
            lookup.put("_D58", PhysicalUOM.intern("D58", "(/ PowerDimension (* SolidAngleDimension AreaDimension))", "watt per steradian square metre", "x", (double)1));
            lookup.put("_A64", PhysicalUOM.intern("A64", "(/ PowerDimension AreaDimension)", "erg per second square centimetre", "(/ x 1000)", (0.001)));
            lookup.put("_A65", PhysicalUOM.intern("A65", "(/ PowerDimension AreaDimension)", "erg per square centimetre second", "(/ x 1000)", (0.001)));
            // A "(/ x 1e12)" form becomes the multiplier 1e-12, so 5E12 of this unit canonicalise
            // to 5.
            lookup.put("_C76", PhysicalUOM.intern("C76", "(/ PowerDimension AreaDimension)", "picowatt per square metre", "(/ x 1e12)", (1e-12)));
            lookup.put("_D54", PhysicalUOM.intern("D54", "(/ PowerDimension AreaDimension)", "watt per square metre", "x", (double)1));
            lookup.put("_C32", PhysicalUOM.intern("C32", "(/ PowerDimension AreaDimension)", "Milliwatt Per Square Metre", "(/ x 1000)", (0.001)));
            lookup.put("_D85", PhysicalUOM.intern("D85", "(/ PowerDimension AreaDimension)", "Microwatt Per Square Metre", "(/ x 1000000)", (1e-6)));
            lookup.put("_A62", PhysicalUOM.intern("A62", "(/ PowerDimension MassDimension)", "erg per gram second", "(* x 1e-4)", (0.0001)));
            // Division forms are stored as their reciprocal. 1 / 0.4535924 ≈ 2.2046225, so 10
            // watts per pound canonicalise to about 22.046225.
            lookup.put("_72", PhysicalUOM.intern("72", "(/ PowerDimension MassDimension)", "watt per pound", "(/ x 0.4535924)", (2.2046225)));
            lookup.put("_A96", PhysicalUOM.intern("A96", "(/ PowerDimension MassDimension)", "gray per second", "x", (double)1));
            lookup.put("_71", PhysicalUOM.intern("71", "(/ PowerDimension MassDimension)", "volt ampere per pound", "(/ x 0.4535924)", (2.2046225)));
            lookup.put("_VA", PhysicalUOM.intern("VA", "(/ PowerDimension MassDimension)", "volt ampere per kilogram", "(/ x 1000)", (0.001)));
            lookup.put("_WA", PhysicalUOM.intern("WA", "(/ PowerDimension MassDimension)", "watt per kilogram", "x", (double)1));
            lookup.put("_joule_per_kilogram_second", PhysicalUOM.intern("joule_per_kilogram_second", "(/ PowerDimension MassDimension)", "joule per kilogram second", "x", (double)1));
            lookup.put("_D57", PhysicalUOM.intern("D57", "(/ PowerDimension SolidAngleDimension)", "watt per steradian", "x", (double)1));
            lookup.put("_D52", PhysicalUOM.intern("D52", "(/ PowerDimension TemperatureDimension)", "watt per kelvin", "x", (double)1));
            lookup.put("_B14", PhysicalUOM.intern("B14", "(/ PressureDimension LengthDimension)", "joule per metre to the fourth power", "x", (double)1));
            // Kilopascal per millimetre is 1000 × 1000 pascals per metre, so 0.002 of it
            // canonicalises to 2000.
            lookup.put("_34", PhysicalUOM.intern("34", "(/ PressureDimension LengthDimension)", "kilopascals per millimetre", "(* x 1000000)", (1E6)));
            lookup.put("_Pascals_Per_Metre", PhysicalUOM.intern("Pascals_Per_Metre", "(/ PressureDimension LengthDimension)", "pascals per metre", "x", (double)1));
            lookup.put("_C64", PhysicalUOM.intern("C64", "(/ PressureDimension TemperatureDimension)", "pascal per kelvin", "x", (double)1));
            lookup.put("_A18", PhysicalUOM.intern("A18", "(/ RadioactivityDimension MassDimension)", "becquerel per kilogram", "(* x 2.7e-11)", (2.7e-11)));
            lookup.put("_A42", PhysicalUOM.intern("A42", "(/ RadioactivityDimension MassDimension)", "curie per kilogram", "x", (double)1));
            lookup.put("_B25", PhysicalUOM.intern("B25", "(/ RadioactivityDimension MassDimension)", "kilobecquerel per kilogram", "(* x 2.7e8)", (2.7E8)));
            lookup.put("_B67", PhysicalUOM.intern("B67", "(/ RadioactivityDimension MassDimension)", "megabecquerel per kilogram", "(* x 2.7e-5)", (2.7e-05)));
            lookup.put("_A19", PhysicalUOM.intern("A19", "(/ RadioactivityDimension VolumeDimension)", "becquerel per metre cubed", "(* x 2.7e-11)", (2.7e-11)));
            lookup.put("_Curie_Per_Metre_Cubed", PhysicalUOM.intern("Curie_Per_Metre_Cubed", "(/ RadioactivityDimension VolumeDimension)", "curie per metre cubed", "x", (double)1));
            lookup.put("_B21", PhysicalUOM.intern("B21", "(/ TemperatureDimension PowerDimension)", "kelvin per watt", "x", (double)1));
            lookup.put("_D94", PhysicalUOM.intern("D94", "(/ TimeDimension (* AngularDisplacementDimension VolumeDimension))", "second per radian cubic metre", "x", (double)1));
            lookup.put("_AI", PhysicalUOM.intern("AI", "(/ TimeDimension ItemDimension)", "average minute per call", "(/ x 60)", (0.016666668)));
            lookup.put("_Average_Second_Per_Call", PhysicalUOM.intern("Average_Second_Per_Call", "(/ TimeDimension ItemDimension)", "average second per call", "x", (double)1));
            lookup.put("_D93", PhysicalUOM.intern("D93", "(/ TimeDimension VolumeDimension)", "second per cubic metre", "x", (double)1));
            lookup.put("_A36", PhysicalUOM.intern("A36", "(/ VolumeDimension AmountOfSubstanceDimension)", "cubic centimetre per mole", "(/ x 1000000)", (1e-6)));
            lookup.put("_A37", PhysicalUOM.intern("A37", "(/ VolumeDimension AmountOfSubstanceDimension)", "cubic decimetre per mole", "(/ x 1000)", (0.001)));
            lookup.put("_A40", PhysicalUOM.intern("A40", "(/ VolumeDimension AmountOfSubstanceDimension)", "cubic metre per mole", "x", (double)1));
            lookup.put("_B58", PhysicalUOM.intern("B58", "(/ VolumeDimension AmountOfSubstanceDimension)", "litre per mole", "(/ x 1000)", (0.001)));
            lookup.put("_A38", PhysicalUOM.intern("A38", "(/ VolumeDimension ChargeDimension)", "cubic metre per coulomb", "x", (double)1));
            lookup.put("_A39", PhysicalUOM.intern("A39", "(/ VolumeDimension MassDimension)", "cubic metre per kilogram", "x", (double)1));
            lookup.put("_22", PhysicalUOM.intern("22", "(/ VolumeDimension MassDimension)", "decilitre per gram", "(/ x 10)", (0.1)));
            lookup.put("_KX", PhysicalUOM.intern("KX", "(/ VolumeDimension MassDimension)", "Milliliters Per Kilogram", "(/ x 1000000)", (1e-6)));
            lookup.put("_C95", PhysicalUOM.intern("C95", "(expt AmountOfSubstanceDimension -1)", "Reciprocal Mole", "x", (double)1));
            lookup.put("_C93", PhysicalUOM.intern("C93", "(expt AreaDimension -1)", "Reciprocal Square Metre", "x", (double)1));
            lookup.put("_C89", PhysicalUOM.intern("C89", "(expt InductanceDimension -1)", "reciprocal henry", "x", (double)1));
            lookup.put("_C92", PhysicalUOM.intern("C92", "(expt LengthDimension -1)", "Reciprocal Metre", "x", (double)1));
            lookup.put("_C86", PhysicalUOM.intern("C86", "(expt LengthDimension -3)", "reciprocal cubic metre", "x", (double)1));
            lookup.put("_C96", PhysicalUOM.intern("C96", "(expt PressureDimension -1)", "Reciprocal Pascal Or Pascal To The Power Minus One", "x", (double)1));
            lookup.put("_C91", PhysicalUOM.intern("C91", "(expt TemperatureDimension -1)", "reciprocal kelvin or kelvin to the power -1", "x", (double)1));
            // The reciprocal-minute multiplier is 1/60 rounded, so 30 per minute become about 0.5
            // per second.
            lookup.put("_C94", PhysicalUOM.intern("C94", "(expt TimeDimension -1)", "Reciprocal Minute", "(/ x 60)", (0.016666668)));
            lookup.put("_C97", PhysicalUOM.intern("C97", "(expt TimeDimension -1)", "Reciprocal Second", "x", (double)1));
            lookup.put("_A73", PhysicalUOM.intern("A73", "AccelerationDimension", "foot per second squared", "(* x 0.3048)", (0.3048)));
            // The multiplier is null, so the product in the form text never takes effect and
            // canonicalise returns null.
            lookup.put("_IV", PhysicalUOM.intern("IV", "AccelerationDimension", "inch per second squared (acceleration)", "(* 0.0254 x)", null));
            lookup.put("_MSK", PhysicalUOM.intern("MSK", "AccelerationDimension", "metre per second squared", "x", (double)1));
            lookup.put("_4J", PhysicalUOM.intern("4J", "AccelerationDimension", "Meters Per Second Per Second", "x", (double)1));
            lookup.put("_C17", PhysicalUOM.intern("C17", "AccelerationDimension", "Millimetre Squared Per Second", "(/ x 1000)", (0.001)));
            // For the kilomole, 0.25 canonicalises to 250 moles.
            lookup.put("_B45", PhysicalUOM.intern("B45", "AmountOfSubstanceDimension", "kilomole", "(* x 1000)", (1000.0)));
            lookup.put("_C18", PhysicalUOM.intern("C18", "AmountOfSubstanceDimension", "Millimole", "(/ x 1000)", (0.001)));
            lookup.put("_C34", PhysicalUOM.intern("C34", "AmountOfSubstanceDimension", "Mole", "x", (double)1));
            lookup.put("_Mole", PhysicalUOM.intern("Mole", "AmountOfSubstanceDimension", "mole", "x", (double)1));
            // The form text names pi, but with a null multiplier, degrees are not converted by
            // this class.
            lookup.put("_DD", PhysicalUOM.intern("DD", "AngularDisplacementDimension", "degree", "(/ x pi)", null));
            lookup.put("_C81", PhysicalUOM.intern("C81", "AngularDisplacementDimension", "radian", "x", (double)1));
            lookup.put("_B97", PhysicalUOM.intern("B97", "AngularDisplacementDimension", "Microradian", "(/ x 1000000)", (1e-6)));
            lookup.put("_C25", PhysicalUOM.intern("C25", "AngularDisplacementDimension", "Milliradian", "(/ x 1000)", (0.001)));
            lookup.put("_DMK", PhysicalUOM.intern("DMK", "AreaDimension", "square decimetre", "(/ x 100)", (0.01)));
            // The name is in capitals, but the name index stores "are", so both find("are") and
            // find("ARE") reach it. find("ARE") gets there first, by id.
            lookup.put("_ARE", PhysicalUOM.intern("ARE", "AreaDimension", "ARE", "(* x 100)", (100.0)));
            lookup.put("_HS", PhysicalUOM.intern("HS", "AreaDimension", "hundred square feet", "(* x 9.290304)", (9.290304)));
            lookup.put("_KMK", PhysicalUOM.intern("KMK", "AreaDimension", "square kilometre", "(* x 1000000)", (1E6)));
            lookup.put("_DAA", PhysicalUOM.intern("DAA", "AreaDimension", "decare", "(* x 10)", (10.0)));
            // One square mile gives 2589980 square metres.
            lookup.put("_MIK", PhysicalUOM.intern("MIK", "AreaDimension", "square mile", "(* x 2.58998e6)", (2.58998E6)));
            lookup.put("_A49", PhysicalUOM.intern("A49", "AreaDimension", "denier", "", null));
            lookup.put("_CMK", PhysicalUOM.intern("CMK", "AreaDimension", "square centimetre", "(/ x 10000)", (1E-4)));
            lookup.put("_A14", PhysicalUOM.intern("A14", "AreaDimension", "barn", "(* x 1e-28)", (1.0000001e-28)));
            lookup.put("_SN", PhysicalUOM.intern("SN", "AreaDimension", "square rod", "(* x 25.292854)", (25.292854)));
            lookup.put("_TR", PhysicalUOM.intern("TR", "AreaDimension", "ten square feet", "(* x 0.9290304)", (0.9290304)));
            lookup.put("_TF", PhysicalUOM.intern("TF", "AreaDimension", "ten square yard", "(* x 8.361274)", (8.361274)));
            lookup.put("_TJ", PhysicalUOM.intern("TJ", "AreaDimension", "thousand square centimetre", "(/ x 10)", (0.1)));
            lookup.put("_TS", PhysicalUOM.intern("TS", "AreaDimension", "thousand square feet", "(* x 92.90304)", (92.90304)));
            lookup.put("_TI", PhysicalUOM.intern("TI", "AreaDimension", "thousand square inch", "(* x 0.64516)", (0.64516)));
            lookup.put("_FAR", PhysicalUOM.intern("FAR", "CapacitanceDimension", "farad", "x", (double)1));
            // For nanofarads, 4700 canonicalise to about 4.7E-6 farads.
            lookup.put("_C41", PhysicalUOM.intern("C41", "CapacitanceDimension", "nanofarad", "(* x 1e-9)", (1E-9)));
            lookup.put("_4T", PhysicalUOM.intern("4T", "CapacitanceDimension", "picofarad", "(* x 1e-12)", (1E-12)));
            lookup.put("_4O", PhysicalUOM.intern("4O", "CapacitanceDimension", "Microfarad", "(/ x 1000000)", (1e-6)));
            lookup.put("_C10", PhysicalUOM.intern("C10", "CapacitanceDimension", "Millifarad", "(/ x 1000)", (0.001)));
            lookup.put("_C71", PhysicalUOM.intern("C71", "ChargeDimension", "picocoulomb", "(* x 1e-12)", (1E-12)));
            lookup.put("_COU", PhysicalUOM.intern("COU", "ChargeDimension", "coulomb", "x", (double)1));
            lookup.put("_B26", PhysicalUOM.intern("B26", "ChargeDimension", "kilocoulomb", "(* x 1000)", (1000.0)));
            lookup.put("_D77", PhysicalUOM.intern("D77", "ChargeDimension", "megacoulomb", "(* x 1000000)", (1E6)));
            lookup.put("_C40", PhysicalUOM.intern("C40", "ChargeDimension", "nanocoulomb", "(* x 1e-9)", (1E-9)));
            lookup.put("_B86", PhysicalUOM.intern("B86", "ChargeDimension", "Microcoulomb", "(/ x 1000000)", (1e-6)));
            lookup.put("_D86", PhysicalUOM.intern("D86", "ChargeDimension", "Millicoulomb", "(/ x 1000)", (0.001)));
            lookup.put("_B53", PhysicalUOM.intern("B53", "ConductanceDimension", "kilosiemens", "(* x 1000)", (1000.0)));
            lookup.put("_SIE", PhysicalUOM.intern("SIE", "ConductanceDimension", "siemens", "x", (double)1));
            lookup.put("_B99", PhysicalUOM.intern("B99", "ConductanceDimension", "Microsiemens", "(/ x 1000000)", (1e-6)));
            lookup.put("_C27", PhysicalUOM.intern("C27", "ConductanceDimension", "Millisiemens", "(/ x 1000)", (0.001)));
            // Entries with an empty form and a null multiplier can still carry a real dimension
            // text. Only the conversion methods are unavailable for them.
            lookup.put("_TRL", PhysicalUOM.intern("TRL", "CurrencyDimension", "trillion (EUR)", "", null));
            lookup.put("_BIL", PhysicalUOM.intern("BIL", "CurrencyDimension", "trillion (US)", "", null));
            lookup.put("_MLD", PhysicalUOM.intern("MLD", "CurrencyDimension", "billion (US)", "", null));
            // Dollars have multiplier 1 in CurrencyDimension, and R5 and R6 below scale to them by
            // 1000 and 1000000.
            lookup.put("_DO", PhysicalUOM.intern("DO", "CurrencyDimension", "Dollars", "x", (double)1));
            lookup.put("_R5", PhysicalUOM.intern("R5", "CurrencyDimension", "Thousands Of Dollars", "(* x 1000)", (1000.0)));
            lookup.put("_R6", PhysicalUOM.intern("R6", "CurrencyDimension", "Millions Of Dollars", "(* x 1000000)", (1E6)));
            lookup.put("_C70", PhysicalUOM.intern("C70", "CurrentDimension", "picoampere", "(* x 1e-12)", (1E-12)));
            lookup.put("_AMP", PhysicalUOM.intern("AMP", "CurrentDimension", "ampere", "x", (double)1));
            lookup.put("_B22", PhysicalUOM.intern("B22", "CurrentDimension", "kiloampere", "(* x 1000)", (1000.0)));
            lookup.put("_C39", PhysicalUOM.intern("C39", "CurrentDimension", "nanoampere", "(/ x 1000000000)", (1E-9)));
            lookup.put("_4K", PhysicalUOM.intern("4K", "CurrentDimension", "Milliamperes", "(/ x 1000)", (0.001)));
            lookup.put("_B84", PhysicalUOM.intern("B84", "CurrentDimension", "Microampere", "(/ x 1000000)", (1e-6)));
            // This is a binary prefix: 1024 × 1024 = 1048576, so 3 megabytes canonicalise to
            // 3145728 bytes.
            lookup.put("_4L", PhysicalUOM.intern("4L", "DataDimension", "megabyte", "(* x 1024 1024)", (1048576.0)));
            lookup.put("_AD", PhysicalUOM.intern("AD", "DataDimension", "byte", "x", (double)1));
            lookup.put("_KB", PhysicalUOM.intern("KB", "DataDimension", "kilocharacter", "(* x 1000)", (1000.0)));
            // This kilobyte uses 1024 while KB uses 1000, so one of each canonicalises to a
            // different byte count.
            lookup.put("_2P", PhysicalUOM.intern("2P", "DataDimension", "kilobyte", "(* x 1024)", (1024.0)));
            lookup.put("_A93", PhysicalUOM.intern("A93", "DensityDimension", "gram per cubic metre", "(/ x 1000)", (0.001)));
            // Kilogram per cubic metre, with multiplier 1, is the density unit the other
            // DensityDimension entries scale to.
            lookup.put("_KMQ", PhysicalUOM.intern("KMQ", "DensityDimension", "kilogram per cubic metre", "x", (double)1));
            lookup.put("_GL", PhysicalUOM.intern("GL", "DensityDimension", "gram per litre", "x", (double)1));
            // For kilograms per litre, 1.2 canonicalises to 1200 kilograms per cubic metre.
            lookup.put("_B35", PhysicalUOM.intern("B35", "DensityDimension", "kilogram per litre", "(* x 1000)", (1000.0)));
            lookup.put("_B72", PhysicalUOM.intern("B72", "DensityDimension", "megagram per cubic metre", "(* x 1000)", (1000.0)));
            lookup.put("_GJ", PhysicalUOM.intern("GJ", "DensityDimension", "gram per millilitre", "(* x 1000)", (1000.0)));
            lookup.put("_B34", PhysicalUOM.intern("B34", "DensityDimension", "kilogram per cubic decimetre", "(* x 1000)", (1000.0)));
            lookup.put("_87", PhysicalUOM.intern("87", "DensityDimension", "pound per cubic foot", "(* x 0.062427968)", (0.062427968)));
            lookup.put("_LA", PhysicalUOM.intern("LA", "DensityDimension", "pound per cubic inch", "(* x 107.87553)", (107.87553)));
            lookup.put("_GE", PhysicalUOM.intern("GE", "DensityDimension", "pound per gallon (US)", "(* x 0.008345406)", (0.008345406)));
            lookup.put("_D41", PhysicalUOM.intern("D41", "DensityDimension", "tonne per cubic metre", "(/ x 1000)", (0.001)));
            lookup.put("_3F", PhysicalUOM.intern("3F", "DensityDimension", "Kilograms Per Liter Of Product", "(* x 1000)", (1000.0)));
            lookup.put("_GP", PhysicalUOM.intern("GP", "DensityDimension", "Milligrams Per Cubic Meter", "(/ x 1000)", (0.001)));
            lookup.put("_GQ", PhysicalUOM.intern("GQ", "DensityDimension", "Microgram Per Cubic Meter", "(/ x 1000000)", (1e-6)));
            lookup.put("_M1", PhysicalUOM.intern("M1", "DensityDimension", "Milligrams Per Liter", "(/ x 1000)", (0.001)));
            lookup.put("_KVT", PhysicalUOM.intern("KVT", "ElectricalPotentialDimension", "kilovolt", "(* x 1000)", (1000.0)));
            lookup.put("_B78", PhysicalUOM.intern("B78", "ElectricalPotentialDimension", "megavolt", "(* x 1000000)", (1E6)));
            // The name has a trailing space again, so the name-index key is "volt " and
            // find("volt") finds nothing, while find("VLT") works.
            lookup.put("_VLT", PhysicalUOM.intern("VLT", "ElectricalPotentialDimension", "volt ", "x", (double)1));
            lookup.put("_2G", PhysicalUOM.intern("2G", "ElectricalPotentialDimension", "Volts-Alternating Current", "x", (double)1));
            lookup.put("_2H", PhysicalUOM.intern("2H", "ElectricalPotentialDimension", "Volts-Direct Current", "x", (double)1));
            lookup.put("_2Z", PhysicalUOM.intern("2Z", "ElectricalPotentialDimension", "Millivolt", "(/ x 1000)", (0.001)));
            lookup.put("_D82", PhysicalUOM.intern("D82", "ElectricalPotentialDimension", "Microvolt", "(/ x 1000000)", (1e-6)));
            // The stored multiplier 1.0000001e-18 is what canonicalise applies.
            lookup.put("_A13", PhysicalUOM.intern("A13", "EnergyDimension", "attojoule", "(* x 1e-18)", (1.0000001e-18)));
            lookup.put("_BTU", PhysicalUOM.intern("BTU", "EnergyDimension", "British thermal unit", "(* x 1055.06)", (1055.06)));
            lookup.put("_R4", PhysicalUOM.intern("R4", "EnergyDimension", "calorie", "(* x 4.1868)", (4.1868)));
            lookup.put("_DN", PhysicalUOM.intern("DN", "EnergyDimension", "decinewton metre", "(/ x 10)", (0.1)));
            lookup.put("_A53", PhysicalUOM.intern("A53", "EnergyDimension", "electronvolt", "(* x 1.602177e-19)", (1.6021769e-19)));
            lookup.put("_A57", PhysicalUOM.intern("A57", "EnergyDimension", "erg", "(/ x 10000000)", (1e-7)));
            // The stored multiplier is 9.9999994E17, so canonicalise(1) returns exactly that
            // value.
            lookup.put("_A68", PhysicalUOM.intern("A68", "EnergyDimension", "exajoule", "(* x 1e18)", (9.9999994E17)));
            lookup.put("_A70", PhysicalUOM.intern("A70", "EnergyDimension", "femtojoule", "(* x 1e-15)", (1E-15)));
            lookup.put("_85", PhysicalUOM.intern("85", "EnergyDimension", "foot pound-force", "(* x 1.355818)", (1.355818)));
            lookup.put("_A85", PhysicalUOM.intern("A85", "EnergyDimension", "gigaelectronvolt", "(* x 1.602177e-10)", (1.602177e-10)));
            // For gigajoules, 2 canonicalise to 2E9 joules.
            lookup.put("_GV", PhysicalUOM.intern("GV", "EnergyDimension", "gigajoule", "(* x 1000000000)", (1E9)));
            // 3.6E12 joules per gigawatt hour means 0.5 canonicalises to 1.8E12.
            lookup.put("_GWH", PhysicalUOM.intern("GWH", "EnergyDimension", "gigawatt hour", "(* x 3.6e12)", (3.6E12)));
            lookup.put("_IA", PhysicalUOM.intern("IA", "EnergyDimension", "inch pound (pound inch)", "", null));
            lookup.put("_JOU", PhysicalUOM.intern("JOU", "EnergyDimension", "joule", "x", (double)1));
            lookup.put("_B29", PhysicalUOM.intern("B29", "EnergyDimension", "kiloelectronvolt", "(* x 1.602177e-16)", (1.602177e-16)));
            lookup.put("_B38", PhysicalUOM.intern("B38", "EnergyDimension", "kilogram-force metre", "(* x 9.80665)", (9.80665)));
            lookup.put("_KJO", PhysicalUOM.intern("KJO", "EnergyDimension", "kilojoule", "(* x 1000)", (1000.0)));
            lookup.put("_B48", PhysicalUOM.intern("B48", "EnergyDimension", "kilonewton metre", "(* x 1000)", (1000.0)));
            lookup.put("_K3", PhysicalUOM.intern("K3", "EnergyDimension", "kilovolt ampere reactive hour", "(* x 3600000)", (3.6E6)));
            // Kilowatt hours use 3.6E6, so 10 canonicalise to 3.6E7 joules and
            // decanonicalise(3.6E7) returns 10.
            lookup.put("_KWH", PhysicalUOM.intern("KWH", "EnergyDimension", "kilowatt hour", "(* x 3600000)", (3.6E6)));
            lookup.put("_B71", PhysicalUOM.intern("B71", "EnergyDimension", "megaelectronvolt", "(* x 1.602177e-13)", (1.602177e-13)));
            lookup.put("_3B", PhysicalUOM.intern("3B", "EnergyDimension", "megajoule", "(* x 1000000)", (1E6)));
            lookup.put("_B74", PhysicalUOM.intern("B74", "EnergyDimension", "meganewton metre", "(* x 1000000)", (1E6)));
            // The description holds the six characters "&nbsp;" as literal text, not a decoded
            // space. MWH and T9 share 3.6e9 = 1000 × KWH.
            lookup.put("_MWH", PhysicalUOM.intern("MWH", "EnergyDimension", "megawatt hour (1000&nbsp;kW.h)", "(* x 3600000000)", (3.6E9)));
            // The newton metre shares multiplier 1 with the joule in EnergyDimension, so 5 of
            // either canonicalises to 5.
            lookup.put("_NU", PhysicalUOM.intern("NU", "EnergyDimension", "newton metre", "x", (double)1));
            lookup.put("_C68", PhysicalUOM.intern("C68", "EnergyDimension", "petajoule", "(* x 1e15)", (1E15)));
            lookup.put("_D30", PhysicalUOM.intern("D30", "EnergyDimension", "terajoule", "(* x 1000000000000)", (1E12)));
            lookup.put("_TD", PhysicalUOM.intern("TD", "EnergyDimension", "therm", "(* x 105506000)", (1.05506E8)));
            lookup.put("_D35", PhysicalUOM.intern("D35", "EnergyDimension", "thermochemical calorie", "(* x 4.1868)", (4.1868)));
            // For watt hours, 2 canonicalise to 7200 joules.
            lookup.put("_WHR", PhysicalUOM.intern("WHR", "EnergyDimension", "watt hour", "(* x 3600)", (3600.0)));
            lookup.put("_86", PhysicalUOM.intern("86", "EnergyDimension", "Joules", "x", (double)1));
            lookup.put("_B93", PhysicalUOM.intern("B93", "EnergyDimension", "Micronewton Metre", "(/ x 1000000)", (1e-6)));
            // 1055.06e6 is stored as 1.0550599E9, so 2 of this unit canonicalise to about
            // 2.1101198E9.
            lookup.put("_BZ", PhysicalUOM.intern("BZ", "EnergyDimension", "Million BTUs", "(* x 1055.06e6)", (1.0550599E9)));
            lookup.put("_C15", PhysicalUOM.intern("C15", "EnergyDimension", "Millijoule", "(/ x 1000)", (0.001)));
            lookup.put("_D83", PhysicalUOM.intern("D83", "EnergyDimension", "Millinewton Metre", "(/ x 1000)", (0.001)));
            lookup.put("_T9", PhysicalUOM.intern("T9", "EnergyDimension", "Thousand Kilowatt Hours", "(* x 3600000000)", (3.6E9)));
            lookup.put("_DU", PhysicalUOM.intern("DU", "ForceDimension", "dyne", "(/ x 100000)", (1e-5)));
            lookup.put("_A54", PhysicalUOM.intern("A54", "ForceDimension", "electronvolt  per metre", "(* x 1.602177e-19)", (1.6021769e-19)));
            lookup.put("_A58", PhysicalUOM.intern("A58", "ForceDimension", "erg  per centimetre", "(* x 1e-5)", (1e-5)));
            // For the kilogram-force, 10 canonicalise to 98.0665 newtons.
            lookup.put("_B37", PhysicalUOM.intern("B37", "ForceDimension", "kilogram-force", "(* x 9.80665)", (9.80665)));
            lookup.put("_B47", PhysicalUOM.intern("B47", "ForceDimension", "kilonewton", "(* x 1000)", (1000.0)));
            lookup.put("_B73", PhysicalUOM.intern("B73", "ForceDimension", "meganewton", "(* x 1000000)", (1E6)));
            lookup.put("_NEW", PhysicalUOM.intern("NEW", "ForceDimension", "newton", "x", (double)1));
            lookup.put("_C78", PhysicalUOM.intern("C78", "ForceDimension", "pound-force", "(* x 0.138255)", (0.138255)));
            lookup.put("_B92", PhysicalUOM.intern("B92", "ForceDimension", "Micronewton", "(/ x 1000000)", (1e-6)));
            lookup.put("_C20", PhysicalUOM.intern("C20", "ForceDimension", "Millinewton", "(/ x 1000)", (0.001)));
            lookup.put("_DX", PhysicalUOM.intern("DX", "ForcePerLengthDimension", "dyne per centimetre", "(/ x 1000)", (0.001)));
            lookup.put("_B13", PhysicalUOM.intern("B13", "ForcePerLengthDimension", "joule per metre squared", "x", (double)1));
            lookup.put("_4P", PhysicalUOM.intern("4P", "ForcePerLengthDimension", "newton per metre", "x", (double)1));
            lookup.put("_C22", PhysicalUOM.intern("C22", "ForcePerLengthDimension", "Millinewton Per Metre", "(/ x 1000)", (0.001)));
            lookup.put("_81", PhysicalUOM.intern("81", "InductanceDimension", "henry", "x", (double)1));
            lookup.put("_C43", PhysicalUOM.intern("C43", "InductanceDimension", "nanohenry", "(* x 1e-9)", (1e-9)));
            lookup.put("_C73", PhysicalUOM.intern("C73", "InductanceDimension", "picohenry", "(* x 1e-12)", (1E-12)));
            lookup.put("_B90", PhysicalUOM.intern("B90", "InductanceDimension", "Microhenry", "(/ x 1000000)", (1e-6)));
            lookup.put("_C14", PhysicalUOM.intern("C14", "InductanceDimension", "Millihenry", "(/ x 1000)", (0.001)));
            // Item counts canonicalise to single items, so 3 dozen give 36.
            lookup.put("_DZN", PhysicalUOM.intern("DZN", "ItemDimension", "dozen", "(* x 12)", (12.0)));
            lookup.put("_DZP", PhysicalUOM.intern("DZP", "ItemDimension", "dozen pack", "(* x 12)", (12.0)));
            lookup.put("_DPR", PhysicalUOM.intern("DPR", "ItemDimension", "dozen pair", "(* x 24)", (24.0)));
            // "each", with multiplier 1, is the item unit the packs and counts below scale to.
            lookup.put("_EA", PhysicalUOM.intern("EA", "ItemDimension", "each", "x", (double)1));
            lookup.put("_P8", PhysicalUOM.intern("P8", "ItemDimension", "eight pack", "(* x 8)", (8.0)));
            lookup.put("_EP", PhysicalUOM.intern("EP", "ItemDimension", "eleven pack", "(* x 11)", (11.0)));
            lookup.put("_P5", PhysicalUOM.intern("P5", "ItemDimension", "five pack", "(* x 5)", (5.0)));
            lookup.put("_P4", PhysicalUOM.intern("P4", "ItemDimension", "four pack", "(* x 4)", (4.0)));
            lookup.put("_HD", PhysicalUOM.intern("HD", "ItemDimension", "half dozen", "(* x 6)", (6.0)));
            lookup.put("_CEN", PhysicalUOM.intern("CEN", "ItemDimension", "hundred", "(* x 100)", (100.0)));
            lookup.put("_HC", PhysicalUOM.intern("HC", "ItemDimension", "hundred count", "(* x 100)", (100.0)));
            lookup.put("_CNP", PhysicalUOM.intern("CNP", "ItemDimension", "hundred pack", "(* x 100)", (100.0)));
            lookup.put("_P9", PhysicalUOM.intern("P9", "ItemDimension", "nine pack", "(* x 9)", (9.0)));
            lookup.put("_NAR", PhysicalUOM.intern("NAR", "ItemDimension", "number of  articles", "x", (double)1));
            // Pairs count as 2 items each, so 5 pairs canonicalise to 10.
            lookup.put("_NPR", PhysicalUOM.intern("NPR", "ItemDimension", "number of pairs", "(* x 2)", (2.0)));
            lookup.put("_C62", PhysicalUOM.intern("C62", "ItemDimension", "unit", "x", (double)1));
            lookup.put("_PR", PhysicalUOM.intern("PR", "ItemDimension", "pair", "(* x 2)", (2.0)));
            lookup.put("_P7", PhysicalUOM.intern("P7", "ItemDimension", "seven pack", "(* x 7)", (7.0)));
            lookup.put("_P6", PhysicalUOM.intern("P6", "ItemDimension", "six pack", "(* x 6)", (6.0)));
            lookup.put("_TP", PhysicalUOM.intern("TP", "ItemDimension", "ten pack", "(* x 10)", (10.0)));
            lookup.put("_TPR", PhysicalUOM.intern("TPR", "ItemDimension", "ten pair", "(* x 20)", (20.0)));
            // For "thousand", 2.5 canonicalises to 2500 items.
            lookup.put("_MIL", PhysicalUOM.intern("MIL", "ItemDimension", "thousand", "(* x 1000)", (1000.0)));
            lookup.put("_T3", PhysicalUOM.intern("T3", "ItemDimension", "thousand piece", "(* x 1000)", (1000.0)));
            lookup.put("_P3", PhysicalUOM.intern("P3", "ItemDimension", "three pack", "(* x 3)", (3.0)));
            lookup.put("_4E", PhysicalUOM.intern("4E", "ItemDimension", "twenty pack", "(* x 20)", (20.0)));
            lookup.put("_OP", PhysicalUOM.intern("OP", "ItemDimension", "two pack", "(* x 2)", (2.0)));
            lookup.put("_AX", PhysicalUOM.intern("AX", "ItemDimension", "Twenty", "(* x 20)", (20.0)));
            // A great gross is 12 × 144 = 1728 items.
            lookup.put("_GG", PhysicalUOM.intern("GG", "ItemDimension", "Great Gross-Dozen Gross", "(* x 1728)", (1728.0)));
            lookup.put("_MIO", PhysicalUOM.intern("MIO", "ItemDimension", "Million", "(* x 1000000)", (1E6)));
            lookup.put("_Q4", PhysicalUOM.intern("Q4", "ItemDimension", "Fifty", "(* x 50)", (50.0)));
            lookup.put("_Q5", PhysicalUOM.intern("Q5", "ItemDimension", "Twenty-Five", "(* x 25)", (25.0)));
            lookup.put("_Q6", PhysicalUOM.intern("Q6", "ItemDimension", "Thirty-Six", "(* x 36)", (36.0)));
            lookup.put("_Q7", PhysicalUOM.intern("Q7", "ItemDimension", "Twenty-Four", "(* x 24)", (24.0)));
            lookup.put("_U3", PhysicalUOM.intern("U3", "ItemDimension", "Ten", "(* x 10)", (10.0)));
            lookup.put("_U5", PhysicalUOM.intern("U5", "ItemDimension", "Two Hundred Fifty", "(* x 250)", (250.0)));
            lookup.put("_UM", PhysicalUOM.intern("UM", "ItemDimension", "Million Units", "(* x 1000000)", (1E6)));
            lookup.put("_VC", PhysicalUOM.intern("VC", "ItemDimension", "Five Hundred", "(* x 500)", (500.0)));
            // For the id "61", 500 parts per billion canonicalise to about 5E-7 parts per one.
            lookup.put("_61", PhysicalUOM.intern("61", "ItemRatioDimension", "part per billion (US)", "(/ x 1000000000)", (1E-9)));
            lookup.put("_59", PhysicalUOM.intern("59", "ItemRatioDimension", "part per million", "(/ x 1000000)", (1e-6)));
            lookup.put("_NX", PhysicalUOM.intern("NX", "ItemRatioDimension", "part per thousand", "(/ x 1000)", (0.001)));
            // Percent is divided by 100, so 50 percent canonicalises to 0.5 parts per one.
            lookup.put("_P1", PhysicalUOM.intern("P1", "ItemRatioDimension", "percent", "(/ x 100)", (0.01)));
            lookup.put("_QD", PhysicalUOM.intern("QD", "ItemRatioDimension", "quarter dozen", "(* x 3)", (3.0)));
            lookup.put("_Item_Per_Item", PhysicalUOM.intern("Item_Per_Item", "ItemRatioDimension", "part per one", "x", (double)1));
            // The description holds HTML character references (&aring;, &ouml;) as literal text.
            // Anything showing it without decoding shows those sequences, and so do C85, KR and
            // A1.
            lookup.put("_A11", PhysicalUOM.intern("A11", "LengthDimension", "&aring;ngstr&ouml;m", "(* x 1e-10)", (1E-10)));
            // Very large lengths fit a double easily: 2 astronomical units canonicalise to
            // 2.991958E11 metres.
            lookup.put("_A12", PhysicalUOM.intern("A12", "LengthDimension", "astronomical unit", "(* x 1.495979e11)", (1.495979E11)));
            lookup.put("_X1", PhysicalUOM.intern("X1", "LengthDimension", "chain", "(* x 20.11684)", (20.11684)));
            lookup.put("_A45", PhysicalUOM.intern("A45", "LengthDimension", "decametre", "(* x 10)", (10.0)));
            lookup.put("_DMT", PhysicalUOM.intern("DMT", "LengthDimension", "decimetre", "(/ x 10)", (0.1)));
            lookup.put("_AK", PhysicalUOM.intern("AK", "LengthDimension", "fathom", "(* x 1.828804)", (1.828804)));
            lookup.put("_A71", PhysicalUOM.intern("A71", "LengthDimension", "femtometre", "(* x 1e-15)", (1E-15)));
            lookup.put("_HMT", PhysicalUOM.intern("HMT", "LengthDimension", "hectometre", "(* x 100)", (100.0)));
            lookup.put("_HF", PhysicalUOM.intern("HF", "LengthDimension", "hundred feet", "(* x 30.48)", (30.48)));
            lookup.put("_HL", PhysicalUOM.intern("HL", "LengthDimension", "hundred feet (linear)", "(* x 30.48)", (30.48)));
            lookup.put("_YL", PhysicalUOM.intern("YL", "LengthDimension", "hundred linear yard", "(* x 91.44)", (91.44)));
            lookup.put("_HY", PhysicalUOM.intern("HY", "LengthDimension", "hundred yard", "(* x 91.44)", (91.44)));
            lookup.put("_B57", PhysicalUOM.intern("B57", "LengthDimension", "light year", "(* x 9.46055e15)", (9.46055E15)));
            lookup.put("_LC", PhysicalUOM.intern("LC", "LengthDimension", "linear centimetre", "(/ x 100)", (0.01)));
            lookup.put("_LF", PhysicalUOM.intern("LF", "LengthDimension", "linear foot", "(* x 0.3048)", (0.3048)));
            lookup.put("_LI", PhysicalUOM.intern("LI", "LengthDimension", "linear inch", "(* x 0.0254)", (0.0254)));
            lookup.put("_LM", PhysicalUOM.intern("LM", "LengthDimension", "linear metre", "x", (double)1));
            lookup.put("_LY", PhysicalUOM.intern("LY", "LengthDimension", "linear yard", "(* x 0.9144)", (0.9144)));
            lookup.put("_MAM", PhysicalUOM.intern("MAM", "LengthDimension", "megametre", "(* x 1000000)", (1E6)));
            lookup.put("_C45", PhysicalUOM.intern("C45", "LengthDimension", "nanometre", "(* x 1e-9)", (1E-9)));
            // For the nautical mile, 3 canonicalise to 5556 metres.
            lookup.put("_NMI", PhysicalUOM.intern("NMI", "LengthDimension", "nautical mile", "(* x 1852)", (1852.0)));
            lookup.put("_C63", PhysicalUOM.intern("C63", "LengthDimension", "parsec", "(* x 3.085678e16)", (3.085678E16)));
            lookup.put("_C52", PhysicalUOM.intern("C52", "LengthDimension", "picometre", "(* x 1e-12)", (1E-12)));
            lookup.put("_1X", PhysicalUOM.intern("1X", "LengthDimension", "quarter mile", "(* x 402.635)", (402.635)));
            // The stored 0.00039687493 is the factor applied, so 64 of this unit give about 0.0254
            // metres.
            lookup.put("_S5", PhysicalUOM.intern("S5", "LengthDimension", "sixty fourths of an inch", "(* x 3.9687496e-4)", (0.00039687493)));
            lookup.put("_UH", PhysicalUOM.intern("UH", "LengthDimension", "ten thousand yard", "(* x 9144)", (9144.0)));
            lookup.put("_YT", PhysicalUOM.intern("YT", "LengthDimension", "ten yard", "(* x 9.144)", (9.144)));
            lookup.put("_TQ", PhysicalUOM.intern("TQ", "LengthDimension", "thousand feet", "(* x 304.8)", (304.8)));
            lookup.put("_TL", PhysicalUOM.intern("TL", "LengthDimension", "thousand feet (linear)", "(* x 304.8)", (304.8)));
            lookup.put("_T8", PhysicalUOM.intern("T8", "LengthDimension", "thousand linear inch", "(* x 0.0254)", (0.0254)));
            lookup.put("_TT", PhysicalUOM.intern("TT", "LengthDimension", "thousand linear metre", "(* x 1000)", (1000.0)));
            lookup.put("_D14", PhysicalUOM.intern("D14", "LengthDimension", "thousand linear yard", "(* x 914.4)", (914.4)));
            lookup.put("_MQ", PhysicalUOM.intern("MQ", "LengthDimension", "thousand metre", "(* x 1000)", (1000.0)));
            lookup.put("_4H", PhysicalUOM.intern("4H", "LengthDimension", "Micrometer", "(* x 1e-6)", (1e-6)));
            lookup.put("_EX", PhysicalUOM.intern("EX", "LengthDimension", "Feet", "(* x 0.3048)", (0.3048)));
            lookup.put("_KMT", PhysicalUOM.intern("KMT", "LengthDimension", "Kilometre", "(* x 1000)", (1000.0)));
            lookup.put("_M2", PhysicalUOM.intern("M2", "LengthDimension", "Millimeter-Actual", "(/ x 1000)", (0.001)));
            lookup.put("_M7", PhysicalUOM.intern("M7", "LengthDimension", "MicroInch", "(* x 0.0254e-6)", (2.54e-8)));
            lookup.put("_MB", PhysicalUOM.intern("MB", "LengthDimension", "Millimeter-Nominal", "(/ x 1000)", (0.001)));
            lookup.put("_MH", PhysicalUOM.intern("MH", "LengthDimension", "Microns", "(/ x 1000000)", (1e-6)));
            lookup.put("_MY", PhysicalUOM.intern("MY", "LengthDimension", "Millimeter-Average", "(/ x 1000)", (0.001)));
            lookup.put("_MZ", PhysicalUOM.intern("MZ", "LengthDimension", "Millimeter-Minimum", "(/ x 1000)", (0.001)));
            // The statute mile has no conversion data here, so canonicalise returns null for it.
            lookup.put("_SMI", PhysicalUOM.intern("SMI", "LengthDimension", "Statute Mile", "", null));
            lookup.put("_T2", PhysicalUOM.intern("T2", "LengthDimension", "Thousandths Of An Inch", "(* x 0.0000254)", (2.54e-5)));
            lookup.put("_CDL", PhysicalUOM.intern("CDL", "LuminousIntensityDimension", "candela", "x", (double)1));
            // For the id "76", 10000 gauss canonicalise to 1 tesla through the 1E-4 multiplier.
            lookup.put("_76", PhysicalUOM.intern("76", "MagneticFieldStrengthDimension", "gauss", "(/ x 10000)", (1E-4)));
            lookup.put("_78", PhysicalUOM.intern("78", "MagneticFieldStrengthDimension", "kilogauss", "(/ x 10)", (0.1)));
            lookup.put("_C48", PhysicalUOM.intern("C48", "MagneticFieldStrengthDimension", "nanotesla", "(/ x 1000000000)", (1E-9)));
            lookup.put("_D33", PhysicalUOM.intern("D33", "MagneticFieldStrengthDimension", "tesla", "x", (double)1));
            lookup.put("_C29", PhysicalUOM.intern("C29", "MagneticFieldStrengthDimension", "Millitesla", "(/ x 1000)", (0.001)));
            lookup.put("_D81", PhysicalUOM.intern("D81", "MagneticFieldStrengthDimension", "Microtesla", "(/ x 1000000)", (1e-6)));
            lookup.put("_WEB", PhysicalUOM.intern("WEB", "MagneticFluxDimension", "weber", "x", (double)1));
            lookup.put("_C33", PhysicalUOM.intern("C33", "MagneticFluxDimension", "Milliweber", "(/ x 1000)", (0.001)));
            // 907.1847 kilograms per ton is the same figure that DT, GT, NT, STN and 27 use
            // further down.
            lookup.put("_26", PhysicalUOM.intern("26", "MassDimension", "actual ton", "(* x 907.1847)", (907.1847)));
            lookup.put("_MD", PhysicalUOM.intern("MD", "MassDimension", "air dry metric ton", "(* x 1000)", (1000.0)));
            lookup.put("_BG", PhysicalUOM.intern("BG", "MassDimension", "bag", "(* x 42.63768)", (42.63768)));
            lookup.put("_CNT", PhysicalUOM.intern("CNT", "MassDimension", "cental (UK)", "(* x 45.35924)", (45.35924)));
            lookup.put("_CGM", PhysicalUOM.intern("CGM", "MassDimension", "centigram", "(* x 1e-6)", (1e-6)));
            lookup.put("_DTN", PhysicalUOM.intern("DTN", "MassDimension", "decitonne", "(* x 100)", (100.0)));
            lookup.put("_DJ", PhysicalUOM.intern("DJ", "MassDimension", "decagram", "(/ x 100)", (0.01)));
            lookup.put("_DG", PhysicalUOM.intern("DG", "MassDimension", "decigram", "(* x 1e-4)", (0.0001)));
            lookup.put("_DRI", PhysicalUOM.intern("DRI", "MassDimension", "dram (UK)", "", null));
            lookup.put("_DRA", PhysicalUOM.intern("DRA", "MassDimension", "dram (US)", "(* x 0.001771845)", (0.001771845)));
            lookup.put("_DB", PhysicalUOM.intern("DB", "MassDimension", "dry pound", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_DT", PhysicalUOM.intern("DT", "MassDimension", "dry ton", "(* x 907.1847)", (907.1847)));
            lookup.put("_GRN", PhysicalUOM.intern("GRN", "MassDimension", "grain", "(* x 6.479891e-5)", (6.479891e-5)));
            lookup.put("_E4", PhysicalUOM.intern("E4", "MassDimension", "gross kilogram", "x", (double)1));
            lookup.put("_GT", PhysicalUOM.intern("GT", "MassDimension", "gross ton", "(* x 907.1847)", (907.1847)));
            lookup.put("_HGM", PhysicalUOM.intern("HGM", "MassDimension", "hectogram", "(/ x 10)", (0.1)));
            lookup.put("_HK", PhysicalUOM.intern("HK", "MassDimension", "hundred kilogram", "(* x 100)", (100.0)));
            lookup.put("_CWA", PhysicalUOM.intern("CWA", "MassDimension", "hundred pounds (cwt)/hundred weight (US)", "(* x 45.35924)", (45.35924)));
            lookup.put("_HO", PhysicalUOM.intern("HO", "MassDimension", "hundred troy ounce", "(* x 3.110348)", (3.110348)));
            lookup.put("_CWI", PhysicalUOM.intern("CWI", "MassDimension", "hundred weight (UK)", "(* x 50.80235)", (50.80235)));
            lookup.put("_HE", PhysicalUOM.intern("HE", "MassDimension", "hundredth of a carat ", "(* x 0.000002)", (2e-6)));
            // For the kilotonne, 0.003 canonicalises to 3000 kilograms.
            lookup.put("_KTN", PhysicalUOM.intern("KTN", "MassDimension", "kilotonne", "(* x 1000000)", (1E6)));
            lookup.put("_D98", PhysicalUOM.intern("D98", "MassDimension", "mass pound", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_2U", PhysicalUOM.intern("2U", "MassDimension", "megagram", "(* x 1000)", (1000.0)));
            lookup.put("_58", PhysicalUOM.intern("58", "MassDimension", "net kilogram", "x", (double)1));
            lookup.put("_NT", PhysicalUOM.intern("NT", "MassDimension", "net ton", "(* x 907.1847)", (907.1847)));
            lookup.put("_STN", PhysicalUOM.intern("STN", "MassDimension", "net ton (2000 lb)", "(* x 907.1847)", (907.1847)));
            lookup.put("_OZ", PhysicalUOM.intern("OZ", "MassDimension", "ounce av", "(* x 0.028349523125)", (0.028349523)));
            lookup.put("_DWT", PhysicalUOM.intern("DWT", "MassDimension", "pennyweight", "(* x 0.00155517384)", (0.0015551739)));
            lookup.put("_D96", PhysicalUOM.intern("D96", "MassDimension", "pound gross", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_PN", PhysicalUOM.intern("PN", "MassDimension", "pound net", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_QK", PhysicalUOM.intern("QK", "MassDimension", "quarter kilogram", "(* x 0.25)", (0.25)));
            lookup.put("_SCR", PhysicalUOM.intern("SCR", "MassDimension", "scruple", "(* x 0.0012959782)", (0.0012959782)));
            lookup.put("_53", PhysicalUOM.intern("53", "MassDimension", "theoretical kilograms", "x", (double)1));
            lookup.put("_24", PhysicalUOM.intern("24", "MassDimension", "theoretical pound", "(* x 0.45359237)", (0.45359236)));
            lookup.put("_27", PhysicalUOM.intern("27", "MassDimension", "theoretical ton", "(* x 907.1847)", (907.1847)));
            lookup.put("_TV", PhysicalUOM.intern("TV", "MassDimension", "thousand kilogram", "(* x 1000)", (1000.0)));
            lookup.put("_T1", PhysicalUOM.intern("T1", "MassDimension", "thousand pound gross", "(* x 453.59237)", (453.59238)));
            // For the tonne, 2.5 canonicalises to 2500 kilograms.
            lookup.put("_TNE", PhysicalUOM.intern("TNE", "MassDimension", "tonne (metric ton)", "(* x 1000)", (1000.0)));
            lookup.put("_APZ", PhysicalUOM.intern("APZ", "MassDimension", "troy ounce or apothecaries' ounce", "(* x 0.03110348)", (0.03110348)));
            lookup.put("_LBT", PhysicalUOM.intern("LBT", "MassDimension", "troy pound (US)", "(* x 0.4976557)", (0.4976557)));
            lookup.put("_D43", PhysicalUOM.intern("D43", "MassDimension", "unified atomic mass unit", "(* x 1.66054e-27)", (1.6605401e-27)));
            // The id "1" gives the INTERNED_UOMS key "Phys_1" and the table key "_1". The unit has
            // no multiplier.
            lookup.put("_1", PhysicalUOM.intern("1", "MassDimension", "Actual Pounds", "", null));
            lookup.put("_50", PhysicalUOM.intern("50", "MassDimension", "Actual Kilograms", "x", (double)1));
            lookup.put("_51", PhysicalUOM.intern("51", "MassDimension", "Actual Tonnes", "(* x 1000)", (1000.0)));
            lookup.put("_KK", PhysicalUOM.intern("KK", "MassDimension", "100 Kilograms", "(* x 100)", (100.0)));
            lookup.put("_MC", PhysicalUOM.intern("MC", "MassDimension", "Microgram", "(/ x 1e9)", (1E-9)));
            lookup.put("_MGM", PhysicalUOM.intern("MGM", "MassDimension", "Milligram", "(/ x 1000000)", (1e-6)));
            lookup.put("_GC", PhysicalUOM.intern("GC", "MassRatioDimension", "gram per 100 gram", "(/ x 100)", (0.01)));
            lookup.put("_GK", PhysicalUOM.intern("GK", "MassRatioDimension", "gram per kilogram", "(/ x 1000)", (0.001)));
            lookup.put("_NA", PhysicalUOM.intern("NA", "MassRatioDimension", "Milligram Per Kilogram", "(/ x 1000000)", (1e-6)));
            lookup.put("_Kilogram_Per_Kilogram", PhysicalUOM.intern("Kilogram_Per_Kilogram", "MassRatioDimension", "kilogram per kilogram", "x", (double)1));
            lookup.put("_BHP", PhysicalUOM.intern("BHP", "PowerDimension", "brake horse power", "", null));
            lookup.put("_2I", PhysicalUOM.intern("2I", "PowerDimension", "British thermal unit per hour", "(* x (/ 1055.06 3600))", null));
            lookup.put("_A63", PhysicalUOM.intern("A63", "PowerDimension", "erg per second", "(* x 1e-7)", (1e-7)));
            lookup.put("_A74", PhysicalUOM.intern("A74", "PowerDimension", "foot pound-force per second", "(* x 1.355818)", (1.355818)));
            lookup.put("_A90", PhysicalUOM.intern("A90", "PowerDimension", "gigawatt", "(* x 1000000000)", (1E9)));
            lookup.put("_5J", PhysicalUOM.intern("5J", "PowerDimension", "hydraulic horse power", "", null));
            lookup.put("_B31", PhysicalUOM.intern("B31", "PowerDimension", "kilogram metre per second", "(* x 9.80665)", (9.80665)));
            lookup.put("_B39", PhysicalUOM.intern("B39", "PowerDimension", "kilogram-force metre per second", "(* x 9.80665)", (9.80665)));
            lookup.put("_KVA", PhysicalUOM.intern("KVA", "PowerDimension", "kilovolt - ampere", "(* x 1000)", (1000.0)));
            lookup.put("_K5", PhysicalUOM.intern("K5", "PowerDimension", "kilovolt ampere (reactive)", "(* x 1000)", (1000.0)));
            lookup.put("_K2", PhysicalUOM.intern("K2", "PowerDimension", "kilovolt ampere reactive demand", "(* x 1000)", (1000.0)));
            // For kilowatts, 1.5 canonicalises to 1500 watts.
            lookup.put("_KWT", PhysicalUOM.intern("KWT", "PowerDimension", "kilowatt", "(* x 1000)", (1000.0)));
            lookup.put("_K1", PhysicalUOM.intern("K1", "PowerDimension", "kilowatt demand", "(* x 1000)", (1000.0)));
            lookup.put("_MVA", PhysicalUOM.intern("MVA", "PowerDimension", "megavolt - ampere", "(* x 1000000)", (1E6)));
            lookup.put("_MAW", PhysicalUOM.intern("MAW", "PowerDimension", "megawatt", "(* x 1000000)", (1E6)));
            lookup.put("_C49", PhysicalUOM.intern("C49", "PowerDimension", "nanowatt", "(* x 1e-9)", (1E-9)));
            lookup.put("_C53", PhysicalUOM.intern("C53", "PowerDimension", "newton metre second", "x", (double)1));
            lookup.put("_C75", PhysicalUOM.intern("C75", "PowerDimension", "picowatt", "(* x 1e-12)", (1E-12)));
            lookup.put("_D31", PhysicalUOM.intern("D31", "PowerDimension", "terawatt", "(* x 1000000000000)", (1E12)));
            lookup.put("_D46", PhysicalUOM.intern("D46", "PowerDimension", "volt - ampere", "x", (double)1));
            // The watt, with multiplier 1, is the power unit the PowerDimension multipliers scale
            // to.
            lookup.put("_WTT", PhysicalUOM.intern("WTT", "PowerDimension", "watt", "x", (double)1));
            lookup.put("_C31", PhysicalUOM.intern("C31", "PowerDimension", "Milliwatt", "(/ x 1000)", (0.001)));
            lookup.put("_D80", PhysicalUOM.intern("D80", "PowerDimension", "Microwatt", "(/ x 1000000)", (1e-6)));
            // 746.2686567164179 in the form text is stored as 746.2687, so 2 horsepower
            // canonicalise to 1492.5374 watts.
            lookup.put("_HJ", PhysicalUOM.intern("HJ", "PowerDimension", "Horsepower", "(* x 746.2686567164179)", (746.2687)));
            // BAR and BR both use the name "bar". BR is put next and replaces BAR in the name
            // index, so find("bar") returns BR, and each still resolves by its own id.
            lookup.put("_BAR", PhysicalUOM.intern("BAR", "PressureDimension", "bar", "(* x 100000)", (100000.0)));
            lookup.put("_BR", PhysicalUOM.intern("BR", "PressureDimension", "bar", "(* x 100000)", (100000.0)));
            lookup.put("_II", PhysicalUOM.intern("II", "PressureDimension", "column inch", "", null));
            lookup.put("_HN", PhysicalUOM.intern("HN", "PressureDimension", "conventional millimetre of mercury", "(* x 133.322)", (133.322)));
            lookup.put("_HP", PhysicalUOM.intern("HP", "PressureDimension", "conventional millimetre of water", "", null));
            lookup.put("_D9", PhysicalUOM.intern("D9", "PressureDimension", "dyne per square centimeter", "(/ x 10)", (0.1)));
            lookup.put("_A89", PhysicalUOM.intern("A89", "PressureDimension", "gigapascal", "(* x 1000000000)", (1E9)));
            lookup.put("_HBA", PhysicalUOM.intern("HBA", "PressureDimension", "hectobar", "(* x 10000000)", (1E7)));
            // For hectopascals, 1013.25 canonicalises to 101325 pascals.
            lookup.put("_A97", PhysicalUOM.intern("A97", "PressureDimension", "hectopascal", "(* x 100)", (100.0)));
            lookup.put("_KBA", PhysicalUOM.intern("KBA", "PressureDimension", "kilobar", "(* x 100000000)", (1E8)));
            lookup.put("_B40", PhysicalUOM.intern("B40", "PressureDimension", "kilogram-force per square metre", "(* x 9.80665)", (9.80665)));
            lookup.put("_KPA", PhysicalUOM.intern("KPA", "PressureDimension", "kilopascal", "(* x 1000)", (1000.0)));
            lookup.put("_MPA", PhysicalUOM.intern("MPA", "PressureDimension", "megapascal", "(* x 1000000)", (1E6)));
            lookup.put("_C55", PhysicalUOM.intern("C55", "PressureDimension", "newton per square metre", "x", (double)1));
            lookup.put("_C56", PhysicalUOM.intern("C56", "PressureDimension", "newton per square millimetre", "(* x 1000000)", (1E6)));
            lookup.put("_37", PhysicalUOM.intern("37", "PressureDimension", "ounce per square foot", "(* x 0.09301025)", (0.09301025)));
            lookup.put("_ON", PhysicalUOM.intern("ON", "PressureDimension", "ounce per square yard", "(* x 0.098370922)", (0.098370925)));
            // The pascal, with multiplier 1, is the pressure unit the PressureDimension
            // multipliers scale to.
            lookup.put("_PAL", PhysicalUOM.intern("PAL", "PressureDimension", "pascal", "x", (double)1));
            lookup.put("_FP", PhysicalUOM.intern("FP", "PressureDimension", "pound per square foot", "(* x 1.488164)", (1.488164)));
            lookup.put("_PS", PhysicalUOM.intern("PS", "PressureDimension", "pound-force per square inch", "", null));
            lookup.put("_80", PhysicalUOM.intern("80", "PressureDimension", "pounds per square inch absolute", "", null));
            // Two standard atmospheres canonicalise to 202650 pascals.
            lookup.put("_ATM", PhysicalUOM.intern("ATM", "PressureDimension", "standard atmosphere", "(* x 101325)", (101325.0)));
            lookup.put("_KS", PhysicalUOM.intern("KS", "PressureDimension", "thousand pound per square inch", "", null));
            lookup.put("_74", PhysicalUOM.intern("74", "PressureDimension", "Milli Pascals", "(/ x 1000)", (0.001)));
            lookup.put("_AT", PhysicalUOM.intern("AT", "PressureDimension", "Atmosphere", "", null));
            lookup.put("_B85", PhysicalUOM.intern("B85", "PressureDimension", "Microbar", "", null));
            lookup.put("_B96", PhysicalUOM.intern("B96", "PressureDimension", "Micropascal", "(/ x 1000000)", (1e-6)));
            // Millibar uses the same 100 as A97, so 1013.25 millibar also gives 101325 pascals.
            lookup.put("_MBR", PhysicalUOM.intern("MBR", "PressureDimension", "Millibar", "(* x 100)", (100.0)));
            lookup.put("_BQL", PhysicalUOM.intern("BQL", "RadioactivityDimension", "becquerel", "(* x 2.7e-11)", (2.7e-11)));
            lookup.put("_CUR", PhysicalUOM.intern("CUR", "RadioactivityDimension", "curie", "x", (double)1));
            lookup.put("_GBQ", PhysicalUOM.intern("GBQ", "RadioactivityDimension", "gigabecquerel", "(* x 2.7e-2)", (0.027)));
            lookup.put("_2Q", PhysicalUOM.intern("2Q", "RadioactivityDimension", "kilobecquerel", "(* x 2.7e8)", (2.7E8)));
            lookup.put("_2R", PhysicalUOM.intern("2R", "RadioactivityDimension", "kilocurie", "(* x 1000)", (1000.0)));
            lookup.put("_4N", PhysicalUOM.intern("4N", "RadioactivityDimension", "megabecquerel", "(* x 2.7e-5)", (2.7e-05)));
            lookup.put("_M5", PhysicalUOM.intern("M5", "RadioactivityDimension", "Microcurie", "(/ x 1000000)", (1e-6)));
            lookup.put("_MCU", PhysicalUOM.intern("MCU", "RadioactivityDimension", "Millicurie", "(/ x 1000)", (0.001)));
            lookup.put("_A86", PhysicalUOM.intern("A86", "RateDimension", "gigahertz", "(* x 1e9)", (1E9)));
            // The hertz, with multiplier 1, is the rate unit that kilo, mega, giga and tera hertz
            // scale to.
            lookup.put("_HTZ", PhysicalUOM.intern("HTZ", "RateDimension", "hertz", "x", (double)1));
            lookup.put("_KHZ", PhysicalUOM.intern("KHZ", "RateDimension", "kilohertz", "(* x 1000)", (1000.0)));
            lookup.put("_MHZ", PhysicalUOM.intern("MHZ", "RateDimension", "megahertz", "(* x 1000000)", (1E6)));
            lookup.put("_D29", PhysicalUOM.intern("D29", "RateDimension", "terahertz", "(* x 1e12)", (1E12)));
            lookup.put("_A87", PhysicalUOM.intern("A87", "ResistanceDimension", "gigaohm", "(* x 1e9)", (1E9)));
            lookup.put("_B49", PhysicalUOM.intern("B49", "ResistanceDimension", "kiloohm", "(* x 1000)", (1000.0)));
            lookup.put("_B75", PhysicalUOM.intern("B75", "ResistanceDimension", "megaohm", "(* x 1000000)", (1E6)));
            // The ohm, with multiplier 1, is the resistance unit that the prefixed ohms scale to.
            lookup.put("_OHM", PhysicalUOM.intern("OHM", "ResistanceDimension", "ohm", "x", (double)1));
            lookup.put("_B94", PhysicalUOM.intern("B94", "ResistanceDimension", "Microohm", "(/ x 1000000)", (1e-6)));
            lookup.put("_D27", PhysicalUOM.intern("D27", "SolidAngleDimension", "steradian", "x", (double)1));
            // An offset cannot be folded into one multiplier, so the factor is null. (+ x 273.15)
            // gives 573.15 at x = 300 and 873.15 at x = 600, which is not twice as much.
            lookup.put("_CEL", PhysicalUOM.intern("CEL", "TemperatureDimension", "degree Celsius", "(+ x 273.15)", null));
            // The form text reads 212 as 273.15 + 5/9 × 180 = 373.15, but the multiplier is null,
            // so canonicalise(212) still returns null.
            lookup.put("_FAH", PhysicalUOM.intern("FAH", "TemperatureDimension", "degree Fahrenheit", "(+ 273.15 (*  5/9 (- x 32)))", null));
            lookup.put("_A48", PhysicalUOM.intern("A48", "TemperatureDimension", "degree Rankin", "(* x 0.555555556)", (0.5555556)));
            // The kelvin, with multiplier 1, is the only TemperatureDimension entry with
            // multiplier 1. It converts by identity, unlike CEL, FAH and CE.
            lookup.put("_KEL", PhysicalUOM.intern("KEL", "TemperatureDimension", "kelvin", "x", (double)1));
            // This entry has the same form as CEL and also a null multiplier. The name
            // "Centigrade" is a separate name-index key from "degree celsius".
            lookup.put("_CE", PhysicalUOM.intern("CE", "TemperatureDimension", "Centigrade", "(+ x 273.15)", null));
            lookup.put("_AH", PhysicalUOM.intern("AH", "TimeDimension", "additional minute", "(* x 60)", (60.0)));
            // A decade is stored as 3.155693E8 seconds, so 2 decades canonicalise to 6.311386E8.
            lookup.put("_DEC", PhysicalUOM.intern("DEC", "TimeDimension", "decade", "(* x 3.155693e8)", (3.155693E8)));
            lookup.put("_HT", PhysicalUOM.intern("HT", "TimeDimension", "half hour", "(* x 1800)", (1800.0)));
            lookup.put("_SAN", PhysicalUOM.intern("SAN", "TimeDimension", "half year (6 months)", "(* x 15768000)", (1.5768E7)));
            lookup.put("_B52", PhysicalUOM.intern("B52", "TimeDimension", "kilosecond", "(* x 1000)", (1000.0)));
            lookup.put("_C47", PhysicalUOM.intern("C47", "TimeDimension", "nanosecond", "(* x 1e-9)", (1E-9)));
            lookup.put("_QAN", PhysicalUOM.intern("QAN", "TimeDimension", "quarter (of a year) ", "(* x 7884000)", (7.884E6)));
            lookup.put("_QH", PhysicalUOM.intern("QH", "TimeDimension", "quarter hour", "(* x 900)", (900.0)));
            // This entry takes the name-index slot for "second" from D62, and both have multiplier
            // 1.
            lookup.put("_SEC", PhysicalUOM.intern("SEC", "TimeDimension", "second", "x", (double)1));
            // The form has three factors: 3600 × 24 × 10 = 864000 seconds.
            lookup.put("_DAD", PhysicalUOM.intern("DAD", "TimeDimension", "ten day", "(* x 3600 24 10)", (864000.0)));
            lookup.put("_UE", PhysicalUOM.intern("UE", "TimeDimension", "tenth hour", "(* x 360)", (360.0)));
            lookup.put("_UD", PhysicalUOM.intern("UD", "TimeDimension", "tenth minute", "(* x 6)", (6.0)));
            // With a null multiplier, canonicalise returns null here, and the form text is not
            // used.
            lookup.put("_W4", PhysicalUOM.intern("W4", "TimeDimension", "two week", "(* 604800 x)", null));
            lookup.put("_WEE", PhysicalUOM.intern("WEE", "TimeDimension", "week", "(* x 604800)", (604800.0)));
            // A year is stored as 31536000 seconds, so 0.5 canonicalises to 1.5768E7, the SAN
            // value.
            lookup.put("_ANN", PhysicalUOM.intern("ANN", "TimeDimension", "year", "(* x 31536000)", (3.1536E7)));
            lookup.put("_B98", PhysicalUOM.intern("B98", "TimeDimension", "Microsecond", "(/ x 1000000)", (1e-6)));
            lookup.put("_C26", PhysicalUOM.intern("C26", "TimeDimension", "Millisecond", "(/ x 1000)", (0.001)));
            // A month is stored as 2.6297277E6 seconds, so 12 months canonicalise to about
            // 3.15567324E7.
            lookup.put("_MON", PhysicalUOM.intern("MON", "TimeDimension", "Months", "(* x 2629727.7)", (2.6297277E6)));
            lookup.put("_RH", PhysicalUOM.intern("RH", "TimeDimension", "Running Or Operating Hours", "(* x 3600)", (3600.0)));
            lookup.put("_2M", PhysicalUOM.intern("2M", "VelocityDimension", "centimetre per second", "(/ x 100)", (0.01)));
            lookup.put("_FR", PhysicalUOM.intern("FR", "VelocityDimension", "foot per minute", "(* x (/ 0.3048 60))", null));
            lookup.put("_FS", PhysicalUOM.intern("FS", "VelocityDimension", "foot per second", "(* x 0.3048)", (0.3048)));
            lookup.put("_IL", PhysicalUOM.intern("IL", "VelocityDimension", "inch per minute", "(* x (/ 0.3048 720))", null));
            lookup.put("_IU", PhysicalUOM.intern("IU", "VelocityDimension", "inch per second (linear speed)", "(* x (/ 0.3048 3600))", null));
            // With a null multiplier, canonicalise returns null for kilometres per hour, and the
            // division in the form is not applied.
            lookup.put("_KMH", PhysicalUOM.intern("KMH", "VelocityDimension", "kilometre per hour", "(* x (/ 1000 3600))", null));
            // For knots, 10 canonicalise to about 5.144444 metres per second.
            lookup.put("_KNT", PhysicalUOM.intern("KNT", "VelocityDimension", "knot ", "(* x 0.514444444444444)", (0.5144444)));
            lookup.put("_2X", PhysicalUOM.intern("2X", "VelocityDimension", "metre per minute", "(/ x 60)", (0.016666668)));
            // Metre per second, with multiplier 1, is the speed unit the VelocityDimension
            // multipliers scale to.
            lookup.put("_MTS", PhysicalUOM.intern("MTS", "VelocityDimension", "metre per second", "x", (double)1));
            lookup.put("_35", PhysicalUOM.intern("35", "VelocityDimension", "Milliliters Per Square Centimeter Second", "", null));
            lookup.put("_4I", PhysicalUOM.intern("4I", "VelocityDimension", "Meters Per Second", "x", (double)1));
            lookup.put("_C16", PhysicalUOM.intern("C16", "VelocityDimension", "Millimetre Per Second", "(/ x 1000)", (0.001)));
            lookup.put("_HM", PhysicalUOM.intern("HM", "VelocityDimension", "Miles Per Hour", "", null));
            lookup.put("_BLL", PhysicalUOM.intern("BLL", "VolumeDimension", "barrel (US) (petroleum etc.)", "(* x 0.1589873)", (0.1589873)));
            lookup.put("_B4", PhysicalUOM.intern("B4", "VolumeDimension", "barrel, imperial", "(* x 0.119828)", (0.119828)));
            lookup.put("_BFT", PhysicalUOM.intern("BFT", "VolumeDimension", "board foot", "(* x 0.002359737)", (0.002359737)));
            lookup.put("_BUA", PhysicalUOM.intern("BUA", "VolumeDimension", "bushel  (US)", "(* x 0.03523907)", (0.03523907)));
            lookup.put("_BUI", PhysicalUOM.intern("BUI", "VolumeDimension", "bushel (UK)", "(* x 0.03636879)", (0.03636879)));
            lookup.put("_CO", PhysicalUOM.intern("CO", "VolumeDimension", "carboy", "", null));
            lookup.put("_CLT", PhysicalUOM.intern("CLT", "VolumeDimension", "centilitre", "(* x 1e-5)", (1e-5)));
            lookup.put("_CMQ", PhysicalUOM.intern("CMQ", "VolumeDimension", "cubic centimetre", "(/ x 1000000)", (1e-6)));
            lookup.put("_DMQ", PhysicalUOM.intern("DMQ", "VolumeDimension", "cubic decimetre", "(/ x 1000)", (0.001)));
            lookup.put("_FTQ", PhysicalUOM.intern("FTQ", "VolumeDimension", "cubic foot", "(* x 0.02831685)", (0.02831685)));
            lookup.put("_INQ", PhysicalUOM.intern("INQ", "VolumeDimension", "cubic inch", "(* x 1.638706e-5)", (1.638706e-5)));
            // The cubic metre, with multiplier 1, is the volume unit the VolumeDimension
            // multipliers scale to.
            lookup.put("_MTQ", PhysicalUOM.intern("MTQ", "VolumeDimension", "cubic metre", "x", (double)1));
            lookup.put("_D90", PhysicalUOM.intern("D90", "VolumeDimension", "cubic metre (net)", "x", (double)1));
            lookup.put("_MMQ", PhysicalUOM.intern("MMQ", "VolumeDimension", "cubic millimetre", "(* x 1e-9)", (1E-9)));
            lookup.put("_YDQ", PhysicalUOM.intern("YDQ", "VolumeDimension", "cubic yard", "(* x 0.7645549)", (0.7645549)));
            lookup.put("_A44", PhysicalUOM.intern("A44", "VolumeDimension", "decalitre", "(/ x 100)", (0.01)));
            lookup.put("_DLT", PhysicalUOM.intern("DLT", "VolumeDimension", "decilitre", "(/ x 10000)", (1E-4)));
            lookup.put("_BLD", PhysicalUOM.intern("BLD", "VolumeDimension", "dry barrel (US)", "", null));
            lookup.put("_GLD", PhysicalUOM.intern("GLD", "VolumeDimension", "dry gallon (US)", "(* x 0.004404884)", (0.004404884)));
            lookup.put("_PTD", PhysicalUOM.intern("PTD", "VolumeDimension", "dry pint (US)", "(* x 0.0005506104)", (0.0005506104)));
            lookup.put("_QTD", PhysicalUOM.intern("QTD", "VolumeDimension", "dry quart (US)", "(* x 0.001101221)", (0.001101221)));
            lookup.put("_OZI", PhysicalUOM.intern("OZI", "VolumeDimension", "fluid ounce (UK)", "(* x 2.841306e-5)", (2.841306e-5)));
            lookup.put("_OZA", PhysicalUOM.intern("OZA", "VolumeDimension", "fluid ounce (US)", "(* x 2.957303e-5)", (2.957303e-5)));
            lookup.put("_A76", PhysicalUOM.intern("A76", "VolumeDimension", "gal", "(* x 0.003785412)", (0.003785412)));
            lookup.put("_GLI", PhysicalUOM.intern("GLI", "VolumeDimension", "gallon (UK)", "(* x 0.004546092)", (0.004546092)));
            // For US gallons, 100 canonicalise to about 0.3785412 cubic metres.
            lookup.put("_GLL", PhysicalUOM.intern("GLL", "VolumeDimension", "gallon (US)", "(* x 0.003785412)", (0.003785412)));
            lookup.put("_GII", PhysicalUOM.intern("GII", "VolumeDimension", "gill (UK)", "(* x 0.0001420653)", (0.0001420653)));
            lookup.put("_GIA", PhysicalUOM.intern("GIA", "VolumeDimension", "gill (US)", "(* x 0.0001182941)", (0.0001182941)));
            lookup.put("_GD", PhysicalUOM.intern("GD", "VolumeDimension", "gross barrel", "", null));
            lookup.put("_GN", PhysicalUOM.intern("GN", "VolumeDimension", "gross gallon", "", null));
            lookup.put("_GH", PhysicalUOM.intern("GH", "VolumeDimension", "half gallon (US)", "(* x 0.5 0.003785412)", (0.001892706)));
            lookup.put("_H2", PhysicalUOM.intern("H2", "VolumeDimension", "half litre", "(/ x 2000)", (5e-4)));
            lookup.put("_PV", PhysicalUOM.intern("PV", "VolumeDimension", "half pint (US)", "(* x 0.000236588)", (0.000236588)));
            lookup.put("_HLT", PhysicalUOM.intern("HLT", "VolumeDimension", "hectolitre", "(/ x 10)", (0.1)));
            lookup.put("_Z4", PhysicalUOM.intern("Z4", "VolumeDimension", "hogshead", "(* x 0.3179746)", (0.3179746)));
            lookup.put("_BP", PhysicalUOM.intern("BP", "VolumeDimension", "hundred board feet", "(* x 0.2359737)", (0.2359737)));
            lookup.put("_HH", PhysicalUOM.intern("HH", "VolumeDimension", "hundred cubic feet", "(* x 2.831685)", (2.831685)));
            lookup.put("_FF", PhysicalUOM.intern("FF", "VolumeDimension", "hundred cubic metre", "(* x 100)", (100.0)));
            lookup.put("_16", PhysicalUOM.intern("16", "VolumeDimension", "hundred fifteen kg drum", "", null));
            lookup.put("_17", PhysicalUOM.intern("17", "VolumeDimension", "hundred lb drum", "", null));
            lookup.put("_KG", PhysicalUOM.intern("KG", "VolumeDimension", "keg", "(* x 0.058674)", (0.058674)));
            lookup.put("_K6", PhysicalUOM.intern("K6", "VolumeDimension", "kilolitre", "x", (double)1));
            lookup.put("_PTL", PhysicalUOM.intern("PTL", "VolumeDimension", "liquid pint (US)", "(* x 0.0004731765)", (0.00047317648)));
            lookup.put("_QTL", PhysicalUOM.intern("QTL", "VolumeDimension", "liquid quart (US)", "(* x 0.0009463529)", (0.00094635284)));
            // For litres, 1500 canonicalise to 1.5 cubic metres.
            lookup.put("_LTR", PhysicalUOM.intern("LTR", "VolumeDimension", "litre", "(/ x 1000)", (0.001)));
            lookup.put("_MAL", PhysicalUOM.intern("MAL", "VolumeDimension", "mega litre", "(* x 1000)", (1000.0)));
            lookup.put("_ND", PhysicalUOM.intern("ND", "VolumeDimension", "net barrel", "", null));
            lookup.put("_NG", PhysicalUOM.intern("NG", "VolumeDimension", "net gallon (us)", "(* x 0.003785412)", (0.003785412)));
            lookup.put("_NI", PhysicalUOM.intern("NI", "VolumeDimension", "net imperial gallon", "(* x 0.004546092)", (0.004546092)));
            lookup.put("_NE", PhysicalUOM.intern("NE", "VolumeDimension", "net litre", "(/ x 1000)", (0.001)));
            lookup.put("_PZ", PhysicalUOM.intern("PZ", "VolumeDimension", "peck dry (UK)", "(* x 0.00880976754172)", (0.008809768)));
            lookup.put("_PY", PhysicalUOM.intern("PY", "VolumeDimension", "peck dry (US)", "(* x 0.00880976754172)", (0.008809768)));
            lookup.put("_PTI", PhysicalUOM.intern("PTI", "VolumeDimension", "pint  (UK)", "(* x 0.0005914706)", (0.0005914706)));
            lookup.put("_PT", PhysicalUOM.intern("PT", "VolumeDimension", "pint (US)", "(* x 0.0004731765)", (0.00047317648)));
            lookup.put("_QTI", PhysicalUOM.intern("QTI", "VolumeDimension", "quart (UK)", "(* x 0.0011829412)", (0.0011829413)));
            lookup.put("_QT", PhysicalUOM.intern("QT", "VolumeDimension", "quart (US)", "(* x 0.0009463530)", (0.00094635296)));
            lookup.put("_5I", PhysicalUOM.intern("5I", "VolumeDimension", "standard cubic foot", "(* x 0.02831685)", (0.02831685)));
            lookup.put("_TA", PhysicalUOM.intern("TA", "VolumeDimension", "tenth cubic foot", "(* x 0.002831685)", (0.002831685)));
            lookup.put("_FC", PhysicalUOM.intern("FC", "VolumeDimension", "thousand cubic feet", "(* x 28.31685)", (28.31685)));
            // For thousand cubic metres, 0.4 canonicalises to 400.
            lookup.put("_R9", PhysicalUOM.intern("R9", "VolumeDimension", "thousand cubic metre", "(* x 1000)", (1000.0)));
            lookup.put("_T6", PhysicalUOM.intern("T6", "VolumeDimension", "thousand gallon (US)", "(* x 3.785412)", (3.785412)));
            lookup.put("_D40", PhysicalUOM.intern("D40", "VolumeDimension", "thousand litre", "x", (double)1));
            lookup.put("_WG", PhysicalUOM.intern("WG", "VolumeDimension", "wine gallon", "", null));
            lookup.put("_4G", PhysicalUOM.intern("4G", "VolumeDimension", "Microliter", "(* x 1e-6)", (1e-6)));
            // 0.02831685e6 is written out as 28316.85 cubic metres per million cubic feet.
            lookup.put("_FM", PhysicalUOM.intern("FM", "VolumeDimension", "Million Cubic Feet", "(* x 0.02831685e6)", (28316.85)));
            lookup.put("_FO", PhysicalUOM.intern("FO", "VolumeDimension", "Fluid Ounce", "(* x 2.957303e-5)", (2.957303e-5)));
            lookup.put("_FZ", PhysicalUOM.intern("FZ", "VolumeDimension", "Fluid Ounce-Imperial", "(* x 2.841306e-5)", (2.841306e-5)));
            lookup.put("_GI", PhysicalUOM.intern("GI", "VolumeDimension", "Imperial Gallons", "(* x 0.004546092)", (0.004546092)));
            lookup.put("_HMQ", PhysicalUOM.intern("HMQ", "VolumeDimension", "Million Cubic Metre", "(* x 1000000)", (1E6)));
            lookup.put("_MLT", PhysicalUOM.intern("MLT", "VolumeDimension", "Milliliter", "(/ x 1000000)", (1e-6)));
            lookup.put("_G2", PhysicalUOM.intern("G2", "VolumeRateDimension", "US gallon per minute", "(/ (* x 0.003785412) 60)", null));
            lookup.put("_5A", PhysicalUOM.intern("5A", "VolumeRateDimension", "barrel per minute ", "(/ (* x 0.119828) 60)", null));
            lookup.put("_2J", PhysicalUOM.intern("2J", "VolumeRateDimension", "cubic centimetre per second", "(/ x 1000000)", (1e-6)));
            lookup.put("_2K", PhysicalUOM.intern("2K", "VolumeRateDimension", "cubic foot per hour", "(/ (* x 0.02831685) 3600)", null));
            lookup.put("_2L", PhysicalUOM.intern("2L", "VolumeRateDimension", "cubic foot per minute", "(/ (* x 0.02831685) 60)", null));
            // 60000 = 1000 litres per cubic metre × 60 seconds, so 6 litres per minute give about
            // 1.0E-4 cubic metres per second.
            lookup.put("_L2", PhysicalUOM.intern("L2", "VolumeRateDimension", "litre per minute", "(/ x 60000)", (1.6666667e-5)));
            lookup.put("_F1", PhysicalUOM.intern("F1", "VolumeRateDimension", "thousand cubic feet per day", "(/ (* x 28.31685) (* 24 3600))", null));
            // Cubic metre per second, with multiplier 1, is the flow unit the VolumeRateDimension
            // multipliers scale to.
            lookup.put("_MQS", PhysicalUOM.intern("MQS", "VolumeRateDimension", "cubic metre per second", "x", (double)1));
            // Dividing by 86.4 turns thousand cubic metres per day into cubic metres per second,
            // so 86.4 of them canonicalise to about 1.0.
            lookup.put("_TQD", PhysicalUOM.intern("TQD", "VolumeRateDimension", "thousand cubic metre per day", "(/ x 86.400)", (0.011574074)));
            lookup.put("_GB", PhysicalUOM.intern("GB", "VolumeRateDimension", "gallon (US) per day", "(/ (* x 0.003785412) (* 3600 24))", null));
            lookup.put("_G3", PhysicalUOM.intern("G3", "VolumeRateDimension", "Imperial gallon per minute", "(/ (* x 0.004546092) 60)", null));
            // 86400000 = 1000 × 86400, so 86400000 litres per day canonicalise to about 1 cubic
            // metre per second.
            lookup.put("_LD", PhysicalUOM.intern("LD", "VolumeRateDimension", "litre per day", "(/ x 86400000)", (1.1574074E-8)));
            lookup.put("_4X", PhysicalUOM.intern("4X", "VolumeRateDimension", "kilolitre per hour", "(/ x 3600)", (0.00027777776)));
            // For cubic metres per hour, 3600 canonicalise to about 0.99999994 cubic metres per
            // second, because the multiplier is 1/3600 rounded.
            lookup.put("_MQH", PhysicalUOM.intern("MQH", "VolumeRateDimension", "cubic metre per hour", "(/ x 3600)", (0.00027777776)));
            lookup.put("_B1", PhysicalUOM.intern("B1", "VolumeRateDimension", "barrel (US) per day", "(/ (* x 0.119828) (* 24 3600))", null));
            lookup.put("_40", PhysicalUOM.intern("40", "VolumeRateDimension", "Milliliter Per Second", "(/ x 1000000)", (1e-6)));
            lookup.put("_41", PhysicalUOM.intern("41", "VolumeRateDimension", "Milliliter Per Minute", "(* x 6e-5)", (6e-5)));
            // From here on the dimension text is empty. These units get whatever Dimension.intern
            // returns for "" and have neither a form nor a multiplier, so both conversion methods
            // return null for them.
            lookup.put("_A1", PhysicalUOM.intern("A1", "", "15&#176; C calorie", "", null));
            lookup.put("_AL", PhysicalUOM.intern("AL", "", "access line", "", null));
            lookup.put("_ASM", PhysicalUOM.intern("ASM", "", "alcoholic strength by mass", "", null));
            lookup.put("_ASU", PhysicalUOM.intern("ASU", "", "alcoholic strength by volume", "", null));
            lookup.put("_AP", PhysicalUOM.intern("AP", "", "aluminium pound only", "", null));
            lookup.put("_73", PhysicalUOM.intern("73", "", "ampere tum per centimetre", "", null));
            lookup.put("_AM", PhysicalUOM.intern("AM", "", "ampoule", "", null));
            lookup.put("_AQ", PhysicalUOM.intern("AQ", "", "anti-hemophilic factor (AHF) unit", "", null));
            lookup.put("_AY", PhysicalUOM.intern("AY", "", "assembly", "", null));
            lookup.put("_AS", PhysicalUOM.intern("AS", "", "assortment", "", null));
            lookup.put("_BL", PhysicalUOM.intern("BL", "", "bale", "", null));
            lookup.put("_AA", PhysicalUOM.intern("AA", "", "ball", "", null));
            lookup.put("_D92", PhysicalUOM.intern("D92", "", "band", "", null));
            lookup.put("_NB", PhysicalUOM.intern("NB", "", "barge", "", null));
            lookup.put("_BB", PhysicalUOM.intern("BB", "", "base box", "", null));
            lookup.put("_BW", PhysicalUOM.intern("BW", "", "base weight", "", null));
            lookup.put("_BK", PhysicalUOM.intern("BK", "", "basket", "", null));
            lookup.put("_5B", PhysicalUOM.intern("5B", "", "batch", "", null));
            lookup.put("_B9", PhysicalUOM.intern("B9", "", "batt", "", null));
            lookup.put("_B3", PhysicalUOM.intern("B3", "", "batting pound", "", null));
            lookup.put("_D79", PhysicalUOM.intern("D79", "", "beam", "", null));
            lookup.put("_E2", PhysicalUOM.intern("E2", "", "belt", "", null));
            lookup.put("_B5", PhysicalUOM.intern("B5", "", "billet", "", null));
            lookup.put("_2W", PhysicalUOM.intern("2W", "", "bin", "", null));
            lookup.put("_D64", PhysicalUOM.intern("D64", "", "block", "", null));
            lookup.put("_BD", PhysicalUOM.intern("BD", "", "board", "", null));
            lookup.put("_4A", PhysicalUOM.intern("4A", "", "bobbin", "", null));
            lookup.put("_BT", PhysicalUOM.intern("BT", "", "bolt", "", null));
            lookup.put("_D63", PhysicalUOM.intern("D63", "", "book", "", null));
            lookup.put("_BO", PhysicalUOM.intern("BO", "", "bottle", "", null));
            lookup.put("_BX", PhysicalUOM.intern("BX", "", "box", "", null));
            lookup.put("_A23", PhysicalUOM.intern("A23", "", "British thermal unit per hour square foot degree Rankin", "", null));
            lookup.put("_AZ", PhysicalUOM.intern("AZ", "", "British thermal unit per pound", "", null));
            lookup.put("_A21", PhysicalUOM.intern("A21", "", "British thermal unit per pound degree Rankin", "", null));
            lookup.put("_A22", PhysicalUOM.intern("A22", "", "British thermal unit per second foot degree Rankin", "", null));
            lookup.put("_A20", PhysicalUOM.intern("A20", "", "British thermal unit per second square foot degree Rankin", "", null));
            lookup.put("_BH", PhysicalUOM.intern("BH", "", "brush", "", null));
            lookup.put("_BJ", PhysicalUOM.intern("BJ", "", "bucket", "", null));
            lookup.put("_VQ", PhysicalUOM.intern("VQ", "", "bulk", "", null));
            lookup.put("_48", PhysicalUOM.intern("48", "", "bulk car load", "", null));
            lookup.put("_AB", PhysicalUOM.intern("AB", "", "bulk pack", "", null));
            lookup.put("_B6", PhysicalUOM.intern("B6", "", "bun", "", null));
            lookup.put("_BE", PhysicalUOM.intern("BE", "", "bundle", "", null));
            lookup.put("_B2", PhysicalUOM.intern("B2", "", "bunk", "", null));
            lookup.put("_1D", PhysicalUOM.intern("1D", "", "caboose count", "", null));
            lookup.put("_1H", PhysicalUOM.intern("1H", "", "caboose mile", "", null));
            lookup.put("_KA", PhysicalUOM.intern("KA", "", "cake", "", null));
            lookup.put("_C0", PhysicalUOM.intern("C0", "", "call", "", null));
            lookup.put("_CA", PhysicalUOM.intern("CA", "", "CAN", "", null));
            lookup.put("_4B", PhysicalUOM.intern("4B", "", "cap", "", null));
            lookup.put("_AV", PhysicalUOM.intern("AV", "", "capsule", "", null));
            lookup.put("_NC", PhysicalUOM.intern("NC", "", "car", "", null));
            lookup.put("_1B", PhysicalUOM.intern("1B", "", "car count", "", null));
            lookup.put("_1A", PhysicalUOM.intern("1A", "", "car mile", "", null));
            lookup.put("_CG", PhysicalUOM.intern("CG", "", "card", "", null));
            lookup.put("_C4", PhysicalUOM.intern("C4", "", "carload", "", null));
            lookup.put("_CCT", PhysicalUOM.intern("CCT", "", "carrying capacity in metric ton", "", null));
            lookup.put("_C2", PhysicalUOM.intern("C2", "", "carset", "", null));
            lookup.put("_CT", PhysicalUOM.intern("CT", "", "carton", "", null));
            lookup.put("_CQ", PhysicalUOM.intern("CQ", "", "cartridge", "", null));
            lookup.put("_CS", PhysicalUOM.intern("CS", "", "case", "", null));
            lookup.put("_Z3", PhysicalUOM.intern("Z3", "", "cask", "", null));
            lookup.put("_D66", PhysicalUOM.intern("D66", "", "cassette", "", null));
            lookup.put("_31", PhysicalUOM.intern("31", "", "catch weight", "", null));
            lookup.put("_C6", PhysicalUOM.intern("C6", "", "cell", "", null));
            lookup.put("_C7", PhysicalUOM.intern("C7", "", "centipoise", "", null));
            lookup.put("_4C", PhysicalUOM.intern("4C", "", "centistokes", "", null));
            lookup.put("_Z2", PhysicalUOM.intern("Z2", "", "chest", "", null));
            lookup.put("_A25", PhysicalUOM.intern("A25", "", "cheval vapeur", "", null));
            lookup.put("_CL", PhysicalUOM.intern("CL", "", "coil", "", null));
            lookup.put("_C9", PhysicalUOM.intern("C9", "", "coil group", "", null));
            lookup.put("_CZ", PhysicalUOM.intern("CZ", "", "combo", "", null));
            lookup.put("_C1", PhysicalUOM.intern("C1", "", "composite product pound (total weight)", "", null));
            lookup.put("_CJ", PhysicalUOM.intern("CJ", "", "cone", "", null));
            lookup.put("_Z6", PhysicalUOM.intern("Z6", "", "conference point", "", null));
            lookup.put("_CK", PhysicalUOM.intern("CK", "", "connector", "", null));
            lookup.put("_CH", PhysicalUOM.intern("CH", "", "container", "", null));
            lookup.put("_AJ", PhysicalUOM.intern("AJ", "", "COP", "", null));
            lookup.put("_WCD", PhysicalUOM.intern("WCD", "", "cord", "", null));
            lookup.put("_C5", PhysicalUOM.intern("C5", "", "cost", "", null));
            lookup.put("_CV", PhysicalUOM.intern("CV", "", "cover", "", null));
            lookup.put("_CR", PhysicalUOM.intern("CR", "", "crate", "", null));
            lookup.put("_36", PhysicalUOM.intern("36", "", "cubic feet per minute per square foot", "", null));
            lookup.put("_CU", PhysicalUOM.intern("CU", "", "CUP", "", null));
            lookup.put("_94", PhysicalUOM.intern("94", "", "curl unit", "", null));
            lookup.put("_B7", PhysicalUOM.intern("B7", "", "cycle", "", null));
            lookup.put("_CY", PhysicalUOM.intern("CY", "", "cylinder", "", null));
            lookup.put("_DQ", PhysicalUOM.intern("DQ", "", "data record", "", null));
            lookup.put("_A43", PhysicalUOM.intern("A43", "", "deadweight tonnage", "", null));
            lookup.put("_DE", PhysicalUOM.intern("DE", "", "deal", "", null));
            lookup.put("_2N", PhysicalUOM.intern("2N", "", "decibel", "", null));
            lookup.put("_A47", PhysicalUOM.intern("A47", "", "decitex", "", null));
            lookup.put("_DY", PhysicalUOM.intern("DY", "", "directory book", "", null));
            lookup.put("_DC", PhysicalUOM.intern("DC", "", "disk (disc)", "", null));
            lookup.put("_DI", PhysicalUOM.intern("DI", "", "dispenser", "", null));
            lookup.put("_DPT", PhysicalUOM.intern("DPT", "", "displacement tonnage", "", null));
            lookup.put("_DS", PhysicalUOM.intern("DS", "", "display", "", null));
            lookup.put("_DPC", PhysicalUOM.intern("DPC", "", "dozen piece", "", null));
            lookup.put("_DRL", PhysicalUOM.intern("DRL", "", "dozen roll", "", null));
            lookup.put("_DRM", PhysicalUOM.intern("DRM", "", "drachm (UK)", "", null));
            lookup.put("_D8", PhysicalUOM.intern("D8", "", "draize score", "", null));
            lookup.put("_DR", PhysicalUOM.intern("DR", "", "drum", "", null));
            lookup.put("_A50", PhysicalUOM.intern("A50", "", "dyn second per cubic centimetre ", "", null));
            lookup.put("_A51", PhysicalUOM.intern("A51", "", "dyne second per centimetre", "", null));
            lookup.put("_A52", PhysicalUOM.intern("A52", "", "dyne second per centimetre to the fifth", "", null));
            lookup.put("_EB", PhysicalUOM.intern("EB", "", "electronic mail box", "", null));
            lookup.put("_1E", PhysicalUOM.intern("1E", "", "empty car", "", null));
            lookup.put("_EV", PhysicalUOM.intern("EV", "", "envelope", "", null));
            lookup.put("_EQ", PhysicalUOM.intern("EQ", "", "equivalent gallon", "", null));
            lookup.put("_63", PhysicalUOM.intern("63", "", "failure rate in time", "", null));
            lookup.put("_F9", PhysicalUOM.intern("F9", "", "fibre per cubic centimetre of air", "", null));
            lookup.put("_FB", PhysicalUOM.intern("FB", "", "field", "", null));
            lookup.put("_98", PhysicalUOM.intern("98", "", "fifteen kg drum", "", null));
            lookup.put("_47", PhysicalUOM.intern("47", "", "fifty lb bag", "", null));
            lookup.put("_46", PhysicalUOM.intern("46", "", "fifty lb bulk bag", "", null));
            lookup.put("_18", PhysicalUOM.intern("18", "", "fiftyfive gallon (US) drum", "", null));
            lookup.put("_44", PhysicalUOM.intern("44", "", "fivehundred kg bulk bag", "", null));
            lookup.put("_1I", PhysicalUOM.intern("1I", "", "fixed rate", "", null));
            lookup.put("_FL", PhysicalUOM.intern("FL", "", "flake ton", "", null));
            lookup.put("_21", PhysicalUOM.intern("21", "", "forty foot container", "", null));
            lookup.put("_A75", PhysicalUOM.intern("A75", "", "freight ton", "", null));
            lookup.put("_1G", PhysicalUOM.intern("1G", "", "fuel usage gallon (US)", "", null));
            lookup.put("_GZ", PhysicalUOM.intern("GZ", "", "gage system", "", null));
            lookup.put("_GW", PhysicalUOM.intern("GW", "", "gallon per thousand cubic feet", "", null));
            lookup.put("_5C", PhysicalUOM.intern("5C", "", "gallon(US) per thousand", "", null));
            lookup.put("_A77", PhysicalUOM.intern("A77", "", "Gaussian CGS unit of displacement", "", null));
            lookup.put("_A78", PhysicalUOM.intern("A78", "", "Gaussian CGS unit of electic current", "", null));
            lookup.put("_A79", PhysicalUOM.intern("A79", "", "Gaussian CGS unit of electric charge", "", null));
            lookup.put("_A80", PhysicalUOM.intern("A80", "", "Gaussian CGS unit of electric field strength", "", null));
            lookup.put("_A81", PhysicalUOM.intern("A81", "", "Gaussian CGS unit of electric polarization", "", null));
            lookup.put("_A82", PhysicalUOM.intern("A82", "", "Gaussian CGS unit of electric potential", "", null));
            lookup.put("_A83", PhysicalUOM.intern("A83", "", "Gaussian CGS unit of magnetization", "", null));
            lookup.put("_A91", PhysicalUOM.intern("A91", "", "gon", "", null));
            lookup.put("_GFI", PhysicalUOM.intern("GFI", "", "gram of fissile isotope", "", null));
            lookup.put("_GGR", PhysicalUOM.intern("GGR", "", "great gross", "", null));
            lookup.put("_GRO", PhysicalUOM.intern("GRO", "", "gross", "", null));
            lookup.put("_GRT", PhysicalUOM.intern("GRT", "", "gross register ton", "", null));
            lookup.put("_GY", PhysicalUOM.intern("GY", "", "gross yard", "", null));
            lookup.put("_10", PhysicalUOM.intern("10", "", "group", "", null));
            lookup.put("_H1", PhysicalUOM.intern("H1", "", "half page - electronic", "", null));
            lookup.put("_HA", PhysicalUOM.intern("HA", "", "hank", "", null));
            lookup.put("_08", PhysicalUOM.intern("08", "", "heat lot", "", null));
            lookup.put("_HPA", PhysicalUOM.intern("HPA", "", "hectolitre of pure alcohol", "", null));
            lookup.put("_30", PhysicalUOM.intern("30", "", "horse power day per air dry metric ton", "", null));
            lookup.put("_HBX", PhysicalUOM.intern("HBX", "", "hundred boxe", "", null));
            lookup.put("_HIU", PhysicalUOM.intern("HIU", "", "hundred international unit", "", null));
            lookup.put("_CLF", PhysicalUOM.intern("CLF", "", "hundred leave", "", null));
            lookup.put("_HI", PhysicalUOM.intern("HI", "", "hundred sheet", "", null));
            lookup.put("_IM", PhysicalUOM.intern("IM", "", "impression", "", null));
            lookup.put("_IF", PhysicalUOM.intern("IF", "", "inches of water", "", null));
            lookup.put("_IP", PhysicalUOM.intern("IP", "", "insurance policy", "", null));
            lookup.put("_D70", PhysicalUOM.intern("D70", "", "International Table (IT) calorie", "", null));
            lookup.put("_D75", PhysicalUOM.intern("D75", "", "International Table (IT) calorie per gram", "", null));
            lookup.put("_D76", PhysicalUOM.intern("D76", "", "International Table (IT) calorie per gram kelvin", "", null));
            lookup.put("_D71", PhysicalUOM.intern("D71", "", "International Table (IT) calorie per second centimetre kelvin", "", null));
            lookup.put("_D72", PhysicalUOM.intern("D72", "", "International Table (IT) calorie per second square centimetre kelvin", "", null));
            lookup.put("_JR", PhysicalUOM.intern("JR", "", "jar", "", null));
            lookup.put("_JO", PhysicalUOM.intern("JO", "", "joint", "", null));
            lookup.put("_JG", PhysicalUOM.intern("JG", "", "jug", "", null));
            lookup.put("_JB", PhysicalUOM.intern("JB", "", "jumbo", "", null));
            lookup.put("_KD", PhysicalUOM.intern("KD", "", "kilogram decimal", "", null));
            lookup.put("_KNS", PhysicalUOM.intern("KNS", "", "kilogram named substance", "", null));
            lookup.put("_KNI", PhysicalUOM.intern("KNI", "", "kilogram of nitrogen", "", null));
            lookup.put("_KPP", PhysicalUOM.intern("KPP", "", "kilogram of phosphorus pentoxide (phosphoric anhydride)", "", null));
            lookup.put("_KPH", PhysicalUOM.intern("KPH", "", "kilogram of potassium hydroxide (caustic potash)", "", null));
            lookup.put("_KPO", PhysicalUOM.intern("KPO", "", "kilogram of potassium oxide", "", null));
            lookup.put("_KSH", PhysicalUOM.intern("KSH", "", "kilogram of sodium hydroxide (caustic soda)", "", null));
            lookup.put("_KSD", PhysicalUOM.intern("KSD", "", "kilogram of substance 90 % dry", "", null));
            lookup.put("_KUR", PhysicalUOM.intern("KUR", "", "kilogram of uranium", "", null));
            lookup.put("_32", PhysicalUOM.intern("32", "", "kilogram per air dry metric ton", "", null));
            lookup.put("_3H", PhysicalUOM.intern("3H", "", "kilogram per kilogram of product", "", null));
            lookup.put("_3I", PhysicalUOM.intern("3I", "", "kilogram per piece of product", "", null));
            lookup.put("_KF", PhysicalUOM.intern("KF", "", "kilopacket", "", null));
            lookup.put("_B51", PhysicalUOM.intern("B51", "", "kilopond", "", null));
            lookup.put("_84", PhysicalUOM.intern("84", "", "kilopound per square inch", "", null));
            lookup.put("_KR", PhysicalUOM.intern("KR", "", "kilor&ouml;ntgen", "", null));
            lookup.put("_KJ", PhysicalUOM.intern("KJ", "", "kilosegment", "", null));
            lookup.put("_KVR", PhysicalUOM.intern("KVR", "", "kilovar", "", null));
            lookup.put("_KT", PhysicalUOM.intern("KT", "", "kit", "", null));
            lookup.put("_LH", PhysicalUOM.intern("LH", "", "labour hour", "", null));
            lookup.put("_LJ", PhysicalUOM.intern("LJ", "", "large spray", "", null));
            lookup.put("_LR", PhysicalUOM.intern("LR", "", "layer", "", null));
            lookup.put("_LEF", PhysicalUOM.intern("LEF", "", "leaf", "", null));
            lookup.put("_LN", PhysicalUOM.intern("LN", "", "length", "", null));
            lookup.put("_05", PhysicalUOM.intern("05", "", "lift", "", null));
            lookup.put("_Z1", PhysicalUOM.intern("Z1", "", "lift van", "", null));
            lookup.put("_LK", PhysicalUOM.intern("LK", "", "link", "", null));
            lookup.put("_LP", PhysicalUOM.intern("LP", "", "liquid pound", "", null));
            lookup.put("_LE", PhysicalUOM.intern("LE", "", "lite", "", null));
            lookup.put("_LPA", PhysicalUOM.intern("LPA", "", "litre of pure alcohol", "", null));
            lookup.put("_NL", PhysicalUOM.intern("NL", "", "Load", "", null));
            lookup.put("_1C", PhysicalUOM.intern("1C", "", "locomotive count", "", null));
            lookup.put("_1K", PhysicalUOM.intern("1K", "", "locomotive mile", "", null));
            lookup.put("_LO", PhysicalUOM.intern("LO", "", "lot", "", null));
            lookup.put("_Z5", PhysicalUOM.intern("Z5", "", "lug", "", null));
            lookup.put("_LS", PhysicalUOM.intern("LS", "", "lump sum", "", null));
            lookup.put("_MA", PhysicalUOM.intern("MA", "", "machine per unit", "", null));
            lookup.put("_M0", PhysicalUOM.intern("M0", "", "magnetic tape", "", null));
            lookup.put("_3C", PhysicalUOM.intern("3C", "", "manmonth", "", null));
            lookup.put("_MT", PhysicalUOM.intern("MT", "", "mat", "", null));
            lookup.put("_B65", PhysicalUOM.intern("B65", "", "maxwell", "", null));
            lookup.put("_Q3", PhysicalUOM.intern("Q3", "", "meal", "", null));
            lookup.put("_57", PhysicalUOM.intern("57", "", "mesh", "", null));
            lookup.put("_NF", PhysicalUOM.intern("NF", "", "message", "", null));
            lookup.put("_NH", PhysicalUOM.intern("NH", "", "message hour", "", null));
            lookup.put("_C50", PhysicalUOM.intern("C50", "", "neper", "", null));
            lookup.put("_C51", PhysicalUOM.intern("C51", "", "neper per second", "", null));
            lookup.put("_NTT", PhysicalUOM.intern("NTT", "", "net register ton", "", null));
            lookup.put("_Z8", PhysicalUOM.intern("Z8", "", "newspage agate line", "", null));
            lookup.put("_C54", PhysicalUOM.intern("C54", "", "newton metre squared  kilogram squared", "", null));
            lookup.put("_NBB", PhysicalUOM.intern("NBB", "", "number of bobbins", "", null));
            lookup.put("_NCL", PhysicalUOM.intern("NCL", "", "number of cells", "", null));
            lookup.put("_NIU", PhysicalUOM.intern("NIU", "", "number of international units", "", null));
            lookup.put("_N2", PhysicalUOM.intern("N2", "", "number of lines", "", null));
            lookup.put("_MV", PhysicalUOM.intern("MV", "", "number of mults", "", null));
            lookup.put("_NMP", PhysicalUOM.intern("NMP", "", "number of packs", "", null));
            lookup.put("_NPL", PhysicalUOM.intern("NPL", "", "number of parcels", "", null));
            lookup.put("_NPT", PhysicalUOM.intern("NPT", "", "number of parts", "", null));
            lookup.put("_NRL", PhysicalUOM.intern("NRL", "", "number of rolls", "", null));
            lookup.put("_NJ", PhysicalUOM.intern("NJ", "", "number of screens", "", null));
            lookup.put("_C59", PhysicalUOM.intern("C59", "", "octave", "", null));
            lookup.put("_4R", PhysicalUOM.intern("4R", "", "ounce foot", "", null));
            lookup.put("_4Q", PhysicalUOM.intern("4Q", "", "ounce inch", "", null));
            lookup.put("_38", PhysicalUOM.intern("38", "", "ounces per square foot per 0,01 inch", "", null));
            lookup.put("_11", PhysicalUOM.intern("11", "", "outfit", "", null));
            lookup.put("_OT", PhysicalUOM.intern("OT", "", "overtime hour", "", null));
            // The name "pack " keeps its trailing space in the name-index key.
            lookup.put("_PK", PhysicalUOM.intern("PK", "", "pack ", "", null));
            lookup.put("_PA", PhysicalUOM.intern("PA", "", "packet", "", null));
            lookup.put("_PD", PhysicalUOM.intern("PD", "", "pad ", "", null));
            lookup.put("_ZP", PhysicalUOM.intern("ZP", "", "page", "", null));
            lookup.put("_P0", PhysicalUOM.intern("P0", "", "page - electronic", "", null));
            lookup.put("_QA", PhysicalUOM.intern("QA", "", "page - facsimile", "", null));
            lookup.put("_QB", PhysicalUOM.intern("QB", "", "page - hardcopy", "", null));
            lookup.put("_PQ", PhysicalUOM.intern("PQ", "", "page per inch", "", null));
            lookup.put("_PL", PhysicalUOM.intern("PL", "", "pail", "", null));
            lookup.put("_PB", PhysicalUOM.intern("PB", "", "pair inch", "", null));
            lookup.put("_PF", PhysicalUOM.intern("PF", "", "pallet (lift)", "", null));
            lookup.put("_D97", PhysicalUOM.intern("D97", "", "pallet/unit load", "", null));
            lookup.put("_OA", PhysicalUOM.intern("OA", "", "panel", "", null));
            lookup.put("_N1", PhysicalUOM.intern("N1", "", "pen calorie", "", null));
            lookup.put("_D23", PhysicalUOM.intern("D23", "", "pen gram (protein)", "", null));
            lookup.put("_62", PhysicalUOM.intern("62", "", "percent per 1000 hour", "", null));
            lookup.put("_60", PhysicalUOM.intern("60", "", "percent weight", "", null));
            lookup.put("_IE", PhysicalUOM.intern("IE", "", "person", "", null));
            lookup.put("_C69", PhysicalUOM.intern("C69", "", "phon", "", null));
            lookup.put("_R1", PhysicalUOM.intern("R1", "", "pica", "", null));
            lookup.put("_PI", PhysicalUOM.intern("PI", "", "pitch", "", null));
            lookup.put("_PG", PhysicalUOM.intern("PG", "", "plate", "", null));
            lookup.put("_89", PhysicalUOM.intern("89", "", "poise", "", null));
            lookup.put("_PE", PhysicalUOM.intern("PE", "", "pound equivalent", "", null));
            lookup.put("_C77", PhysicalUOM.intern("C77", "", "pound gage", "", null));
            lookup.put("_NY", PhysicalUOM.intern("NY", "", "pound per air dry metric ton", "", null));
            lookup.put("_3E", PhysicalUOM.intern("3E", "", "pound per pound of product", "", null));
            lookup.put("_RP", PhysicalUOM.intern("RP", "", "pound per ream", "", null));
            lookup.put("_64", PhysicalUOM.intern("64", "", "pound per square inch, gauge", "", null));
            lookup.put("_PM", PhysicalUOM.intern("PM", "", "pound percentage", "", null));
            lookup.put("_AW", PhysicalUOM.intern("AW", "", "powder filled vial", "", null));
            lookup.put("_N3", PhysicalUOM.intern("N3", "", "print point", "", null));
            lookup.put("_PGL", PhysicalUOM.intern("PGL", "", "proof gallon", "", null));
            lookup.put("_5G", PhysicalUOM.intern("5G", "", "pump", "", null));
            lookup.put("_QTR", PhysicalUOM.intern("QTR", "", "quarter (UK)", "", null));
            lookup.put("_QR", PhysicalUOM.intern("QR", "", "quire", "", null));
            lookup.put("_RA", PhysicalUOM.intern("RA", "", "rack", "", null));
            lookup.put("_C80", PhysicalUOM.intern("C80", "", "rad", "", null));
            lookup.put("_C82", PhysicalUOM.intern("C82", "", "radian meter squared per mole", "", null));
            lookup.put("_A9", PhysicalUOM.intern("A9", "", "rate", "", null));
            lookup.put("_13", PhysicalUOM.intern("13", "", "ration", "", null));
            lookup.put("_RM", PhysicalUOM.intern("RM", "", "ream", "", null));
            lookup.put("_RN", PhysicalUOM.intern("RN", "", "ream metric measure", "", null));
            lookup.put("_C85", PhysicalUOM.intern("C85", "", "reciprocal &aring;ngstr&ouml;m", "", null));
            lookup.put("_C88", PhysicalUOM.intern("C88", "", "reciprocal electron volt per cubic metre", "", null));
            lookup.put("_SA", PhysicalUOM.intern("SA", "", "sack", "", null));
            lookup.put("_D7", PhysicalUOM.intern("D7", "", "sandwich", "", null));
            lookup.put("_90", PhysicalUOM.intern("90", "", "Saybold universal second", "", null));
            lookup.put("_SCO", PhysicalUOM.intern("SCO", "", "score ", "", null));
            lookup.put("_SE", PhysicalUOM.intern("SE", "", "section", "", null));
            lookup.put("_SG", PhysicalUOM.intern("SG", "", "segment", "", null));
            lookup.put("_5P", PhysicalUOM.intern("5P", "", "seismic level", "", null));
            lookup.put("_5Q", PhysicalUOM.intern("5Q", "", "seismic line", "", null));
            lookup.put("_S6", PhysicalUOM.intern("S6", "", "session", "", null));
            lookup.put("_SET", PhysicalUOM.intern("SET", "", "set", "", null));
            lookup.put("_ST", PhysicalUOM.intern("ST", "", "sheet", "", null));
            lookup.put("_SS", PhysicalUOM.intern("SS", "", "sheet  metric measure", "", null));
            lookup.put("_SP", PhysicalUOM.intern("SP", "", "shelf package", "", null));
            lookup.put("_SX", PhysicalUOM.intern("SX", "", "shipment", "", null));
            lookup.put("_SHT", PhysicalUOM.intern("SHT", "", "shipping ton", "", null));
            lookup.put("_SST", PhysicalUOM.intern("SST", "", "short standard (7200 matches)", "", null));
            lookup.put("_14", PhysicalUOM.intern("14", "", "shot", "", null));
            lookup.put("_D13", PhysicalUOM.intern("D13", "", "sievert", "", null));
            lookup.put("_56", PhysicalUOM.intern("56", "", "sitas", "", null));
            lookup.put("_SW", PhysicalUOM.intern("SW", "", "skein", "", null));
            lookup.put("_SV", PhysicalUOM.intern("SV", "", "skid", "", null));
            lookup.put("_D99", PhysicalUOM.intern("D99", "", "sleeve", "", null));
            lookup.put("_SL", PhysicalUOM.intern("SL", "", "slipsheet", "", null));
            // The name "small spray" is later taken over in the name index by the id "4", whose
            // name "Small Spray" lowercases to the same key. find("04") still returns this unit by
            // id.
            lookup.put("_04", PhysicalUOM.intern("04", "", "small spray", "", null));
            lookup.put("_SD", PhysicalUOM.intern("SD", "", "solid pound", "", null));
            lookup.put("_D15", PhysicalUOM.intern("D15", "", "sone", "", null));
            lookup.put("_SK", PhysicalUOM.intern("SK", "", "split tanktruck", "", null));
            lookup.put("_SO", PhysicalUOM.intern("SO", "", "spool", "", null));
            lookup.put("_SQ", PhysicalUOM.intern("SQ", "", "square", "", null));
            lookup.put("_D17", PhysicalUOM.intern("D17", "", "square centimetre per steradian erg", "", null));
            lookup.put("_5H", PhysicalUOM.intern("5H", "", "stage", "", null));
            lookup.put("_WSD", PhysicalUOM.intern("WSD", "", "standard", "", null));
            lookup.put("_S8", PhysicalUOM.intern("S8", "", "standard advertising unit", "", null));
            // The id is "UOM", so the INTERNED_UOMS key is "Phys_UOM" and the table key is "_UOM".
            // Its name "stick" is later taken over in the name index by the id "15".
            lookup.put("_UOM", PhysicalUOM.intern("UOM", "", "stick", "", null));
            lookup.put("_91", PhysicalUOM.intern("91", "", "stokes", "", null));
            lookup.put("_S7", PhysicalUOM.intern("S7", "", "storage unit", "", null));
            lookup.put("_SR", PhysicalUOM.intern("SR", "", "strip", "", null));
            lookup.put("_43", PhysicalUOM.intern("43", "", "super bulk bag", "", null));
            lookup.put("_AR", PhysicalUOM.intern("AR", "", "suppository", "", null));
            lookup.put("_D28", PhysicalUOM.intern("D28", "", "syphon", "", null));
            lookup.put("_U2", PhysicalUOM.intern("U2", "", "tablet", "", null));
            lookup.put("_19", PhysicalUOM.intern("19", "", "tank truck", "", null));
            lookup.put("_TY", PhysicalUOM.intern("TY", "", "tank, cylindrical", "", null));
            lookup.put("_TK", PhysicalUOM.intern("TK", "", "tank, rectangular", "", null));
            lookup.put("_ATT", PhysicalUOM.intern("ATT", "", "technical atmosphere", "", null));
            lookup.put("_UB", PhysicalUOM.intern("UB", "", "telecommunication  line in service average", "", null));
            lookup.put("_T0", PhysicalUOM.intern("T0", "", "telecommunication line in service", "", null));
            lookup.put("_UC", PhysicalUOM.intern("UC", "", "telecommunication port", "", null));
            lookup.put("_97", PhysicalUOM.intern("97", "", "ten kg drum", "", null));
            lookup.put("_96", PhysicalUOM.intern("96", "", "ten thousand gallon (US) tankcar", "", null));
            lookup.put("_69", PhysicalUOM.intern("69", "", "test specific scale", "", null));
            lookup.put("_D34", PhysicalUOM.intern("D34", "", "tex", "", null));
            lookup.put("_D37", PhysicalUOM.intern("D37", "", "thermochemical calorie per gram kelvin", "", null));
            lookup.put("_D38", PhysicalUOM.intern("D38", "", "thermochemical calorie per second centimetre kelvin", "", null));
            lookup.put("_D39", PhysicalUOM.intern("D39", "", "thermochemical calorie per second square centimetre kelvin", "", null));
            lookup.put("_T4", PhysicalUOM.intern("T4", "", "thousand bag", "", null));
            lookup.put("_MBF", PhysicalUOM.intern("MBF", "", "thousand board feet", "", null));
            lookup.put("_T5", PhysicalUOM.intern("T5", "", "thousand casing", "", null));
            lookup.put("_T7", PhysicalUOM.intern("T7", "", "thousand impression", "", null));
            lookup.put("_TW", PhysicalUOM.intern("TW", "", "thousand sheet", "", null));
            lookup.put("_MBE", PhysicalUOM.intern("MBE", "", "thousand standard brick equivalent", "", null));
            lookup.put("_45", PhysicalUOM.intern("45", "", "threehundred kg bulk bag", "", null));
            lookup.put("_TN", PhysicalUOM.intern("TN", "", "tin", "", null));
            lookup.put("_1J", PhysicalUOM.intern("1J", "", "ton mile", "", null));
            lookup.put("_TSH", PhysicalUOM.intern("TSH", "", "ton of steam per hour", "", null));
            lookup.put("_TSD", PhysicalUOM.intern("TSD", "", "tonne of substance 90 % dry", "", null));
            lookup.put("_UA", PhysicalUOM.intern("UA", "", "torr", "", null));
            lookup.put("_1L", PhysicalUOM.intern("1L", "", "total car count", "", null));
            lookup.put("_1M", PhysicalUOM.intern("1M", "", "total car mile", "", null));
            lookup.put("_TE", PhysicalUOM.intern("TE", "", "tote", "", null));
            lookup.put("_FE", PhysicalUOM.intern("FE", "", "track foot", "", null));
            lookup.put("_E3", PhysicalUOM.intern("E3", "", "trailer", "", null));
            lookup.put("_NN", PhysicalUOM.intern("NN", "", "train", "", null));
            lookup.put("_1F", PhysicalUOM.intern("1F", "", "train mile", "", null));
            lookup.put("_FG", PhysicalUOM.intern("FG", "", "transdermal patch", "", null));
            lookup.put("_PU", PhysicalUOM.intern("PU", "", "tray / tray pack", "", null));
            lookup.put("_U1", PhysicalUOM.intern("U1", "", "treatment", "", null));
            lookup.put("_D42", PhysicalUOM.intern("D42", "", "tropical year", "", null));
            lookup.put("_TC", PhysicalUOM.intern("TC", "", "truckload", "", null));
            lookup.put("_TU", PhysicalUOM.intern("TU", "", "tube", "", null));
            lookup.put("_20", PhysicalUOM.intern("20", "", "twenty foot container", "", null));
            lookup.put("_95", PhysicalUOM.intern("95", "", "twenty thousand gallon (US) tankcar", "", null));
            lookup.put("_UF", PhysicalUOM.intern("UF", "", "usage per telecommunication line average", "", null));
            lookup.put("_D44", PhysicalUOM.intern("D44", "", "var", "", null));
            lookup.put("_NV", PhysicalUOM.intern("NV", "", "vehicle", "", null));
            lookup.put("_VI", PhysicalUOM.intern("VI", "", "vial", "", null));
            lookup.put("_VS", PhysicalUOM.intern("VS", "", "visit", "", null));
            lookup.put("_D56", PhysicalUOM.intern("D56", "", "watt per square metre kelvin to the fourth power", "", null));
            lookup.put("_WI", PhysicalUOM.intern("WI", "", "weight per square inch", "", null));
            lookup.put("_W2", PhysicalUOM.intern("W2", "", "wet kilo", "", null));
            lookup.put("_WB", PhysicalUOM.intern("WB", "", "wet pound", "", null));
            lookup.put("_WE", PhysicalUOM.intern("WE", "", "wet ton", "", null));
            lookup.put("_WH", PhysicalUOM.intern("WH", "", "wheel", "", null));
            lookup.put("_WM", PhysicalUOM.intern("WM", "", "working month", "", null));
            lookup.put("_WR", PhysicalUOM.intern("WR", "", "wrap", "", null));
            // The ids "4", "5", "8" and "15" in this run reuse the lowercased names of the earlier
            // entries "04", "05", "08" and "UOM". Being later, they become the results of
            // find("small spray"), find("lift"), find("heat lot") and find("stick").
            lookup.put("_4", PhysicalUOM.intern("4", "", "Small Spray", "", null));
            lookup.put("_5", PhysicalUOM.intern("5", "", "Lift", "", null));
            lookup.put("_8", PhysicalUOM.intern("8", "", "Heat Lot", "", null));
            lookup.put("_15", PhysicalUOM.intern("15", "", "Stick", "", null));
            lookup.put("_77", PhysicalUOM.intern("77", "", "Mil", "", null));
            lookup.put("_2C", PhysicalUOM.intern("2C", "", "Roentgen", "", null));
            lookup.put("_2F", PhysicalUOM.intern("2F", "", "Volts Per Meter", "", null));
            lookup.put("_2Y", PhysicalUOM.intern("2Y", "", "Milliroentgen", "", null));
            lookup.put("_5E", PhysicalUOM.intern("5E", "", "Mmscf Per Day", "", null));
            lookup.put("_AN", PhysicalUOM.intern("AN", "", "Minutes Or Messages", "", null));
            lookup.put("_AU", PhysicalUOM.intern("AU", "", "Ocular Insert System", "", null));
            lookup.put("_B81", PhysicalUOM.intern("B81", "", "Reciprocal Metre Squared Reciprocal Second", "", null));
            lookup.put("_BU", PhysicalUOM.intern("BU", "", "Bushel", "", null));
            lookup.put("_C11", PhysicalUOM.intern("C11", "", "Milligal", "", null));
            lookup.put("_C28", PhysicalUOM.intern("C28", "", "Millisievert", "", null));
            lookup.put("_C98", PhysicalUOM.intern("C98", "", "Reciprocal Second Per Cubic Metre", "", null));
            lookup.put("_C99", PhysicalUOM.intern("C99", "", "Reciprocal Second Per Metre Squared", "", null));
            lookup.put("_CD", PhysicalUOM.intern("CD", "", "Carat", "", null));
            lookup.put("_CTM", PhysicalUOM.intern("CTM", "", "Metric Carat", "", null));
            lookup.put("_D1", PhysicalUOM.intern("D1", "", "Reciprocal Second Per Steradian", "", null));
            lookup.put("_D2", PhysicalUOM.intern("D2", "", "Reciprocal Second Per Steradian Metre Squared", "", null));
            lookup.put("_D6", PhysicalUOM.intern("D6", "", "Roentgen Per Second", "", null));
            lookup.put("_D65", PhysicalUOM.intern("D65", "", "Round", "", null));
            lookup.put("_D91", PhysicalUOM.intern("D91", "", "Rem", "", null));
            lookup.put("_DF", PhysicalUOM.intern("DF", "", "Dram", "", null));
            lookup.put("_DH", PhysicalUOM.intern("DH", "", "Miles", "", null));
            lookup.put("_E5", PhysicalUOM.intern("E5", "", "Metric Long Ton", "", null));
            lookup.put("_E9", PhysicalUOM.intern("E9", "", "English", "", null));
            lookup.put("_EZ", PhysicalUOM.intern("EZ", "", "Feet And Decimal", "", null));
            lookup.put("_FD", PhysicalUOM.intern("FD", "", "Million Particle Per Cubic Foot", "", null));
            lookup.put("_FH", PhysicalUOM.intern("FH", "", "Micromolar", "", null));
            lookup.put("_G5", PhysicalUOM.intern("G5", "", "Gill-Imperial", "", null));
            lookup.put("_G7", PhysicalUOM.intern("G7", "", "Microfiche Sheet", "", null));
            lookup.put("_HV", PhysicalUOM.intern("HV", "", "Hundred Weight-Short", "", null));
            lookup.put("_HW", PhysicalUOM.intern("HW", "", "Hundred Weight-Long", "", null));
            lookup.put("_IB", PhysicalUOM.intern("IB", "", "Inches Per Second-Vibration Velocity", "", null));
            lookup.put("_IW", PhysicalUOM.intern("IW", "", "Inches Per Second Per Second-Vibration Acceleration", "", null));
            lookup.put("_KO", PhysicalUOM.intern("KO", "", "Mill equivalence Caustic Potash Per Gram Of Product", "", null));
            lookup.put("_LG", PhysicalUOM.intern("LG", "", "Long Ton", "", null));
            lookup.put("_M4", PhysicalUOM.intern("M4", "", "Monetary Value", "", null));
            lookup.put("_M9", PhysicalUOM.intern("M9", "", "Million British Thermal Units Per One Thousand Cubic Feet", "", null));
            lookup.put("_MF", PhysicalUOM.intern("MF", "", "Milligram Per Square Foot Per Side", "", null));
            lookup.put("_MI", PhysicalUOM.intern("MI", "", "Metric", "", null));
            lookup.put("_MIU", PhysicalUOM.intern("MIU", "", "Million International Unit", "", null));
            lookup.put("_MW", PhysicalUOM.intern("MW", "", "Metric Ton Kilograms", "", null));
            lookup.put("_MX", PhysicalUOM.intern("MX", "", "Mixed", "", null));
            lookup.put("_NQ", PhysicalUOM.intern("NQ", "", "Mho", "", null));
            lookup.put("_NR", PhysicalUOM.intern("NR", "", "Micromho", "", null));
            lookup.put("_Q1", PhysicalUOM.intern("Q1", "", "Quarter-Time", "", null));
            lookup.put("_Q2", PhysicalUOM.intern("Q2", "", "Pint US Dry", "", null));
            lookup.put("_QS", PhysicalUOM.intern("QS", "", "Quart", "", null));
            lookup.put("_RD", PhysicalUOM.intern("RD", "", "Rod", "", null));
            lookup.put("_RG", PhysicalUOM.intern("RG", "", "Ring", "", null));
            lookup.put("_RK", PhysicalUOM.intern("RK", "", "Roll Metric Measure", "", null));
            lookup.put("_RL", PhysicalUOM.intern("RL", "", "Reel", "", null));
            lookup.put("_RO", PhysicalUOM.intern("RO", "", "Roll", "", null));
            lookup.put("_RS", PhysicalUOM.intern("RS", "", "Reset", "", null));
            lookup.put("_RT", PhysicalUOM.intern("RT", "", "Revenue Ton Mile", "", null));
            lookup.put("_RU", PhysicalUOM.intern("RU", "", "Run", "", null));
            lookup.put("_TM", PhysicalUOM.intern("TM", "", "Thousand Feet-Board", "", null));
            lookup.put("_UL", PhysicalUOM.intern("UL", "", "Unitless", "", null));
            lookup.put("_VT", PhysicalUOM.intern("VT", "", "Voltage", "", null));
            // This is the last put of the constructor. Once it returns, getInstance stores the
            // finished table in inst.
            lookup.put("_WW", PhysicalUOM.intern("WW", "", "Milliliters Of Water", "", null));
        }
        /**
         * Returns the one table and builds it on the first call. PhysicalUOM's static block calls
         * this, so any first use of PhysicalUOM interns every unit before the caller's own code
         * runs.
         */
        public static Units getInstance() {
            // If this method is the first thing touched, inst is still null when the constructor's
            // first intern call starts PhysicalUOM's static initialization. That block calls back
            // in, sees null again and builds a complete table. The outer constructor then receives
            // those already interned units from each of its intern calls, and its own instance is
            // the one stored last in inst.
            if(inst == null)
                inst = new Units();
            return inst;
        }
    }

    protected long localization_tag_id;
    /**
     * Resolved once in the constructor from the dimension text. Units with equal text get whatever
     * Dimension.intern returns for that text.
     */
    private Dimension dimension;
    /**
     * Prefix expression text such as "(* x 0.3048)", stored verbatim and only returned by its
     * getter. No conversion here evaluates it.
     */
    private String canonical_form;

    static {
        // Make sure the unit table is loaded before any PhysicalUOM is used
        Units.getInstance();
    }

    /**
     * Returns the Dimension object chosen in the constructor. The dimension text itself is not
     * kept.
     */
    public Dimension getDimension() { return this.dimension; }
    /**
     * Returns the form text exactly as interned, which is empty for the unit-less entries at the
     * end of the table.
     */
    public String getCanonical_form() { return this.canonical_form; }

    /**
     * Prefers the localized_name given at intern time and otherwise returns the plain name. MTK,
     * for example, passes null and so yields "square metre", whereas localise always returns the
     * name.
     */
    public String getLocalized_name() {
        if (this.localized_name != null) return this.localized_name;
        else return name;
    }

    /**
     * The factor that turns a magnitude in this unit into the dimension's canonical unit, for
     * example 0.3048 for feet. When it is null, both canonicalise overloads and decanonicalise
     * return null instead of throwing.
     */
    private Double canonicalisation_coefficient;
    /**
     * Set only through the eight-argument intern. In the table only MTK supplies a value, and the
     * JSON path always passes null.
     */
    private Integer stringId;
    /**
     * Comes from the JSON field "parent_uom_id", while table entries pass null. Nothing in this
     * class interprets it.
     */
    private String parent_uom_id;
    /**
     * An optional display name from JSON. getLocalized_name falls back to name when it is null.
     */
    private String localized_name;

    /**
     * This may return null, and unboxing it into a primitive double throws NullPointerException
     * for units such as KTM or CEL, so check it first.
     */
    public Double getCanonicalisation_coefficient() { return this.canonicalisation_coefficient; }

    /**
     * Returns the interned PhysicalUOM with the given id, interning a new one if none exists yet.
     */
    public static PhysicalUOM intern(String id, String dimension, String name, String canonical_form, Double canonicalisation_coefficient) {
        // Every table entry except MTK uses this form. stringId, the parent id and the localized
        // name are all null.
        return intern(id, dimension, name, canonical_form, canonicalisation_coefficient, null, null, null);
    }

    /**
     * Strips PREFIX once from the front, so "Phys_KGM" gives "KGM". An id interned as "Phys_X" is
     * stored as "Phys_Phys_X" and comes back as "Phys_X", still one prefix longer than the bare
     * id.
     */
    public String getCleanId() {
        if (this.id.startsWith(PREFIX)) {
            return this.id.substring(PREFIX.length());
        } else {
            // Covers ids without the prefix. intern always adds it, since the private constructor
            // is only called from there.
            return this.id;
        }
    }

	/**
     * Lookup: returns the PhysicalUOM with the given value — but only if we already have it interned. 
     * If not we intern and hand that back to you. 
     */
    public static PhysicalUOM intern(String id, String dimension, String name, String canonical_form, Double canonicalisation_coefficient, Integer stringId, String parent_uom_id, String localized_name) {
        // Builds the shared-map key, so "KGM" becomes "Phys_KGM". A null id gives the key
        // "Phys_null" through string concatenation rather than an exception.
        String prefixedId = PREFIX + id;

        // The map is inherited and may also hold UOMs that are not PhysicalUOM. The prefix keeps
        // physical keys apart from any key that lacks it.
        UOM uom = INTERNED_UOMS.get(prefixedId);
        // On the first sighting of an id, the new unit is created and registered in both maps, and
        // its arguments become permanent for that id.
        if (uom == null) {
            // The constructor receives the prefixed id, so the id field and the map key are the
            // same string.
            PhysicalUOM newUom = new PhysicalUOM(prefixedId, name, dimension, canonical_form, canonicalisation_coefficient, stringId, parent_uom_id, localized_name);
            INTERNED_UOMS.put(prefixedId, newUom);
            // Also register by lowercase name so find(name,...) can discover it
            INTERNED_UOMS_BY_NAME.put(name.toLowerCase(), newUom);
            // The returned object is the instance just stored, so Units.lookup and INTERNED_UOMS
            // hold it by reference.
            return newUom;
        } else if (uom instanceof PhysicalUOM) {
            return (PhysicalUOM) uom;
        } else {
            // Here another UOM type already owns the prefixed key. The error goes to
            // ExceptionHandler.handleAndRestart together with the conflicting object and every
            // argument.
            ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found where PhysicalUOM expected: " + uom), uom, id, prefixedId, name, dimension, canonical_form, canonicalisation_coefficient);
            // Reached if the handler returns. The caller then receives null, so an intern result
            // needs a null check in this case.
            return null;
        }
    }

    /**
     * Reads each field from the JSON object through Utils and delegates to the eight-argument
     * intern, with stringId always null. Calling this static method first runs the static block,
     * so a JSON id that matches a table id gets the table's object and the JSON values are
     * ignored.
     */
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
		// Uses the same key scheme as intern, so callers pass the bare id and find("KGM", true)
		// looks up "Phys_KGM". The id match is case sensitive, so "kgm" misses this step.
		String prefixedId = PREFIX + id;
		// This only reads the maps. find never creates or registers a unit.
		UOM uom = INTERNED_UOMS.get(prefixedId);
		// On a miss, the lookup falls back to the name index: find("Each", false) misses
		// "Phys_Each" and then finds EA under "each", while find("kgm", false) misses both and
		// returns null. A null id reaches id.toLowerCase() at this point and throws
		// NullPointerException, since "Phys_null" matches nothing.
		if (uom == null) {
			// try by name (lowercased)
			uom = INTERNED_UOMS_BY_NAME.get(id.toLowerCase());
		}
		// With errorP true, a miss is reported through handleAndRestart with the null result and
		// the id. With errorP false, a miss is silent.
		if (uom == null && errorP) {
			ExceptionHandler.handleAndRestart(new IllegalStateException("No PhysicalUOM found matching: " + id), uom, id);
		}
		
		// If the handler returned, a miss still ends in null here.
		if (uom == null)
			return null;
		else if (uom instanceof PhysicalUOM) {
			// A hit on a PhysicalUOM, found either by id or by name.
			return (PhysicalUOM) uom;
		} else {
			// The name index holds only PhysicalUOM objects, so this branch comes from an id hit
			// on another UOM type. It is reported only when errorP is true, and either way the
			// method returns null.
			if (errorP)
				ExceptionHandler.handleAndRestart(new IllegalStateException("Non-PhysicalUOM found where PhysicalUOM expected: " + uom), uom, id);
			return null;
		}
	}


    /**
     * Creates a new PhysicalUOM; the id is expected to carry the prefix already.
     */
    private PhysicalUOM (String id, String name, String dimension, String canonical_form, Double canonicalisation_coefficient, Integer stringId, String parent_uom_id, String localized_name) {
        // Only intern calls this, and only with an id that already starts with PREFIX.
        this.id = id;
        this.name = name;
        // Each construction asks Dimension.intern for its dimension, including the empty text used
        // by the unit-less entries at the end of the table.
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
        // Uses the raw name rather than getLocalized_name, so a unit interned from JSON with a
        // localized_name still prints its plain name. Names with trailing spaces, such as VLT's,
        // print with those spaces.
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
        // A null multiplier means no conversion, and callers must handle the null result.
        if (this.canonicalisation_coefficient != null) {
            // This is plain double multiplication. FTK's 0.09290304 turns 100 square feet into
            // about 9.290304, and HUR turns 2 hours into 7200 seconds.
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
            // Multiplies as BigDecimal using Utils.toBigDecimal of the multiplier, then narrows
            // the product to a double once. For example, 1.5 with LBR's 0.45359236 gives about
            // 0.68038854. A null magnitude throws NullPointerException when multiply is called on
            // it.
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
        // The inverse of canonicalise, returning null when there is no multiplier, as for CEL.
        if (this.canonicalisation_coefficient != null) {
            // Divides in double before converting the quotient with Utils.toBigDecimal, and passes
            // the original canonical value along as well. HUR with 7200 gives a quantity of 2 in
            // this unit that also carries 7200. A zero multiplier would give an infinite or NaN
            // quotient, but no table entry has one.
            return new PhysicalQuantity(Utils.toBigDecimal(canonicalMagnitude / this.canonicalisation_coefficient), this, canonicalMagnitude);
        }
        return null;
    }
}
