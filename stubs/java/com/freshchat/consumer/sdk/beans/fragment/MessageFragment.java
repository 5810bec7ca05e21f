// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): one part of
// a message, its type (FragmentType.asInt()) and its content.
package com.freshchat.consumer.sdk.beans.fragment;

public class MessageFragment {

    private final int fragmentType;
    private final String content;

    public MessageFragment(int fragmentType, String content) {
        this.fragmentType = fragmentType;
        this.content = content;
    }

    public int getFragmentType() {
        return fragmentType;
    }

    public String getContent() {
        return content;
    }
}
