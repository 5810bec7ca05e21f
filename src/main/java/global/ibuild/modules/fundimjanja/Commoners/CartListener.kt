/*
 * A callback contract for cart changes whose default add and remove handlers just call
 * refreshCart.
 */
package global.ibuild.modules.fundimjanja.Commoners

import global.ibuild.modules.fundimjanja.POJOs.ProductSku

interface CartListener {
    fun refreshCart();
    fun addToCart(product: ProductSku?) {
        refreshCart()
    }

    fun removeFromCart(product: ProductSku?) {
        refreshCart()
    }
}
