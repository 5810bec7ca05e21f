/*
 * Holds one chat message as a plain bean: the list reads its text, user type, status, posted date
 * and subject through getters, and the server's fields are filled through setters. Every field
 * stays null, or 0 for the time, until it is set, so readers must cope with missing values, as
 * ChatListAdapter does for the text.
 */
package global.ibuild.modules.support_modules.messages.model;

import global.ibuild.modules.shared_files.ID;

/**
 * One message of a legacy server chat: what the list shows (text, whose it is, its state and
 * time) and the fields the server sends with it.
 */
public class ChatMessage {
    private String messageText;
    /**
     * Decides the bubble side in ChatListAdapter: SELF goes right, and anything else, null
     * included, goes left.
     */
    private UserType userType;
    /**
     * Only DELIVERED counts as sent in the list; null or any other state shows as pending.
     */
    private Status messageStatus;
    /**
     * Kept as a number beside datePosted, the text the list shows; nothing here keeps the two in
     * step.
     */
    private long messageTime;
    private String datePosted;
    private ID.User senderId;
    private String senderDisplaName;
    private String senderAvatar;
    private ID.User recipientId;
    private String recipientDisplaName;
    private String recipientAvatar;
    private String subject;
    private String content;
    /**
     * This flag and isRead are kept as the strings received, not parsed into booleans.
     */
    private String hasAttachment;
    private String type;
    private String link;
    private String isRead;

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public Status getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Status messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getDatePosted() {
        return datePosted;
    }

    public void setDatePosted(String datePosted) {
        this.datePosted = datePosted;
    }

    public void setSenderId(ID.User senderId) {
        this.senderId = senderId;
    }

    public void setSenderDisplaName(String senderDisplaName) {
        this.senderDisplaName = senderDisplaName;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public void setRecipientId(ID.User recipientId) {
        this.recipientId = recipientId;
    }

    public void setRecipientDisplaName(String recipientDisplaName) {
        this.recipientDisplaName = recipientDisplaName;
    }

    public void setRecipientAvatar(String recipientAvatar) {
        this.recipientAvatar = recipientAvatar;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHasAttachment(String hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
