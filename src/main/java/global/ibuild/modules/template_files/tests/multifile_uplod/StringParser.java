/*
 * Pulls single fields out of a JSON response string: getCode returns the integer "kode" as text,
 * and getMessage returns the string "pesan".
 */
package global.ibuild.modules.template_files.tests.multifile_uplod;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import org.json.JSONObject;

class StringParser {
    /**
     * Any exception, such as unparseable JSON, a missing key or a wrong type, is passed to
     * ExceptionHandler with the raw response, and the method then returns an empty string.
     */
    public static String getCode(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            return String.valueOf(obj.getInt("kode"));
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, response);
        }
        return "";
    }

    public static String getMessage(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            return obj.getString("pesan");
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, response);
        }
        return "";
    }
}
