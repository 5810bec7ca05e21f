/*
 * Declares API, an empty annotation type with no elements.
 */
package global.ibuild.libraries;

public @interface API {
}
