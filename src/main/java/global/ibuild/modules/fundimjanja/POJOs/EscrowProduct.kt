/*
 * Holds one escrow product line with its category, unit, unit price and quantity.
 */
package global.ibuild.modules.fundimjanja.POJOs

class EscrowProduct(
                    var product_id: String = "",
                    var name: String = "",
                    var category: String? = null,
                    var unit: String? = "",
                    var unit_price: Double? = 0.0,
                    var quantity: Double? = 0.0) {

    /**
     * Both secondary constructors leave product_id empty, set unit to null rather than "", and set
     * price and quantity to 0.0.
     */
    constructor(name: String) : this("", name, null, null, 0.0, 0.0) {

    }

    constructor(name: String, category: String) : this("", name, category, null, 0.0, 0.0) {

    }

}
