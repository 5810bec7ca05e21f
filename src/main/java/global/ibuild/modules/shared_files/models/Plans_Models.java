/*
 * Plan model holding an id, a name and a URL, with the numeric primary key derived from the id.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;

public class Plans_Models extends AbstractModel{
    private ID.Plan id;
    private String planName;
    private String planUrl;

    public Plans_Models() {
    }

    public Plans_Models(String id, String Title, String age, String groupName, String topicLink, String hashtag, String groupId, String adminId, String adminAvatar, String adminUsername, String adminDisplayName, String privacy, String Description, String membersCount, String isRequesting, String isAuthorized, String followersCount, String spinesCount, String imageUrl, String isFollowedByUser) {
    }

    public ID.Plan getId() {
        return id;
    }

    /**
     * Null when no id is set; otherwise the number built from id.val().
     */
    @Override
    public Long getPrimaryId() {
        return id == null ? null : Long.valueOf(id.val());
    }

    public void setId(ID.Plan id) {
        this.id = id;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanUrl() {
        return planUrl;
    }

    public void setPlanUrl(String planUrl) {
        this.planUrl = planUrl;
    }
}
