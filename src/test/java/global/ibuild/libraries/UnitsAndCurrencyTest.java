/*
 * Pins down how display units are chosen and how money is formatted. SystemOfUnits picks a unit
 * for a quantity, PhysicalUOM looks units up by id or by name, and CurrencyQuantity prints amounts
 * for a currency code.
 */
package global.ibuild.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigDecimal;

import global.ibuild.AppTest;

public class UnitsAndCurrencyTest extends AppTest {

    /**
     * Builds the quantity in the named unit, asks the system for its ideal unit, and prints the
     * amount with trailing zeros stripped plus the localised unit name. For example, 0.5 kilogram
     * gives "500 gram". It returns null when no ideal unit comes back.
     */
    private static String ideal(SystemOfUnits system, String quantity, String unit) {
        PhysicalQuantity pq = system.idealisedUnitConvert(new BigDecimal(quantity), PhysicalUOM.find(unit, true));
        return pq == null ? null : pq.getQuantity().stripTrailingZeros().toPlainString() + " " + pq.getUom().localise();
    }

    @Test
    public void quantitiesTakeTheLargestUnitNotBelowOne() {
        assertEquals("500 gram", ideal(SystemOfUnits.MKS, "0.5", "kilogram"));
        // 25000 square metres is 2.5 hectares, which is at least one, so hectare is chosen over
        // square metre.
        assertEquals("2.5 hectare", ideal(SystemOfUnits.MKS, "25000", "square metre"));
        // 0.2 gram is expected back unchanged, although it is below one.
        assertEquals("0.2 gram", ideal(SystemOfUnits.MKS, "0.2", "gram"));
        assertEquals("2 foot", ideal(SystemOfUnits.Imperial, "24", "inch"));
        // A unit without a coefficient has no canonical value, so no better unit.
        assertNull(ideal(SystemOfUnits.MKS, "3", "Roll"));
    }

    @Test
    public void durationsOfDaysShowInDays() {
        // 172800 seconds is 2 × 86400, so two whole days.
        assertEquals("2 day", ideal(SystemOfUnits.MKS, "172800", "second"));
    }

    @Test
    public void quantitiesFoundByIdOrNameCanonicalise() {
        // 2.5 × 10000 gives the canonical 25000 for a unit found by its id.
        assertEquals(25000.0, new PhysicalQuantity(new BigDecimal("2.5"), "HAR").getCanonicalQuantity(), 1e-9);
        assertEquals(PhysicalUOM.find("HAR", false), PhysicalUOM.find("Hectare", false));
        assertNull(PhysicalUOM.find("no such unit", false));
    }

    @Test
    public void currenciesFormatWithTheirGlyphDigitsAndRounding() {
        assertEquals("$1,234.50", CurrencyQuantity.prettyString(new BigDecimal("1234.5"), "USD"));
        // Assets round down, and currencies without fraction digits show whole amounts.
        assertEquals("Kshs.12", CurrencyQuantity.prettyString(new BigDecimal("12.9"), "KES"));
        // Indian grouping puts a comma after the thousands and then after every two digits, giving
        // 12,34,567.
        assertEquals("\u20b912,34,567", CurrencyQuantity.prettyString(new BigDecimal("1234567"), "INR"));
    }
}
