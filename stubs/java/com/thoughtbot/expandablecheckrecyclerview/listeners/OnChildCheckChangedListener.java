// Stand-in for expandablecheckrecyclerview (com.thoughtbot, not served here): a child row's check
// changed, at this flat adapter position.
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

public interface OnChildCheckChangedListener {
    void onChildCheckChanged(View view, boolean checked, int flatPos);
}
