/*
 * Holds one notification record, built from a server JSON object by the static fromJson factory
 * and otherwise read and written through plain getters and setters. fromJson copies the id, owner,
 * type, status, dates, title and message through Utils helpers, and parses payload, resource_ids
 * and resource_names from string values into JSONObjects. It sets every field except userId.
 */
package global.ibuild.modules.support_modules.notifications.models;

import global.ibuild.libraries.enums.NotificationType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private ID.Notification id;
    private NotificationType type;
    private String status;
    private Date updated_at;
    private Date created_at;
    private ID.User user_id;
    /**
     * Like resource_names and payload, this is parsed from a string value of the source JSON
     * rather than read as a nested object.
     */
    private JSONObject resource_ids;
    private JSONObject resource_names;
    private JSONObject payload;
    private String title;
    private String message;
    /**
     * This is a second user-id field, separate from user_id. fromJson never sets it, so it stays
     * null unless setUserId is called.
     */
    private ID.User userId;

    public ID.Notification getId() {
        return id;
    }

    public void setId( ID.Notification id) {
        this.id = id;
    }
    public ID.User getUser_id() {
        return user_id;
    }

    public void setUser_id( ID.User user_id) {
        this.user_id = user_id;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public JSONObject getResource_ids() {
        return resource_ids;
    }

    public void setResource_ids(JSONObject resource_ids) {
        this.resource_ids = resource_ids;
    }

    public JSONObject getResource_names() {
        return resource_names;
    }

    public void setResource_names(JSONObject resource_names) {
        this.resource_names = resource_names;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public  ID.User getUserId() {
        return userId;
    }

    public void setUserId( ID.User userId) {
        this.userId = userId;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Reads each field by key from the given object and returns a new, fully populated
     * Notification. A bad JSON string in the nested fields is printed, not thrown, so a
     * Notification is still returned.
     */
    public static Notification fromJson(JSONObject from) {
    Notification to = new Notification();
        to.setId(Utils.getNotificationID(from,"id"));
        to.setUser_id(Utils.getUserID(from,"user_id"));
        // The enum value is looked up from the raw "type" string, so the mapping of strings to
        // types lives in NotificationType.get.
        to.setType(NotificationType.get(Utils.getString(from,"type")));
        to.setStatus(Utils.getString(from,"status"));

        String payload = Utils.getString(from,"payload");
        String resource_ids = Utils.getString(from,"resource_ids");
        String resource_names = Utils.getString(from,"resource_names");

        // All three parses share one try block. If payload fails, all three stay null. If
        // resource_ids fails, payload is set but resource_ids and resource_names stay null.
        try {
            to.setPayload(new JSONObject(payload));
            to.setResource_ids(new JSONObject(resource_ids));
            to.setResource_names(new JSONObject(resource_names));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These fields are read after the try block, so they are filled even when the nested JSON
        // fails to parse.
        to.setCreated_at(Utils.getDate(from,"created_at"));
        to.setUpdated_at(Utils.getDate(from,"updated_at"));
        to.setTitle(Utils.getString(from,"title"));
        to.setMessage(Utils.getString(from,"message"));

    return to;
    }
}
