/*
 * Lists the kinds of search target, each paired with a fixed integer code.
 */
package global.ibuild.modules.fundimjanja.POJOs

enum class SearchType(val type: Int) {
    PRODUCT(0),
    SUPPLIER(1),
    LOCATION(2);

}
