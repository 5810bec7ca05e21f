/*
 * Gives read access to a media item's creator, local file and link.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.shared_files.ID

interface PersonalMedia {

    val creator: ID.User?
    val localFile: String?
    val mediaLink: String?
}
