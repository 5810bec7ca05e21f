package global.ibuild.modules.fundimjanja.Utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the login answer's user object {roles: [{id, name, permissions: [{id, name}]}],
 * businesses: [...]}: which accounts the user holds and what the app may do next.
 */
object LoginUtils {

    /**
     * The login answer says this app version may no longer be used when it carries
     * update_required: true. Then the user is told why (the answer's message) and, when the
     * answer gives an update_url, sent there; the screen closes. Returns true when the caller
     * must stop.
     */
    @JvmStatic
    fun stopIfIncompatible(response: JSONObject?, activity: Activity?): Boolean {
        if (!Utils.getBoolean(response, "update_required", false)) return false
        if (activity == null || activity.isFinishing) return true
        val updateUrl = Utils.getString(response, "update_url")
        AlertDialog.Builder(activity)
                .setMessage(Utils.getString(response, "message"))
                .setCancelable(false)
                .setPositiveButton(R.string.update) { _, _ ->
                    if (Utils.present(updateUrl))
                        Utils.startActivity(activity, Utils.Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                    activity.finish()
                }
                .show()
        return true
    }

    /**
     * The permission names of a role, comma separated, as the session keeps them.
     */
    @JvmStatic
    fun getPermissionsForThisRoleFromArray(permissions: JSONArray?): String {
        return Utils.getPermissionsForThisRoleFromArray(null, permissions)
    }

    /**
     * A copy of the user object whose roles leave out super_admin, so the admin role never
     * decides which account the user enters.
     */
    @JvmStatic
    fun getDataAfterRemovingSuperAdminAccountFromRoles(user: JSONObject?): JSONObject? {
        if (user == null) return null
        val copy = JSONObject(user.toString())
        val roles = JSONArray()
        for (role in roles(user)) if (UserRoleModel.find(role) != AppConfig.super_admin) roles.put(role)
        copy.put("roles", roles)
        return copy
    }

    /**
     * Each personal role (customer, worker, supplier) is one account and each business another.
     */
    @JvmStatic
    fun getIfUserHasMoreThanOneAccount(user: JSONObject?): Boolean {
        val personal = roles(user).map { UserRoleModel.find(it) }
                .filter { it == AppConfig.customer || it == AppConfig.worker || it == AppConfig.supplier }
                .distinct().size
        val businesses = Utils.getJSONArray(user, "businesses")?.length() ?: 0
        return personal + businesses > 1
    }

    @JvmStatic
    fun getIfUserHasCustomerAccount(user: JSONObject?): Boolean = hasRole(user, AppConfig.customer)

    @JvmStatic
    fun getIfUserHasWorkerAccount(user: JSONObject?): Boolean = hasRole(user, AppConfig.worker)

    @JvmStatic
    fun getIfUserHasSupplierAccount(user: JSONObject?): Boolean = hasRole(user, AppConfig.supplier)

    @JvmStatic
    fun getIfUserHasSuperAdminAccount(user: JSONObject?): Boolean = hasRole(user, AppConfig.super_admin)

    @JvmStatic
    fun getIfUserHasBusiness(user: JSONObject?): Boolean {
        return (Utils.getJSONArray(user, "businesses")?.length() ?: 0) > 0
    }

    /**
     * The account the user enters when none was chosen: the first role the app knows, other than
     * super_admin; null when the user holds none.
     */
    @JvmStatic
    fun getWhichUserAccountUserHas(user: JSONObject?): UserRoleModel? {
        return roles(user).map { UserRoleModel.find(it) }.firstOrNull { it != null && it != AppConfig.super_admin }
    }

    private fun hasRole(user: JSONObject?, role: UserRoleModel): Boolean {
        return roles(user).any { UserRoleModel.find(it) == role }
    }

    private fun roles(user: JSONObject?): List<JSONObject> {
        val roles = Utils.getJSONArray(user, "roles") ?: return emptyList()
        return (0 until roles.length()).mapNotNull { Utils.getJSONObject(roles, it) }
    }
}
