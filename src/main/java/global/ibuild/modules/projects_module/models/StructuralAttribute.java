/*
 * Holds a structural attribute's ID, name and type. The object is built from JSON by fromJson and
 * exposed to the shared model code through getPrimaryId.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StructuralAttribute extends AbstractModel implements Serializable {

    private ID.StructuralAttribute id;
    private String attributeName;
    private String attributeType;


    @Override
    public Long getPrimaryId() {
        // Returns null rather than failing when no ID has been set, e.g. on a freshly constructed
        // instance.
        if (id == null) {
            return null;
        }
        return id.val();
    }

    public ID.StructuralAttribute getId() {
        return id;
    }

    public void setId(ID.StructuralAttribute id) {
        this.id = id;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }


    public static StructuralAttribute fromJson(JSONObject data) throws JSONException {
        StructuralAttribute attr = new StructuralAttribute();
        attr.setId(Utils.getStructuralAttributeID(data, "id"));
        // org.json's getString throws JSONException for a missing key, so both attribute_name and
        // structural_attribute_type must be present for fromJson to succeed.
        attr.setAttributeName(data.getString("attribute_name"));
        attr.setAttributeType(data.getString("structural_attribute_type"));
        return attr;
    }
}
