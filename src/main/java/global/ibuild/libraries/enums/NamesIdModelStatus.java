/*
 * A two-state completion flag with no key or label conversion.
 */
package global.ibuild.libraries.enums;

public enum NamesIdModelStatus {
    COMPLETED, NOT_COMPLETED
}
