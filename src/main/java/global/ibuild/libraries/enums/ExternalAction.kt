/*
 * Enum with a single constant; its name is its only data.
 */
package global.ibuild.libraries.enums

enum class ExternalAction {
    pg_bison_contractors
}
