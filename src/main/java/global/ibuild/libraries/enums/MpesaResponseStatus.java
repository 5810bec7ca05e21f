/*
 * Plain outcome values with no key conversion or localisation, unlike the HasKey enums.
 */
package global.ibuild.libraries.enums;

public enum MpesaResponseStatus {
    TIMEOUT, CANCELLED, FAILED, SUCCESS, UNKNOWN, INVALID_CREDS, _OTHER
}
