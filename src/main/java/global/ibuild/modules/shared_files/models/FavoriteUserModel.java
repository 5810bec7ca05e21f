/*
 * Turns favorite-user JSON into user models grouped by favorite reason. fromJson walks the
 * top-level keys, treating each key as a reason name and each array value as a list of users. Each
 * user is built by fromJsonInternal, which unwraps a nested "data" object, reuses the interned
 * instance for that user id, and lets AbstractUserModel.fromJson fill the fields. fromJsonl
 * instead builds a fresh instance for a non-null object.
 */
package global.ibuild.modules.shared_files.models;

import com.google.gson.annotations.SerializedName;

import global.ibuild.libraries.AbstractInternableModel;
import global.ibuild.libraries.enums.FavoriteUserReason;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteUserModel extends AbstractUserModel {

    /**
     * The same user id resolves to the same interned instance, so a user listed under several
     * reasons appears as one shared object in each of those lists.
     */
    @SerializedName("user_idd")
    private static FavoriteUserModel fromJsonInternal(JSONObject object) {
        JSONObject data;
        if ((data = Utils.joGet(object, "data", JSONObject.class)) != null) {
            return fromJsonInternal(data); // Restart.
        } else {
            ID.User key                     = Utils.getUserID(object, "id");
            FavoriteUserModel instance      = AbstractInternableModel.find(key, FavoriteUserModel.class);
            if (instance == null)
                instance    = AbstractInternableModel.intern(key, new FavoriteUserModel());
            AbstractUserModel.fromJson(object, instance);
            return instance;
        }
    }



    /**
     * Create a model object from the JSON object
     *
     * @param object
     *        A JSON object laden with info
     *
     * @return A FavoriteUserModel object
     * */
    public static FavoriteUserModel fromJsonl(JSONObject object) {
        // A non-null object gets a new instance on each call that is not interned, so it is a
        // different object from the one fromJsonInternal returns for the same id.
        if(object != null){
            FavoriteUserModel instance  = new FavoriteUserModel();
             AbstractUserModel.fromJson(object, instance );
             return instance;
        }else{
            ID.User key                     = Utils.getUserID(object, "id");
            FavoriteUserModel instance   = AbstractInternableModel.find(key, FavoriteUserModel.class);
            if (instance == null)
                instance    = AbstractInternableModel.intern(key, new FavoriteUserModel());
            AbstractUserModel.fromJson(object, instance);
            return instance;
        }
    }

    /**
     * Reason keys go through FavoriteUserReason.get, and values that are not arrays are skipped.
     * The result is a HashMap, so reason order is not kept, and if two keys resolve to the same
     * reason, the list for the key iterated later replaces the other.
     */
    public static Map<FavoriteUserReason, List<FavoriteUserModel>> fromJson(JSONObject object) {
            Map<FavoriteUserReason, List<FavoriteUserModel>> ret = new HashMap<>();
            if (object != null) {
                Iterator<String> iter = object.keys();
                while (iter.hasNext()) {
                    String reason_str = iter.next();
                    FavoriteUserReason reason = FavoriteUserReason.get(reason_str);
                    JSONArray array = Utils.joGet(object, reason_str, JSONArray.class);
                    if (array != null) {
                        List<FavoriteUserModel> reasonList = new Vector<>();
                        for (int i = 0; i < array.length(); ++i) {
                            reasonList.add(
                                    fromJsonInternal(Utils.jaGet(array, i, JSONObject.class))
                            );
                        }
                        ret.put(reason, reasonList);
                    }
                }
            }
        return ret;
    }

}
