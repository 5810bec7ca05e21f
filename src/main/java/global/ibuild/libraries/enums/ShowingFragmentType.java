/*
 * Declares five lower-case constants, including _OTHER, with no key or label mapping.
 */
package global.ibuild.libraries.enums;

public enum ShowingFragmentType {
    all,
    name,
    location,
    generaltype,
    _OTHER
}
