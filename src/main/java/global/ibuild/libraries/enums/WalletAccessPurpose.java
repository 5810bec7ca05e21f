/*
 * Three constants naming why a wallet is accessed, with no attached behavior.
 */
package global.ibuild.libraries.enums;

public enum WalletAccessPurpose {
    CREATING_JOB,
    REQUESTING_BID,
    RESPONDING_TO_BID
}
