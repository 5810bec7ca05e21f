// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): one chat
// message, its fragments and its state.
package com.freshchat.consumer.sdk.beans;

import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one chat message as a plain bean whose fields stay at zero, false or null and whose
 * fragment list stays empty until the setters fill them.
 */
public class Message {

    private long createdMillis;
    private boolean read;
    private boolean agentMessage;
    private int uploadState;
    private String messageUserAlias;
    private List<MessageFragment> messageFragments = new ArrayList<>();

    public long getCreatedMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isAgentMessage() {
        return agentMessage;
    }

    public void setAgentMessage(boolean agentMessage) {
        this.agentMessage = agentMessage;
    }

    /** 1 sent, 0 pending. */
    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getMessageUserAlias() {
        return messageUserAlias;
    }

    public void setMessageUserAlias(String messageUserAlias) {
        this.messageUserAlias = messageUserAlias;
    }

    public List<MessageFragment> getMessageFragments() {
        return messageFragments;
    }

    public void setMessageFragments(List<MessageFragment> messageFragments) {
        this.messageFragments = messageFragments;
    }
}
