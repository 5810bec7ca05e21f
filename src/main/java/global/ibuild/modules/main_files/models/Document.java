package global.ibuild.modules.main_files.models;

import global.ibuild.libraries.HasLink;
import global.ibuild.modules.plans_module.models.DateObject;
import global.ibuild.modules.projects_module.models.PersonalMedia;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An uploaded file (document or picture) as the server lists it, or one picked on the device and
 * not uploaded yet: then it has a localFilePath and no id. getLocalFile, getCreator and
 * getMediaLink return the same fields as getLocalFilePath, getCreatedBy and getLink.
 */
public class Document extends DateObject implements HasLink, PersonalMedia, Serializable {
    private ID.Document id;
    private String name;
    private String type;
    private String size;
    private String extension;
    private String mimeType;
    private String link;
    private String hash_link;
    private String thumbnail_link;
    private String purpose;
    private String localFilePath;
    private boolean is_image;
    private Double lat;
    private Double lng;
    /**
     * Metres from where it was taken to the site, when the server measured it.
     */
    private Double distance;
    /**
     * Keys that tie a picked file to the form row and session that picked it.
     */
    private Long tracker;
    private Long mapId;

    public Document() {
    }

    /**
     * Reads a server document, or one written by toSerialJSON. The name is "name", else
     * "file_name"; a non-empty hash_link is preferred over link. Missing keys leave their fields
     * null.
     */
    public static Document fromJson(JSONObject json) {
        Document document = new Document();
        if (json == null) return document;
        document.setId(Utils.getDocumentID(json, "id"));
        document.setName(Utils.getString(json, "name", Utils.getString(json, "file_name")));
        document.setType(Utils.getString(json, "type"));
        document.setSize(Utils.getString(json, "size"));
        document.setExtension(Utils.getString(json, "extension"));
        document.setMimeType(Utils.getString(json, "mime_type"));
        document.setHash_link(Utils.getString(json, "hash_link"));
        document.setLink(Utils.present(document.hash_link) ? document.hash_link : Utils.getString(json, "link"));
        document.setThumbnail_link(Utils.getString(json, "thumbnail_link"));
        document.setPurpose(Utils.getString(json, "purpose"));
        document.setLocalFilePath(Utils.getString(json, "local_file_path"));
        Boolean image = Utils.getBoolean(json, "is_image");
        document.setIs_image(image != null ? image : "image".equalsIgnoreCase(document.type)
                || (document.mimeType != null && document.mimeType.startsWith("image/")));
        document.setLat(Utils.getDouble(json, "lat"));
        document.setLng(Utils.getDouble(json, "lng"));
        document.setDistance(Utils.getDouble(json, "distance"));
        document.setTracker(Utils.getLong(json, "tracker"));
        document.setMapId(Utils.getLong(json, "map_id"));
        document.setCreatedAt(Utils.getDate(json, "created_at"));
        document.setCreatedBy(Utils.getUserID(json, "created_by"));
        return document;
    }

    /**
     * Everything fromJson reads, so a document can travel in an intent or a saved form and be read
     * back whole; the creation time goes as epoch milliseconds.
     */
    public JSONObject toSerialJSON() {
        return Utils.jo("id", id == null ? null : id.val(), "name", name, "type", type, "size", size,
                "extension", extension, "mime_type", mimeType, "link", link, "hash_link", hash_link,
                "thumbnail_link", thumbnail_link, "purpose", purpose, "local_file_path", localFilePath,
                "is_image", is_image, "lat", lat, "lng", lng, "distance", distance, "tracker", tracker, "map_id", mapId,
                "created_at", getCreatedAt() == null ? null : getCreatedAt().getTime(),
                "created_by", getCreatedBy() == null ? null : getCreatedBy().val());
    }

    @Override
    public Long getPrimaryId() {
        return id == null ? null : id.val();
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

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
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

    public String getHash_link() {
        return hash_link;
    }

    public void setHash_link(String hash_link) {
        this.hash_link = hash_link;
    }

    public String getThumbnail_link() {
        return thumbnail_link;
    }

    public void setThumbnail_link(String thumbnail_link) {
        this.thumbnail_link = thumbnail_link;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public boolean getIs_image() {
        return is_image;
    }

    public boolean isIs_image() {
        return is_image;
    }

    public void setIs_image(boolean is_image) {
        this.is_image = is_image;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Long getTracker() {
        return tracker;
    }

    public void setTracker(Long tracker) {
        this.tracker = tracker;
    }

    public Long getMapId() {
        return mapId;
    }

    public void setMapId(Long mapId) {
        this.mapId = mapId;
    }

    /**
     * Two documents are the same file: the same server id, or, before upload, the same local file.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Document)) return false;
        Document other = (Document) o;
        if (id != null || other.id != null) return id != null && id.equals(other.id);
        return localFilePath != null && localFilePath.equals(other.localFilePath);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : localFilePath != null ? localFilePath.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "#<Document: " + id + " " + name + ">";
    }
}
