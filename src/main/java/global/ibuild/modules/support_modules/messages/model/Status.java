/*
 * Names the two states a message can report: SENT or DELIVERED.
 */
package global.ibuild.modules.support_modules.messages.model;

public enum Status {
    SENT,
    DELIVERED
}
