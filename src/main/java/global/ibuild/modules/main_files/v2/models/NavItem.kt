/*
 * Describes one navigation entry: a title with optional icon, description, direction, serializable
 * extras and password-lock settings.
 */
package global.ibuild.modules.main_files.v2.models

import java.io.Serializable

data class NavItem constructor(val title:String,
                    val icon:Int? = null,
                    val desc:String? = null,
                    var direction:Int? = null,
                    var extras:List<Pair<String, Serializable>>? = null,
                    var lockable:Boolean = false,
                    var lockPassword:String? = null)
