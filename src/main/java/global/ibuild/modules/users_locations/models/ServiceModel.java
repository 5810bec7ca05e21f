/*
 * Builds service models from JSON; the id is read from "service_id" by default, with init falling
 * back to "id", and is checked against ID.Service.
 */
package global.ibuild.modules.users_locations.models;

import global.ibuild.modules.shared_files.ID;

import org.json.JSONObject;

public class ServiceModel extends AbstractSectionOrServiceModel {

    public static ServiceModel fromJson(JSONObject job, String idKey) {
        final ServiceModel result = new ServiceModel();
        result.init(job, idKey, ID.Service.class);
        return result;
    }
    public static ServiceModel fromJson(JSONObject job) {
        return fromJson(job, "service_id");
    }
}
