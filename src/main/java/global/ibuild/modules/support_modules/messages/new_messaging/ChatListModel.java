/*
 * Holds the data for one chat-list row and implements DisplayableItem so the adapter delegate can
 * claim it. It carries the session code used to fetch messages and open the conversation. It also
 * carries either a user (id, three name parts, avatar) or a business (id, name, avatar). Setters
 * for the name parts and avatars are package-private, while session, ids and business name have
 * public setters.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

class ChatListModel implements DisplayableItem {
    private String session;
    /**
     * The adapter treats null here as a business chat and titles the row with business_name.
     */
    private ID.User user_id;

    private String user_first_name, user_surname, user_last_name, user_avatar;

    private ID.Business business_id;
    private String business_name, business_avatar;

    public String getSession() {
        return session;
    }

    public ID.User getUser_id() {
        return user_id;
    }

    String getUser_first_name() {
        return user_first_name;
    }

    String getUser_surname() {
        return user_surname;
    }

    String getUser_last_name() {
        return user_last_name;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public ID.Business getBusiness_id() {
        return business_id;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public String getBusiness_avatar() {
        return business_avatar;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setUser_id(ID.User user_id) {
        this.user_id = user_id;
    }

    void setUser_first_name(String user_first_name) {
        this.user_first_name = user_first_name;
    }

    void setUser_surname(String user_surname) {
        this.user_surname = user_surname;
    }

    void setUser_last_name(String user_last_name) {
        this.user_last_name = user_last_name;
    }

    void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public void setBusiness_id(ID.Business business_id) {
        this.business_id = business_id;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    void setBusiness_avatar(String business_avatar) {
        this.business_avatar = business_avatar;
    }
}
