/*
 * Holds one negotiation discussion message as a plain data object that a list adapter can show as
 * a DisplayableItem. fromJSON builds an instance from a JSONObject by reading each field under its
 * own key through the matching Utils helper, such as getMessageID, getDate, getUserID or
 * getString. The getters and setters only read and write fields, with no checks or conversions.
 * Fields that fromJSON does not read keep their defaults until a setter runs: null for object
 * fields and false for is_archived.
 */
package global.ibuild.modules.support_modules.messages.messaging;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class A_NegotiationDiscussion_Model implements DisplayableItem {

	/**
	 * Participant names are kept as separate first, surname and last-name strings for the receiver
	 * and the sender, and nothing here joins them.
	 */
	private String receiver_user_first_name;

	private Date created_at;

	/**
	 * Stored as the raw string from the JSON, unlike created_at, which fromJSON reads as a Date
	 * through Utils.getDate.
	 */
	private String read_at;

	private String sender_user_surname;

	private String sender_user_last_name;

	private Date archived_at;

	private ID.Message id;

	private String sender_business_name;

	/**
	 * This is a primitive, so it is false until setIs_archived is called; fromJSON never sets it.
	 */
	private boolean is_archived;

	private String receiver_user_last_name;

	private ID.User updated_by;

	private String session;

	/**
	 * This is boxed, unlike is_archived, so it can hold null when nothing has set it.
	 */
	private Boolean is_read;

	private String receiver_user_surname;

	private ID.User read_by;

	private String sender_user_first_name;

	private Date updated_at;

	private String receiver_business_name;

	private ID.Business receiver_business_id;

	private ID.User receiver_user_id;

	private ID.User archived_by;

	private ID.Business sender_business_id;

	private ID.User sender_user_id;

	private String message;
	/**
	 * fromJSON never fills this list, so it stays null until setFiles is called.
	 */
	private ArrayList<A_Simple_Name_Model> files;

	/**
	 * Boxed, so it can be null when it has not been set.
	 */
	private Integer message_count;

	public A_NegotiationDiscussion_Model() {
	}

	public A_NegotiationDiscussion_Model(
			Long id,
			String Title,
			String age,
			String groupName,
			String topicLink,
			String hashtag,
			String groupId,
			String adminId,
			String adminAvatar,
			String adminUsername,
			String adminDisplayName,
			String privacy,
			String Description,
			String membersCount,
			String isRequesting,
			String isAuthorized,
			String followersCount,
			String modelsCount,
			String imageUrl,
			String isFollowedByUser) {
	}

	public ID.Message getId() {
		return id;
	}

	public String getSession() {
		return session;
	}

	public ID.User getSender_user_id() {
		return sender_user_id;
	}

	public ID.Business getSender_business_id() {
		return sender_business_id;
	}

	public ID.User getReceiver_user_id() {
		return receiver_user_id;
	}

	public ID.Business getReceiver_business_id() {
		return receiver_business_id;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Builds a new model from one JSON object. Each call gets a fresh instance, and the input
	 * object is only read.
	 */
	public static A_NegotiationDiscussion_Model fromJSON(JSONObject obj) {
		A_NegotiationDiscussion_Model model = new A_NegotiationDiscussion_Model();
		// Each setter receives the value stored under the key of the same name. How a missing or
		// mistyped key is handled is up to the Utils helper that reads it.
		model.setId(Utils.getMessageID(obj, "id"));
		model.setCreated_at(Utils.getDate(obj, "created_at"));
		model.setIs_read(Utils.getBoolean(obj, "is_read"));
		model.setRead_at(Utils.getString(obj, "read_at"));

		model.setMessage(Utils.getString(obj, "message"));
		model.setReceiver_business_id(Utils.getBusinessID(obj, "receiver_business_id"));
		model.setReceiver_business_name(Utils.getString(obj, "receiver_business_name"));
		model.setReceiver_user_first_name(Utils.getString(obj, "receiver_user_first_name"));
		model.setReceiver_user_id(Utils.getUserID(obj, "receiver_user_id"));
		model.setReceiver_user_last_name(Utils.getString(obj, "receiver_user_last_name"));
		model.setReceiver_user_surname(Utils.getString(obj, "receiver_user_surname"));
		model.setSender_business_id(Utils.getBusinessID(obj, "sender_business_id"));
		model.setSender_business_name(Utils.getString(obj, "sender_business_name"));
		model.setSender_user_first_name(Utils.getString(obj, "sender_user_first_name"));
		model.setSender_user_id(Utils.getUserID(obj, "sender_user_id"));
		model.setSender_user_last_name(Utils.getString(obj, "sender_user_last_name"));
		model.setSender_user_surname(Utils.getString(obj, "sender_user_surname"));
		// fromJSON does not read session, read_by, updated_by, updated_at, archived_by,
		// archived_at, is_archived or files.
		model.setMessage_count(Utils.getInteger(obj, "message_count"));


		return model;
	}

	public ID.User getRead_by() {
		return read_by;
	}

	public String getRead_at() {
		return read_at;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public ID.User getUpdated_by() {
		return updated_by;
	}

	public Date getUpdated_at() {
		return updated_at;
	}

	/**
	 * Returns false for any model built by fromJSON, because that method never sets the flag.
	 */
	public boolean getIs_archived() {
		return is_archived;
	}

	public ID.User getArchived_by() {
		return archived_by;
	}

	public Date getArchived_at() {
		return archived_at;
	}

	public String getSender_user_first_name() {
		return sender_user_first_name;
	}

	public String getSender_user_surname() {
		return sender_user_surname;
	}

	public String getSender_user_last_name() {
		return sender_user_last_name;
	}

	public String getReceiver_user_first_name() {
		return receiver_user_first_name;
	}

	public String getReceiver_user_surname() {
		return receiver_user_surname;
	}

	public String getReceiver_user_last_name() {
		return receiver_user_last_name;
	}

	public String getSender_business_name() {
		return sender_business_name;
	}

	public String getReceiver_business_name() {
		return receiver_business_name;
	}

	/**
	 * May return null, so a caller that unboxes the value into a boolean must check for null
	 * first.
	 */
	public Boolean getIs_read() {
		return is_read;
	}

	public void setId(ID.Message id) {
		this.id = id;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setSender_user_id(ID.User sender_user_id) {
		this.sender_user_id = sender_user_id;
	}

	public void setSender_business_id(ID.Business sender_business_id) {
		this.sender_business_id = sender_business_id;
	}

	public void setReceiver_user_id(ID.User receiver_user_id) {
		this.receiver_user_id = receiver_user_id;
	}

	public void setReceiver_business_id(ID.Business receiver_business_id) {
		this.receiver_business_id = receiver_business_id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setIs_read(Boolean is_read) {
		this.is_read = is_read;
	}

	public void setRead_by(ID.User read_by) {
		this.read_by = read_by;
	}

	public void setRead_at(String read_at) {
		this.read_at = read_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public void setUpdated_by(ID.User updated_by) {
		this.updated_by = updated_by;
	}

	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}

	public void setIs_archived(boolean is_archived) {
		this.is_archived = is_archived;
	}

	public void setArchived_by(ID.User archived_by) {
		this.archived_by = archived_by;
	}

	public void setArchived_at(Date archived_at) {
		this.archived_at = archived_at;
	}

	public void setSender_user_first_name(String sender_user_first_name) {
		this.sender_user_first_name = sender_user_first_name;
	}

	public void setSender_user_surname(String sender_user_surname) {
		this.sender_user_surname = sender_user_surname;
	}

	public void setSender_user_last_name(String sender_user_last_name) {
		this.sender_user_last_name = sender_user_last_name;
	}

	public void setReceiver_user_first_name(String receiver_user_first_name) {
		this.receiver_user_first_name = receiver_user_first_name;
	}

	public void setReceiver_user_surname(String receiver_user_surname) {
		this.receiver_user_surname = receiver_user_surname;
	}

	public void setReceiver_user_last_name(String receiver_user_last_name) {
		this.receiver_user_last_name = receiver_user_last_name;
	}

	public void setSender_business_name(String sender_business_name) {
		this.sender_business_name = sender_business_name;
	}

	public void setReceiver_business_name(String receiver_business_name) {
		this.receiver_business_name = receiver_business_name;
	}

	public Integer getMessage_count() {
		return message_count;
	}

	/**
	 * Returns the stored list reference itself, so changes the caller makes to it also change this
	 * model.
	 */
	public ArrayList<A_Simple_Name_Model> getFiles() {
		return files;
	}

	/**
	 * Stores the given list reference without copying it.
	 */
	public void setFiles(ArrayList<A_Simple_Name_Model> files) {
		this.files = files;
	}

	public void setMessage_count(Integer message_count) {
		this.message_count = message_count;
	}
}
