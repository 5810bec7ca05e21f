package global.ibuild.modules.shared_files.models;

import android.content.Context;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.enums.RoleType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A role a user can hold, as the server lists it: id, name and type. Each role exists once, as a
 * UserRoleModel kept in this registry by id and by name, so roles compare by identity
 * (role == AppConfig.contractor). The server's roles are the app's known roles; any other role the
 * server names is added to the registry when first seen.
 */
public abstract class Roles_Model extends AbstractModel {

    private static final Map<Long, UserRoleModel> BY_ID = new HashMap<>();
    private static final Map<String, UserRoleModel> BY_NAME = new HashMap<>();

    private ID.Role id;
    private final String name;
    private RoleType type;
    /**
     * String resource of the role's name in the user's language; 0 for roles the app does not
     * know, which show their server name.
     */
    private final int label;

    Roles_Model(ID.Role id, String name, RoleType type, int label) {
        this.name = key(name);
        this.type = type;
        this.label = label;
        setId(id);
        synchronized (BY_ID) {
            if (this.name != null && !BY_NAME.containsKey(this.name)) BY_NAME.put(this.name, (UserRoleModel) this);
        }
    }

    /**
     * "Super Admin", "super_admin" and " SUPER-ADMIN" all give "super_admin".
     */
    private static String key(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.US).replace(' ', '_').replace('-', '_');
    }

    @Override
    public Long getPrimaryId() {
        return id == null ? null : id.val();
    }

    public ID.Role getId() {
        return id;
    }

    /**
     * Gives the role its server id; the registry then finds it by that id unless another role
     * already holds it.
     */
    public void setId(ID.Role id) {
        this.id = id;
        if (id == null) return;
        synchronized (BY_ID) {
            if (!BY_ID.containsKey(id.val())) BY_ID.put(id.val(), (UserRoleModel) this);
        }
    }

    public String getName() {
        return name;
    }

    public String getCanonicalName() {
        return name;
    }

    public RoleType getType() {
        return type;
    }

    /**
     * Roles held inside a business (contractor, developer staff ...) rather than by a person on
     * their own (customer, worker, supplier).
     */
    public boolean isBusinessType() {
        return this != UserRoleModel.customer && this != UserRoleModel.worker && this != UserRoleModel.supplier
                && this != UserRoleModel.super_admin && this != UserRoleModel.project && type == RoleType.USER;
    }

    /**
     * The role's name in the user's language; an unknown role shows its server name, capitalised.
     */
    public String localise(Context context) {
        if (label != 0 && context != null) return context.getString(label);
        if (name == null) return "";
        String words = name.replace('_', ' ');
        return words.isEmpty() ? words : words.substring(0, 1).toUpperCase(Locale.getDefault()) + words.substring(1);
    }

    public String getLocalizedName(Context context) {
        return localise(context);
    }

    @Override
    public String toString() {
        return "#<" + getClass().getSimpleName() + ": " + name + " " + id + ">";
    }

    /**
     * Registers the app's roles (by loading UserRoleModel) before the first lookup, so a lookup
     * never makes a second instance of a known role.
     */
    private static void loadKnownRoles() {
        if (UserRoleModel.project == null) throw new IllegalStateException("Roles looked up while they are being registered");
    }

    /**
     * The role of that name (any case, spaces or underscores), or null.
     */
    public static UserRoleModel find(String name) {
        loadKnownRoles();
        synchronized (BY_ID) {
            return name == null ? null : BY_NAME.get(key(name));
        }
    }

    /**
     * The role with that id, or null.
     */
    public static UserRoleModel find(ID.Role id) {
        loadKnownRoles();
        synchronized (BY_ID) {
            return id == null ? null : BY_ID.get(id.val());
        }
    }

    /**
     * The role a server role object {id, name, ...} stands for: by id, else by name; null when it
     * names no role.
     */
    public static UserRoleModel find(JSONObject role) {
        if (role == null) return null;
        UserRoleModel found = find(Utils.getRoleID(role, "id"));
        return found != null ? found : find(Utils.getString(role, "name"));
    }

    /**
     * The role for a server role object, registered if new, with its type updated from the
     * object's "type" when given.
     */
    public static UserRoleModel fromJson(JSONObject role) {
        UserRoleModel model = intern(role);
        String type = Utils.getString(role, "type");
        if (model != null && type != null) ((Roles_Model) model).type = RoleType.get(type);
        return model;
    }

    /**
     * The role for a server role object, registered if new.
     */
    public static UserRoleModel intern(JSONObject role) {
        if (role == null) return null;
        ID.Role id = Utils.getRoleID(role, "id");
        return intern(id == null ? null : id.val(), Utils.getString(role, "name"));
    }

    /**
     * The role with that id (else that name), registered under both when new. A known role keeps
     * its own name.
     */
    public static UserRoleModel intern(Long id, String name) {
        ID.Role roleId = id == null ? null : ID.Role.wrap(id);
        loadKnownRoles();
        synchronized (BY_ID) {
            UserRoleModel found = roleId != null ? find(roleId) : null;
            if (found == null) found = find(name);
            if (found == null) return new UserRoleModel(roleId, name, RoleType.USER, 0);
            if (found.getId() == null && roleId != null) found.setId(roleId);
            return found;
        }
    }
}
