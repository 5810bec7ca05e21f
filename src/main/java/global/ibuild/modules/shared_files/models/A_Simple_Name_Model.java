/*
 * Carries one display name for use as a DisplayableItem; the private name field is written only by
 * setName and read only by getName.
 */
package global.ibuild.modules.shared_files.models;

public class A_Simple_Name_Model implements DisplayableItem {
    private String name;
    public A_Simple_Name_Model (){

    }


    /**
     * All twenty arguments are discarded, so an object built here starts with a null name, just
     * like one from the empty constructor, until setName is called.
     */
    public A_Simple_Name_Model(
            String id,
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
            String spinesCount,
            String imageUrl,
            String isFollowedByUser
    ) {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
