/*
 * Models one uploaded plan image or file, built either empty or from a server JSON object, and
 * exposes it to the rest of the app as linkable, JSON-serialisable personal media. The JSON
 * constructor reads each key into a setter. Geo values go through a sentinel so absent coordinates
 * become null, and the hash link is preferred over the plain link when it is non-empty.
 * Serialisation in both directions is handed to the generic Utils helpers, and the creator comes
 * from the inherited audit fields.
 */
package global.ibuild.modules.plans_module.models;

import global.ibuild.libraries.HasLink;
import global.ibuild.libraries.JsonSerialisable;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.projects_module.models.PersonalMedia;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image extends DateObject implements JsonSerialisable,HasLink, PersonalMedia, Serializable {
    private final static String TAG="Image";
    private ID.Document id;
    private String name;
    private String type;
    private Long size;
    private String extension;
    private String mimeType;
    private String link;
    private String notes;
    private Double lat;
    private Double lng;
    private Double distance;
    private String annotations;
    private String thumbnail_link;
    private String localFilePath;

    public String getThumbnail_link() {
        return thumbnail_link;
    }

    public void setThumbnail_link(final String thumbnail_link) {
        this.thumbnail_link = thumbnail_link;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    @Override
    public String getLocalFile() {
        return localFilePath;
    }

    @Override
    public ID.User getCreator() {
        return getCreatedBy();
    }

    @Override
    public String getMediaLink() {
        return link;
    }

    @Override
    public Long getPrimaryId() {
        return id == null ? null : id.val();
    }

    /**
     * Maps a missing or non-numeric key to null, because org.json's optDouble returns the
     * -1000000.0 default in those cases. For example, {"lat": "abc"} yields null while {"lat":
     * 51.5} yields 51.5. A stored value of exactly -1000000.0 is also read as null.
     */
    private static Double optDouble(final JSONObject jo, final String key) {
        final double val = jo.optDouble(key, -1000000.0);
        return val == -1000000.0 ? null : val;
    }

    public Image(final JSONObject imageObject) {
        // Keys read with getString (name, type, extension, hash_link, mime_type, and link when it
        // is used) are required. A missing one raises JSONException, which is rethrown as a
        // runtime exception carrying this object and the source JSON.
        try {
            setId(Utils.getDocumentID(imageObject,"id"));
            setName(imageObject.getString("name"));
            setType(imageObject.getString("type"));
            setSize(Utils.getLong(imageObject,"size"));
            setLat(optDouble(imageObject,"lat"));
            setLng(optDouble(imageObject,"lng"));
            setDistance(optDouble(imageObject,"distance"));
            setAnnotations(Utils.getString(imageObject,"annotations"));
            setExtension(imageObject.getString("extension"));
            setThumbnail_link(Utils.getString(imageObject,"thumbnail_link"));
            // hash_link must exist even when it is empty. An empty value falls back to link, so
            // hash_link "" with link "a.jpg" gives "a.jpg".
            if(!imageObject.getString("hash_link").equals("")){
                setLink(imageObject.getString("hash_link"));
            }else{
                setLink(imageObject.getString("link"));
            }
            setNotes(Utils.getString(imageObject,"notes"));
            setMimeType(imageObject.getString("mime_type"));
            // Only the creation audit fields are filled here; the updated and archived fields stay
            // null.
            setCreatedAt(Utils.getDate(imageObject,"created_at"));
            setCreatedBy(Utils.getUserID(imageObject,"created_by"));
        }catch (JSONException e){
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, this, imageObject));
        }
    }

    @Override
    public JsonSerialisable fromJson(final JSONObject jo) {
        return Utils.genericFromJson(this, jo);
    }

    @Override
    public JSONObject toJson() {
        return Utils.genericToJson(this);
    }

    @Override
    public String toString() {
        // Produces, for example, "#<Image: a.jpg (51.5, -0.1)>", printing null for a missing
        // coordinate.
        return "#<"+TAG+": "+getLink()+" ("+getLat()+", "+getLng()+")>";
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public boolean okGeo() {
        return Utils.okGeo(lat, lng);
    }

    public Double getLat() {
        return this.lat;
    }

    public void setLat(final Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return this.lng;
    }

    public void setLng(final Double lng) {
        this.lng = lng;
    }

    public String getAnnotations() {
        return this.annotations;
    }

    public void setAnnotations(final String annotations) {
        this.annotations = annotations;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Leaves every field null, apart from the inherited isArchived, which is 0.
     */
    public Image() {

    }

    public ID.Document getId() {
        return id;
    }

    public void setId(ID.Document id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
