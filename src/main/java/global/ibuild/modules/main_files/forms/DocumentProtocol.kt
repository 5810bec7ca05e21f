/*
 * Contract for passing documents in; getAddedDocuments returns null unless it is overridden.
 */
package global.ibuild.modules.main_files.forms

import global.ibuild.modules.main_files.models.Document

interface DocumentProtocol {

    fun addDocuments(docs: List<Document>?)

    fun getAddedDocuments(): List<Document>? = null
}
