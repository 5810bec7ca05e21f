/*
 * Names the four kinds of item a chat can link to, each with a lowercase string that toString
 * returns.
 */
package global.ibuild.modules.support_modules.chats.models

enum class ChatItemType(val type : String) {
    JOB("job"),
    PROJECT("project"),
    SUPPLIER("supplier"),
    CONTRACTOR("contractor");

    override fun toString(): String {
        return type
    }

    companion object {
        /**
         * Matching ignores case, so "Job" finds JOB; null or unknown text gives null.
         */
        fun find(value: String?) : ChatItemType? = when(value?.toLowerCase()) {
            "job" -> JOB
            "project" -> PROJECT
            "supplier" -> SUPPLIER
            "contractor" -> CONTRACTOR
            else -> null
        }
    }
}
