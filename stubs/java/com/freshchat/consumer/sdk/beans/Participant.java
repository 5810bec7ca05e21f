// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): a team
// member taking part in a conversation.
package com.freshchat.consumer.sdk.beans;

public class Participant {

    private String name;
    private String profilePicUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
