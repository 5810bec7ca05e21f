package global.ibuild.modules.support_modules.notifications.models;

import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to the notifications list: its "data" array, each entry read by Notification.fromJson.
 * Entries that are not objects are skipped.
 */
public class NotificationsResponseModel {
    private final List<Notification> data = new ArrayList<>();

    public List<Notification> getData() {
        return data;
    }

    public static NotificationsResponseModel fromJson(JSONObject response) {
        NotificationsResponseModel model = new NotificationsResponseModel();
        JSONArray items = Utils.getDataArray(response);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = Utils.getJSONObject(items, i);
            if (item != null) model.data.add(Notification.fromJson(item));
        }
        return model;
    }
}
