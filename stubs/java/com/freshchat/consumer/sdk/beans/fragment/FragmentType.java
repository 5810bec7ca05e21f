// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): the kinds of
// message fragment, with their wire numbers.
package com.freshchat.consumer.sdk.beans.fragment;

public enum FragmentType {
    TEXT(1);

    private final int value;

    FragmentType(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
