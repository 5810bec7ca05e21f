/*
 * Holds one question and answer pair, grouped under "general" by default.
 */
package global.ibuild.modules.fundimjanja.POJOs

class FAQ(var question: String? = "",
          var answer: String? = "",
          var group: String? = "general"
) {
}
