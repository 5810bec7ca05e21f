/*
 * Declares two constants, OTHER and SELF, with no behaviour attached.
 */
package global.ibuild.modules.support_modules.messages.model;

public enum UserType {
    OTHER, SELF
}
