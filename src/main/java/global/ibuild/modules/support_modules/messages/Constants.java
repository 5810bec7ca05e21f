/*
 * Log tag shared by the messages package.
 */
package global.ibuild.modules.support_modules.messages;

class Constants {

    public static final String TAG = "chatbubbles";
}
