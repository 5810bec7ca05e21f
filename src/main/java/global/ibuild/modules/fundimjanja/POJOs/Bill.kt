/*
 * Bill line; total_price multiplies unit_price by quantity, so 2.5 and 4 give 10.0.
 */
package global.ibuild.modules.fundimjanja.POJOs

data class Bill(var product: Product? = null, var unit_price: Double = 0.0, var quantity: Double = 0.0) {

    fun total_price(): Double{

        return unit_price * quantity
    }
}
