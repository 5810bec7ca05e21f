// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): builds the
// view of one message fragment; text fragments become a TextView with id freshchat_text.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;

public class FragmentViewFactory {

    private final Context context;

    public FragmentViewFactory(Context context) {
        this.context = context;
    }

    public View createView(ViewGroup parent, MessageFragment fragment) {
        TextView textView = new TextView(context);
        textView.setId(R.id.freshchat_text);
        textView.setText(fragment.getContent());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
