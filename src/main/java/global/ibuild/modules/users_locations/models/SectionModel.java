/*
 * Builds section models from JSON; the id is read from "section_id" by default, with init falling
 * back to "id", and is checked against ID.Section.
 */
package global.ibuild.modules.users_locations.models;

import global.ibuild.modules.shared_files.ID;

import org.json.JSONObject;

public class SectionModel extends AbstractSectionOrServiceModel {

    public static SectionModel fromJson(JSONObject job, String idKey) {
        final SectionModel result = new SectionModel();
        result.init(job, idKey,ID.Section.class);
        return result;
    }
    public static SectionModel fromJson(JSONObject job) {
        return fromJson(job, "section_id");
    }

}
