/*
 * Parses direction names case-sensitively through valueOf; null or empty gives UNKNOWN, and other
 * mismatches throw.
 */
package global.ibuild.libraries.enums;

public enum StatementDirection {

    IN, OUT, UNKNOWN;

    public static StatementDirection get(String key) {
        if (key == null || "".equals(key))
            return UNKNOWN;
        return valueOf(key);
    }
}
