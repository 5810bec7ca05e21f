/*
 * Holds one piecework unit read from JSON by fromJson. Its setters are private, so apart from
 * fromJson callers can only read the fields. An instance made with new Piecework() keeps every
 * field null.
 */
package global.ibuild.modules.timesheets_module.ui.models;

import global.ibuild.libraries.PhysicalUOM;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class Piecework {

    private ID.PieceworkUnit id;
    private String name;
    private String uom_id;
    private PhysicalUOM uom;

    public ID.PieceworkUnit getId() {
        return id;
    }

    private void setId(ID.PieceworkUnit id) {
        this.id = id;
    }

    /**
     * Prefers the unit of measure's localized name. The raw name from the JSON is returned only
     * when uom is null.
     */
    public String getName() {
        if (uom != null) return uom.getLocalized_name();
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getUom_id() {
        return uom_id;
    }

    private void setUom_id(String uom_id) {
        this.uom_id = uom_id;
    }

    public PhysicalUOM getUom() {
        return uom;
    }

    private void setUom(PhysicalUOM uom) {
        this.uom = uom;
    }

    public static Piecework fromJson(JSONObject obj) {
        Piecework newPiecework = new Piecework();

        newPiecework.setId(Utils.getPieceworkUnitID(obj, "id"));
        newPiecework.setName(Utils.getString(obj,"name"));
        newPiecework.setUom_id(Utils.getString(obj,"uom_id"));
        // The uom object goes through PhysicalUOM.intern. If that yields null, getName falls back
        // to the name field set on the line above.
        newPiecework.setUom(PhysicalUOM.intern(Utils.getJSONObject(obj,"uom")));


        return newPiecework;
    }
}
