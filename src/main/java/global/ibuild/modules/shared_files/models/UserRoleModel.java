/*
 * Defines the fixed set of roles as shared Roles_Model constants, each built from a number added
 * to one id base, so a role's server id follows from its number in the list. Every role but
 * super_admin is built through known() and typed as a plain user role; super_admin gets its own
 * type and label string.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.R;
import global.ibuild.libraries.enums.RoleType;
import global.ibuild.modules.shared_files.ID;

/**
 * The role a user acts as. The app's roles are fixed: their ids are the server's role ids
 * (prefix 390, numbered in this order) and AppConfig's role constants are these instances.
 */
public class UserRoleModel extends Roles_Model {

    /**
     * Role ids are this base plus the role's number: engineer is 39_000_000_000_001 and project is
     * 39_000_000_000_015. Changing the base or a number changes the id sent to and matched from
     * the server.
     */
    private static final long ROLE_ID_BASE = 39_000_000_000_000L;

    /**
     * super_admin keeps number 11 but is built directly, because it carries RoleType.SUPER_ADMIN
     * rather than USER.
     */
    public static final UserRoleModel
            engineer                = known(1, "engineer", R.string.engineer),
            architect               = known(2, "architect", R.string.architect),
            business                = known(3, "business", R.string.business),
            contractor              = known(4, "contractor", R.string.contractor),
            customer                = known(5, "customer", R.string.customer),
            developer               = known(6, "developer", R.string.developer),
            foreman                 = known(7, "foreman", R.string.foreman),
            supervisor              = known(8, "supervisor", R.string.supervisor),
            lender                  = known(9, "lender", R.string.lender),
            supplier                = known(10, "supplier", R.string.supplier),
            super_admin             = new UserRoleModel(ID.Role.wrap(ROLE_ID_BASE + 11), "super_admin", RoleType.SUPER_ADMIN, R.string.role_type_super_admin),
            worker                  = known(12, "worker", R.string.worker),
            developer_staff         = known(13, "developer_staff", R.string.developer_staff),
            developer_administrator = known(14, "developer_administrator", R.string.developer_administrator),
            project                 = known(15, "project", R.string.project);

    UserRoleModel(ID.Role id, String name, RoleType type, int label) {
        super(id, name, type, label);
    }

    /**
     * Builds an ordinary role: base plus number wrapped as a role id, typed RoleType.USER, with
     * the given label resource.
     */
    private static UserRoleModel known(int number, String name, int label) {
        return new UserRoleModel(ID.Role.wrap(ROLE_ID_BASE + number), name, RoleType.USER, label);
    }
}
