/*
 * Plain holder for one transaction's details, with products and info as string-keyed maps. Unlike
 * the other models here, it has no JSON parsing, no BaseModel parent and is not Serializable.
 */
package global.ibuild.modules.fundimjanja.POJOs

/**
 * Transactions
 */
class Transaction (

    var transaction_id: String? = null,

    var date: String? = null,

    var amount: Double? = 0.0,

    var description: String? = null,

    var reference: String? = null,

    var confirmed: Boolean = false,

    var type: Int? = null,

    var products: Map<String, Product>? = null,

    var hardware_id: String? = null,

    var paid_by: String? = null,

    var info: Map<String, String>? = null
){
    /**
     * Lists every field except info.
     */
    override fun toString(): String {
        return "Transaction(transaction_id=${transaction_id}, date=${date}, amount=${amount}, description=${description}, reference=${reference}, confirmed=${confirmed}, type=${type}, products=${products}, hardware_id=${hardware_id}, paid_by=${paid_by})"
    }

}
