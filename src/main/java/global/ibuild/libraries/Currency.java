package global.ibuild.libraries;

import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Currency units of measure, interned from a static table of specifications.
 */
public class Currency extends UOM {

  // Columns: code, name, glyph, hex representation, symbol on left, fraction digits, example value, optional formatter
  private static Object[][] specs = new Object[][]{

          { "ADP", "Andorran Peseta", null, null, true, null, null, null },
          { "AED", "UAE Dirham", null, null, true, null, 36.731501153359105, null },
          { "AFA", "Afghani", null, null, true, null, null, null },
          { "ALL", "Lek", "Lek", "4c, 65, 6b", true, null, 1100.2995337871128, null },
          { "AMD", "Armenian Dram", null, null, true, null, 4857.849197187651, null },
          { "ANG", "Netherlands Antillean Guilder", "\u00c6\u2019", "192", true, null, 17.679017372464187, null },
          { "AON", "New Kwanza", null, null, true, null, null, null },
          { "ARS", "Argentine Peso", "$", "24", true, null, 358.9639347734747, null },
          { "ATS", "Shilling", null, null, true, null, null, null },
          { "AUD", "Australian Dollar", "$", "24", true, null, 13.753347298822279, null },
          { "AWG", "Aruban Guilder", "\u00c6\u2019", "192", true, null, 18.004994585800308, null },
          { "AZM", "Azerbaijanian Manat", null, null, true, null, null, null },
          { "BAD", "Dinar", null, null, true, null, null, null },
          { "BBD", "Barbados Dollar", "$", "24", true, null, 19.861998945884473, null },
          { "BDT", "Taka", null, null, true, null, 841.3099320851059, null },
          { "BEF", "Belgian Franc", null, null, true, null, null, null },
          { "BGL", "Lev", null, null, true, null, null, null },
          { "BHD", "Bahraini Dinar", null, null, true, null, 3.7699470708672616, null },
          { "BIF", "Burundi Franc", null, null, true, null, 17752.499121409935, null },
          { "BMD", "Bermudian Dollar", "$", "24", true, null, 10.000494743027492, null },
          { "BND", "Brunei Dollar", "$", "24", true, null, 13.788500586231796, null },
          { "BOB", "Boliviano", "$b", "24, 62", true, null, 69.33449433469426, null },
          { "BRL", "Brazilian Real", "R$", "52, 24", true, null, 37.842007086967605, null },
          { "BSD", "Bahamian Dollar", "$", "24", true, null, 9.98949916319596, null },
          { "BTN", "Ngultrum", null, null, true, null, 719.6703465811327, null },
          { "BWP", "Pula", "P", "50", true, null, 107.66976605535645, null },
          { "BYB", "Belarussian Ruble", null, null, true, null, null, null },
          { "BZD", "Belize Dollar", "BZ$", "42, 5a, 24", true, null, 20.073985750010724, null },
          { "CAD", "Canadian Dollar", "$", "24", true, 2, 13.228801624936724, null },
          { "CHF", "Swiss Franc", "CHF", "43, 48, 46", true, null, 10.0566954868575, null },
          { "CLP", "Chilean Peso", "$", "24", true, null, 6799.022984830227, null },
          { "CNY", "Yuan Renminbi", "\u00c2\u00a5", "a5", true, null, 69.39794121126535, null },
          { "COP", "Colombian Peso", "$", "24", true, null, 31967.498564196223, null },
          { "CRC", "Costa Rican Colon", "\u00e2\u201a\u00a1", "20a1", true, null, 6160.301732298643, null },
          { "CUP", "Cuban Peso", "\u00e2\u201a\u00b1", "20b1", true, null, 264.9999698903446, null },
          { "CVE", "Cape Verde Escudo", null, null, true, null, 974.2049646679594, null },
          { "CYP", "Cyprus Pound", null, null, true, null, null, null },
          { "CZK", "Czech Koruna", "K\u00c4\u008d", "4b, 10d", true, null, 229.70088150189474, null },
          { "DEM", "Deutsche Mark", null, null, true, null, null, null },
          { "DJF", "Djibouti Franc", null, null, true, null, 1777.1981857957958, null },
          { "DKK", "Danish Krone", "kr", "6b, 72", true, null, 65.95948695997889, null },
          { "DOP", "Dominican Peso", "RD$", "52, 44, 24", true, null, 502.2249724949342, null },
          { "DZD", "Algerian Dinar", null, null, true, null, 1185.70000562073, null },
          { "ECS", "Sucre", null, null, true, null, null, null },
          { "EEK", "Kroon", "kr", "6b, 72", true, null, null, null },
          { "EGP", "Egyptian Pound", "\u00c2\u00a3", "a3", true, null, 179.1709605171777, null },
          { "ESP", "Spanish Peseta", null, null, true, null, null, null },
          { "ETB", "Ethiopian Birr", null, null, true, null, 277.93496745929446, null },
          { "EUR", "Euro", "\u00e2\u201a\u00ac", "20ac", true, 2, 8.839349408655822, null },
          { "FIM", "Markka", null, null, true, null, null, null },
          { "FJD", "Fiji Dollar", "$", "24", true, null, 21.151042113821322, null },
          { "FKP", "Falkland Islands Pound", "\u00c2\u00a3", "a3", true, null, 7.799594335197395, null },
          { "FRF", "French Franc", null, null, true, null, null, null },
          { "GBP", "Pound Sterling", "\u00c2\u00a3", "a3", true, 2, 7.8124463329053, null },
          { "GEL", "Lari", "\u00e2\u201a\u00be", "20be", true, null, 26.80170278161734, null },
          { "GHC", "Cedi", "\u00c2\u00a2", "a2", true, null, null, null },
          { "GIP", "Gibraltar Pound", "\u00c2\u00a3", "a3", true, null, 7.799904005278408, null },
          { "GMD", "Dalasi", null, null, true, null, 496.4500942603505, null },
          { "GNF", "Guinea Franc", null, null, true, null, 90424.14766302063, null },
          { "GRD", "Drachma", null, null, true, null, null, null },
          { "GTQ", "Quetzal", "Q", "51", true, null, 76.83097049198871, null },
          { "GWP", "Guinea-Bissau Peso", null, null, true, null, null, null },
          { "GYD", "Guyana Dollar", "$", "24", true, null, 2080.24996900186, null },
          { "HKD", "Hong Kong Dollar", "$", "24", true, null, 78.31848726874152, null },
          { "HNL", "Lempira", "L", "4c", true, null, 240.69497501729654, null },
          { "HRK", "Kuna", "kn", "6b, 6e", true, null, 65.60899000137653, null },
          { "HTG", "Gourde", null, null, true, null, 722.8949519095311, null },
          { "HUF", "Forint", "Ft", "46, 74", true, null, 2846.6393334187 , null},
          { "IDR", "Rupiah", "Rp", "52, 70", true, null, 146699.99193271986, null },
          { "IEP", "Irish Pound", null, null, true, null, null, null },
          { "ILS", "Shekel", "\u00e2\u201a\u00aa", "20aa", true, null, 36.93699655909348, null },
          { "INR", "Indian Rupee", "\u20b9", "20B9", true, null, 719.6549597657033, new IndianFormatter()  },
          { "IQD", "Iraqi Dinar", null, null, true, null, 11882.99873283938 , null},
          { "IRR", "Iranian Rial", "\u00ef\u00b7\u00bc", "fdfc", true, null, 421049.9737094505 , null},
          { "ISK", "Iceland Krona", "kr", "6b, 72", true, null, 1241.1063852707898, null },
          { "ITL", "Italian Lira", null, null, true, null, null, null },
          { "JMD", "Jamaican Dollar", "J$", "4a, 24", true, null, 1267.2011087961362, null },
          { "JOD", "Jordanian Dinar", null, null, true, null, 7.1190173888152115, null },
          { "JPY", "Yen", "\u00c2\u00a5", "a5", true, null, 1134.4598149878734, null },
          { "KES", "Kenyan Shilling", "Kshs.", null, true, null, 1031.9002302728725, null },
          { "KGS", "Som", "\u00d0\u00bb\u00d0\u00b2", "43b, 432", true, null, 698.3329204547383, null },
          { "KHR", "Riel", "\u00e1\u0178\u203a", "17db", true, null, 40058.50074206723, null },
          { "KMF", "Comoro Franc", null, null, true, null, 4427.001737418149, null },
          { "KPW", "North Korean Won", "\u00e2\u201a\u00a9", "20a9", true, null, 9000.906061784408, null },
          { "KRW", "Won", "\u00e2\u201a\u00a9", "20a9", true, null, 11305.011049449271, null },
          { "KWD", "Kuwaiti Dinar", null, null, true, null, 3.0430255087030824, null },
          { "KYD", "Cayman Islands Dollar", "$", "24", true, null, 8.29884930567963, null },
          { "KZT", "Tenge", "\u00d0\u00bb\u00d0\u00b2", "43b, 432", true, null, 3741.399872625924, null },
          { "LAK", "Kip", "\u00e2\u201a\u00ad", "20ad", true, null, 85111.49013370482, null },
          { "LBP", "Lebanese Pound", "\u00c2\u00a3", "a3", true, null, 15145.973903235355, null },
          { "LKR", "Sri Lanka Rupee", "\u00e2\u201a\u00a8", "20a8", true, null, 1765.6042770126357, null },
          { "LRD", "Liberian Dollar", "$", "24", true, null, 1580.49905290771, null },
          { "LSL", "Loti", null, null, true, null, 144.1013205538858, null },
          { "LTL", "Lithuanian Litas", "Lt", "4c, 74", true, null, 29.527394414788464, null },
          { "LUF", "Luxembourg Franc", null, null, true, null, null, null },
          { "LVL", "Latvian Lats", "Ls", "4c, 73", true, null, 6.048899224119773, null },
          { "LYD", "Libyan Dinar", null, null, true, null, 13.956006495694131, null },
          { "MAD", "Moroccan Dirham", null, null, true, null, 95.44100970930674, null },
          { "MDL", "Moldovan Leu", null, null, true, null, 170.09498778411663, null },
          { "MGF", "Malagasy Franc", null, null, true, null, null, null },
          { "MKD", "Denar", "\u00d0\u00b4\u00d0\u00b5\u00d0\u00bd", "434, 435, 43d", true, null, 542.6605026365794, null },
          { "MMK", "Kyat", null, null, true, null, 15995.499982821932, null },
          { "MNT", "Tugrik", "\u00e2\u201a\u00ae", "20ae", true, null, 25645.287570128567, null },
          { "MOP", "Pataca", null, null, true, null, 80.34349911499137, null },
          { "MRO", "Ouguiya", null, null, true, null, 3570.0005095289816, null },
          { "MTL", "Maltese Lira", null, null, true, null, null, null },
          { "MUR", "Mauritius Rupee", "\u00e2\u201a\u00a8", "20a8", true, null, 347.0149647242665, null },
          { "MVR", "Rufiyaa", null, null, true, null, 154.59698020521594, null },
          { "MWK", "Kwacha", "K", null, true, null, 7271.897990832937, null },
          { "MXN", "Mexican Nuevo Peso", "$", "24", true, null, 203.3179746538995, null },
          { "MXP", "Mexican Peso", null, null, true, null, null, null },
          { "MYR", "Malaysian Ringgit", "RM", "52, 4d", true, null, 41.89901984227821, null },
          { "MZM", "Metical", null, null, true, null, null, null },
          { "NAD", "Namibia Dollar", "$", "24", true, null, 144.10087188837716, null },
          { "NGN", "Naira", "\u20a6", "20a6", true, null, 3615.0196887507473, null },
          { "NIO", "Cordoba Oro", "C$", "43, 24", true, null, 321.91021522203954, null },
          { "NLG", "Netherlands Guilder", null, null, true, null, null, null },
	{ "NOK", "Norwegian Krone", "kr", "6b, 72", true, null, 84.98329937827287, null },
          { "NPR", "Nepalese Rupee", "\u00e2\u201a\u00a8", "20a8", true, null, 1152.149763119424, null },
          { "NZD", "New Zealand Dollar", "$", "24", true, null, 14.681645947350827, null },
          { "OMR", "Rial Omani", "\u00ef\u00b7\u00bc", "fdfc", true, null, 3.8580488113582145, null },
          { "PAB", "Balboa", "B/.", "42, 2f, 2e", true, null, 10.111649812225398, null },
          { "PEN", "Nuevo Sol", "S/.", "53, 2f, 2e", true, null, 33.865014823953445, null },
          { "PGK", "Kina", null, null, true, null, 32.91049860224868, null },
          { "PHP", "Philippine Peso", "\u00e2\u201a\u00b1", "20b1", true, null, 527.489977491297, null },
          { "PKR", "Pakistan Rupee", "\u00e2\u201a\u00a8", "20a8", true, null, 1344.6500073228412, null },
          { "PLN", "Zloty", "z\u00c5\u201a", "7a, 142", true, null, 37.94039474960725, null },
          { "PLZ", "Zloty", null, null, true, null, null, null },
          { "PTE", "Portuguese Escudo", null, null, true, null, null, null },
          { "PYG", "Guarani", "Gs", "47, 73", true, null, 59053.499540295255, null },
          { "QAR", "Qatari Rial", "\u00ef\u00b7\u00bc", "fdfc", true, null, 36.41496200049856, null },
          { "ROL", "Leu", null, null, true, null, null, null },
          { "RUB", "Russian Ruble", "\u00e2\u201a\u00bd", "20bd", true, null, 665.9301783559106, null },
          { "RWF", "Rwanda Franc", null, null, true, null, 8854.04910602284, null },
          { "SAR", "Saudi Riyal", "\u00ef\u00b7\u00bc", "fdfc", true, null, 37.52049041469706, null },
          { "SBD", "Solomon Islands Dollar", "$", "24", true, null, 82.10196328679628, null },
          { "SCR", "Seychelles Rupee", "\u00e2\u201a\u00a8", "20a8", true, null, 136.41974735188037, null },
          { "SDD", "Sudanese Dinar", null, null, true, null, null, null },
          { "SEK", "Swedish Krona", "kr", "6b, 72", true, null, 90.77902191286582, null },
          { "SGD", "Singapore Dollar", "$", "24", true, null, 13.775967244871582, null },
          { "SHP", "St. Helena Pound", "\u00c2\u00a3", "a3", true, null, 13.20904587149607, null },
          { "SIT", "Tolar", null, null, true, null, null, null },
          { "SKK", "Slovak Koruna", null, null, true, null, null, null },
          { "SLL", "Leone", null, null, true, null, 83499.99445435278, null },
          { "SOS", "Somali Shilling", "S", "53", true, null, 5800.001196470358, null },
          { "SRG", "Surinam Guilder", null, null, true, null, null, null },
          { "STD", "Dobra", null, null, true, null, 210505.97860830044, null },
          { "SVC", "El Salvador Colon", "$", "24", true, null, 87.14049425377206, null },
          { "SYP", "Syrian Pound", "\u00c2\u00a3", "a3", true, null, 5150.002669148599, null },
          { "SZL", "Lilangeni", null, null, true, null, 143.459918029151, null },
          { "THB", "Baht", "\u00e0\u00b8\u00bf", "e3f", true, null, 329.79702961417127, null },
          { "TJR", "Tajik Ruble", null, null, true, null, null, null },
          { "TMM", "Manat", null, null, true, null, null, null },
          { "TND", "Tunisian Dollar", null, null, true, null, 29.15797249641048, null },
          { "TOP", "Paanga", null, null, true, null, 22.607006963520682, null },
          { "TRL", "Turkish Lira", "\u00e2\u201a\u00ba", "20ba", true, null, null, null },
          { "TTD", "Trinidad and Tobago Dollar", "TT$", "54, 54, 24", true, null, 67.57748684024234, null },
          { "TWD", "New Taiwan Dollar", "NT$", "4e, 54, 24", true, null, 308.5550130118532, null },
          { "TZS", "Tanzanian Shilling", null, null, true, null, 22999.99951000792, null },
          { "UAG", "Hryvna", null, null, true, null, null, null },
          { "UAK", "Karbovanets", null, null, true, null, null, null },
          { "UGX", "Uganda Shilling", null, null, true, null, 37215.495463216765, null },
          { "USD", "US Dollar", "$", "24", true, 2 , 10 , null },
          { "UYU", "Peso Uruguayo", "$U", "24, 55", true, null, 326.90137455805944, null },
          { "UZS", "Uzbekistan Sum", "\u00d0\u00bb\u00d0\u00b2", "43b, 432", true, null, 82370.86630550427, null },
          { "VEB", "Bolivar", null, null, true, null, null, null },
          { "VND", "Dong", "\u00e2\u201a\u00ab", "20ab", true, null, 233287.9792157567, null },
          { "VUV", "Vatu", null, null, true, null, 1137.0370373507994, null },
          { "WST", "Tala", null, null, true, null, 25.900672039452125, null },
          { "YER", "Yemeni Rial", "\u00ef\u00b7\u00bc", "fdfc", true, null, 2502.9886296432105, null },
          { "ZAL", "Financial Rand", null, null, true, null, null, null },
          { "ZAR", "Rand", "R", "52", true, null, 142.65148341135614, null },
          { "ZMK", "Kwacha", null, null, true, null, 90012.01160760358, null },
          { "ZWD", "Zimbabwe Dollar", "Z$", "5a, 24", true, null, null, null },

  };



  public String getGlyph() {
    return glyph;
  }

  public String getHexRepresentation() {
    return hexRepresentation;
  }

  public boolean isSymbolOnLeft() {
    return symbolOnLeft;
  }

  /**
   * This is null for most rows; both formatters then treat it as 0 digits.
   */
  public Integer getFractionDigits() {
    return fractionDigits;
  }

  /**
   * This is null for rows whose example column is null.
   */
  public BigDecimal getExampleValue() {
    return exampleValue;
  }

  public Formatter getFormatter() {
    return formatter;
  }

  private String glyph;
  private String hexRepresentation;
  private boolean symbolOnLeft;
  private Integer fractionDigits;
  private BigDecimal exampleValue;
  /**
   * Every instance starts with a DefaultFormatter; init replaces it only when a row supplies a
   * non-null formatter.
   */
  private Formatter formatter = new DefaultFormatter();

  /**
   * Implementations receive the rounding mode from the caller and decide for themselves how the
   * unit appears.
   */
  public interface Formatter {
    String format(boolean showUnit, CurrencyQuantity quantity, RoundingMode roundingMode);
  }

  public static class DefaultFormatter implements Currency.Formatter {
    @Override
    public String format(boolean showUnit, CurrencyQuantity quantity, RoundingMode roundingMode) {
      // The quantity's unit must be a Currency; any other UOM fails this cast with a
      // ClassCastException.
      Currency currency = (Currency) quantity.getUom();
      String glyph = currency.getGlyph();
      boolean symbolOnLeft = currency.isSymbolOnLeft();
      Integer fractionDigits = currency.getFractionDigits();
      DecimalFormat formatter = new DecimalFormat();
      BigDecimal bd = quantity.getQuantity();
      // Only rows that give a fraction-digits value (USD, EUR, GBP, CAD) keep decimals; every
      // other currency rounds to a whole number, so 12.5 with HALF_UP prints as "13".
      if (fractionDigits == null) fractionDigits = 0;
      // Minimum and maximum are set equal so the digit count is fixed and trailing zeros are kept:
      // 10 with 2 digits prints as "10.00", not "10".
      formatter.setMaximumFractionDigits(fractionDigits);
      formatter.setMinimumFractionDigits(fractionDigits);
      // Rounding is done here with the caller's mode, so DecimalFormat's own HALF_EVEN default
      // never applies. For example, 2.345 at 2 digits gives 2.35 with HALF_UP, where HALF_EVEN
      // would give 2.34. With RoundingMode.UNNECESSARY, a value that has more digits than the
      // scale throws ArithmeticException.
      bd = bd.setScale(fractionDigits.intValue(), roundingMode);
      // Decimal and grouping separators follow the application locale, not the JVM default, so the
      // same amount can print as "1,234.50" or "1.234,50".
      formatter.setDecimalFormatSymbols(new DecimalFormatSymbols(AppConfig.locale()));
      String s = formatter.format(bd);
      // With a glyph, it is attached without a space: before the number when symbolOnLeft is set,
      // after it otherwise. Without a glyph, the code and a space always go in front, whatever
      // symbolOnLeft says. An example is "USD 10.00" for a currency with no glyph.
      if (!showUnit) {
        return s;
      }
      // Without a glyph the currency code is used as a prefix
      return ((glyph != null) ? (symbolOnLeft ? glyph : "") : (currency.getId() + " ")) + s + ((glyph != null) ? (symbolOnLeft ? "" : glyph) : "");
    }
  }

  /**
   * Used only by rows that name it in the formatter column; digit grouping is left to
   * Utils.formatIndianNumber.
   */
  public static class IndianFormatter implements Formatter {
    @Override
    public String format(boolean showUnit, CurrencyQuantity quantity, RoundingMode roundingMode) {
      Currency currency = (Currency) quantity.getUom();
      // Null fraction digits become 0, the same default as DefaultFormatter. showUnit is not
      // consulted here; the glyph is always passed on.
      return Utils.formatIndianNumber(quantity.getQuantity(), Integer.valueOf(((currency.getFractionDigits() != null) ? currency.getFractionDigits().intValue() : 0)), currency.getGlyph(), currency.isSymbolOnLeft(), false, roundingMode);
    }
  }

  /**
   * Interns the currency with the given code and sets its display properties.
   */
  private static void init(String uomId, String denomination, String glyph, String hexRepresentation, boolean symbolOnLeft, Integer fractionDigits, Double exampleValue, Currency.Formatter formatter) {
    // The cast relies on intern returning an instance of the class it is given. The display fields
    // below are written after interning, so each call overwrites them on the interned instance.
    Currency currency = (Currency) UOM.intern(uomId, denomination, Currency.class);
    currency.glyph = glyph;
    currency.hexRepresentation = hexRepresentation;
    currency.symbolOnLeft = symbolOnLeft;
    currency.fractionDigits = fractionDigits;
    // The table stores example values as doubles, and they are turned into BigDecimal here for
    // getExampleValue.
    currency.exampleValue = Utils.toBigDecimal(exampleValue);
    // A null formatter keeps the DefaultFormatter set by the field initializer, so every currency
    // always has a formatter.
    if (formatter != null) currency.formatter = formatter;
  }

  /**
   * This builds a quantity in this currency from the row's example value; rows without one leave
   * exampleValue null.
   */
  public CurrencyQuantity getExampleQuantity() {
    return Utils.getCurrencyQuantity(exampleValue, this, (Double) null);
  }

  private static void initAll() {
    // Rows are read by position, so every row must keep the column order described above the
    // table.
    for (Object[] spec : specs) {
      try {
        // All casts and conversions run while the arguments are evaluated, before intern. A row
        // with a wrongly typed cell therefore fails before its currency is interned.
        Currency.init(
                (String) spec[0],
                (String) spec[1],
                (String) spec[2],
                (String) spec[3],
                (Boolean) spec[4],
                (Integer) spec[5],
                Utils.toDouble(spec[6]),
                ((spec.length > 7) ? ((Currency.Formatter) spec[7]) : null)
        );
      } catch (Exception e) {
        // A failing row is only printed; the loop goes on, so the other currencies still load and
        // the failed code is not found.
        System.out.println("Panic error during initialisation: " + e);
      }
    }
  }

  /**
   * This returns null both for an unknown code and for a code that belongs to a UOM which is not a
   * Currency.
   */
  public static Currency find(String uomId) {
    UOM uom = UOM.find(uomId);
    if (uom == null) return null;
    if (uom instanceof Currency) return (Currency) uom;
    return null;
  }

  static {
    // The table is loaded when Currency is initialised. A UOM.find for a currency code made before
    // this class has been touched does not see it. Calling Currency.find triggers this block
    // first.
    initAll();
  }

}
