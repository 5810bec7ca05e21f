/*
 * Alert holder whose fields default to null, except type, which defaults to 0.
 */
package global.ibuild.modules.fundimjanja.POJOs

class Alert (var id: String? = null, var time: Long? = null, var title: String? = null, var message: String? = null, var type: Int? = 0, var count: Int? = null)
