/*
 * Plain data holder for one spine post or ad entry in the message list, rendered by
 * SpinePostAdapterDelegate. It has no explicit constructor, so every field is null, or false for
 * progressBar, until its setter is called. Three getters, getOwnerDisplayName, getContenttype and
 * getCalltoaction, are package-private, so only code in this package, such as the delegate, can
 * read them.
 */
package global.ibuild.modules.support_modules.messages.messaging;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

public class T_Spine_SendContent implements DisplayableItem {

	private ID.User ownerId; //OwnerId

	/**
	 * The delegate treats null, an empty string or the text "null" as no name.
	 */
	private String ownerDisplayName; //Owner Name

	private String ownerAvatar;    //Owner Avatar Image

	private String campaigntype;

	/**
	 * Compared with equals, so the match is case-sensitive. It must not be null when the item is
	 * bound.
	 */
	private String contenttype; //"image" shows the file

	/**
	 * When present, the delegate shows this text in the owner-name view.
	 */
	private String description;

	private String link;

	/**
	 * Its length is read when contenttype is "image", so it must not be null in that case.
	 */
	private String file;

	/**
	 * When null or empty, the action button is hidden.
	 */
	private String calltoaction; //Ads Action

	private String isAd;

	private String location; //location

	private String time;


	/**
	 * Whether the progress bar is shown
	 */
	private boolean progressBar;

	public ID.User getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(ID.User ownerId) {
		this.ownerId = ownerId;
	}

	String getOwnerDisplayName() {
		return ownerDisplayName;
	}

	public void setOwnerDisplayName(String ownerDisplayName) {
		this.ownerDisplayName = ownerDisplayName;
	}

	public String getOwnerAvatar() {
		return ownerAvatar;
	}

	public void setOwnerAvatar(String ownerAvatar) {
		this.ownerAvatar = ownerAvatar;
	}

	public String getCampaigntype() {
		return campaigntype;
	}

	public void setCampaigntype(String campaigntype) {
		this.campaigntype = campaigntype;
	}

	String getContenttype() {
		return contenttype;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	String getCalltoaction() {
		return calltoaction;
	}

	public void setCalltoaction(String calltoaction) {
		this.calltoaction = calltoaction;
	}

	public String getIsAd() {
		return isAd;
	}

	public void setIsAd(String isAd) {
		this.isAd = isAd;
	}


	public String getLocation() {
		return location;
	}

	public void setLocation(String islocationAd) {
		this.location = islocationAd;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isProgressBar() {
		return progressBar;
	}

	public void setProgressBar(boolean progressBar) {
		this.progressBar = progressBar;
	}
}
