// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): the SDK's
// settings; only whether team-member names and photos are shown, kept in the "freshchat_config"
// preferences (default true).
package com.freshchat.consumer.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {

    private static AppConfig instance;

    private final SharedPreferences preferences;

    private AppConfig(Context context) {
        preferences = context.getSharedPreferences("freshchat_config", Context.MODE_PRIVATE);
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isTeamMemberInfoVisible() {
        return preferences.getBoolean("team_member_info_visible", true);
    }
}
