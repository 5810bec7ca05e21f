/*
 * A checklist model built only through fromJSON, because the constructor is private. fromJSON
 * keeps the source object in raw and reads the id, name, business id and description through Utils
 * helpers. It then resolves an item id from one of two keys and parses any nested phases,
 * delegating each element to Phase.fromJSON in array order.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckList {
    private JSONObject raw;

    private ID.CheckList id;
    private String name;

    private ID.Business businessId;
    private String description;
    private List<Phase> phases;
    /**
     * Taken from "project_id" when that yields a value; otherwise from "item_id".
     */
    private Long itemId;

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    private CheckList() { }



    public ID.CheckList getId() { return id; }
    public void setId(ID.CheckList value) { this.id = value; }

    public String getName() { return name; }
    public void setName(String value) { this.name = value; }

    public ID.Business getBusinessId() { return businessId; }
    public void setBusinessId(ID.Business value) { this.businessId = value; }

    public String getDescription() { return description; }
    public void setDescription(String value) { this.description = value; }

    public List<Phase> getPhases() { return phases; }
    public void setPhases(List<Phase> value) { this.phases = value; }

    public Long getItemId() { return itemId; }

    public void setItemId(Long itemId) { this.itemId = itemId; }

    public static CheckList fromJSON(JSONObject json) {
        var p = new CheckList();
        p.setRaw(json);
        p.setId(Utils.getCheckListID(json, "id"));
        p.setName(Utils.getString(json, "name"));
        p.setBusinessId(Utils.getBusinessID(json,"business_id"));
        p.setDescription(Utils.getString(json, "description"));
        p.setItemId(Utils.getLong(json,"project_id"));

        // Fallback example: {"item_id": 7} with no project_id leaves itemId null after the first
        // read, so it becomes 7 here. If both keys are present, project_id wins.
        if(p.itemId == null)
        {
            p.setItemId(Utils.getLong(json,"item_id"));
        }
        // Without a "phases" key the phases list stays null, not empty. When the key is present,
        // each element is parsed in array order.
        if(json.has("phases")) {
            JSONArray phases = Utils.getJSONArray( json, "phases");
            List<Phase> phasesList = new ArrayList<>();
            for(int i = 0; i < phases.length(); i++) {
                phasesList.add(Phase.fromJSON(Utils.getJSONObject(phases, i)));
            }
            p.setPhases(phasesList);
        }
        return p;
    }



}
