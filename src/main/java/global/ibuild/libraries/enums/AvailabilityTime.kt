/*
 * Names three times of day; toString keeps the default constant name.
 */
package global.ibuild.libraries.enums

enum class AvailabilityTime {
    Morning,
    Afternoon,
    Evening;

    override fun toString(): String {
        return super.toString()
    }
}
