/*
 * Converts an object to a JSONObject and builds one from JSON.
 */
package global.ibuild.libraries;

import org.json.JSONObject;

public interface JsonSerialisable {
    JsonSerialisable fromJson(JSONObject json);
    JSONObject toJson();
}
