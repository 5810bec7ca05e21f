/*
 * Shows a one-to-one chat with the user whose id and name arrive as intent extras. onCreate wires
 * up the toolbar, list, input box and send button, then getAllMessagesData fetches the
 * conversation with Volley. processMessagesData turns each JSON item into a ChatMessage in the
 * shared chatMessages list that ChatListAdapter renders. Typing toggles the send icon through the
 * TextWatcher. Tapping send appends a local message and, if the network was available at creation,
 * posts it through postMessageData, whose reply goes to processPostedMessagesData. The activity
 * registers with NotificationCenter for id 999 in onCreate, unregisters in onDestroy, and redraws
 * the list on each such notification.
 */
package global.ibuild.modules.support_modules.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.model.ChatMessage;
import global.ibuild.modules.support_modules.messages.model.Status;
import global.ibuild.modules.support_modules.messages.model.UserType;
import global.ibuild.modules.support_modules.messages.widgets.SizeNotifierRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the layout's size delegate, so height changes reach onSizeChanged, and as a
 * NotificationCenter delegate, so notifications reach didReceivedNotification.
 */
public class MessageMainActivity extends IbuildAppCompatActivity implements SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Last known keyboard state; onSizeChanged reads the old value before overwriting it, so a
     * height is saved only when the keyboard was already showing.
     */
    private boolean keyboardVisible;
    private ListView chatListView;
    private ImageView enterChatView1;
    private SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
    private iBUILDEditText chatEditText1;
    /**
     * Backing list shared by reference with listAdapter; every add must be followed by
     * notifyDataSetChanged before the list shows it.
     */
    private ArrayList<ChatMessage> chatMessages;
    private ChatListAdapter listAdapter;
    /**
     * Sampled once in onCreate and not rechecked by sendMessage, so connectivity changes after
     * start are not seen.
     */
    private boolean isNetworkAvailable;
    /**
     * Id of the conversation partner from the intent; used as the receiver in both request URLs
     * and compared with senderId to decide which side a fetched message belongs to.
     */
    private ID.User user_id;
    private SessionManager session;

    /**
     * Returns false for every key, so the edit text keeps its default key handling.
     */
    private View.OnKeyListener keyListener = (v, keyCode, event) -> false;

    private IbuildClickListener clickListener = new IbuildClickListener(this) {

        @Override
        public void Click(View v) {

            // Only the send button triggers sending, and the text is tagged UserType.OTHER here.
            // The field is cleared after any click routed here, even when the input is
            // whitespace-only and sendMessage ignores it.
            if (v == enterChatView1) {
                sendMessage(chatEditText1.getText().toString(), UserType.OTHER);
            }
            chatEditText1.setText("");
        }
    };

    private final TextWatcher watcher1 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String message = chatEditText1.getText().toString();
            // Only switches to the active icon; the plain icon is restored in afterTextChanged
            // once the text becomes empty.
            if (!message.equals("")) {
                enterChatView1.setImageResource(R.drawable.ic_chat_send_active);
            } else {
                Utils.doNothing();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Runs after every edit, so it keeps the icon in sync on its own: empty text shows the
            // plain icon, and anything else shows the active one.
            if (s.length() == 0) {
                enterChatView1.setImageResource(R.drawable.ic_chat_send);
            } else {
                enterChatView1.setImageResource(R.drawable.ic_chat_send_active);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messagebox_main);

        isNetworkAvailable = RssConnectionDetector.isConnectingToInternet(getApplicationContext());
        final Intent intent = getIntent();
        // Read before any request is built, because getAllMessagesData at the end of onCreate uses
        // this field.
        user_id = ID.User.wrap(Utils.getIntentLong(intent, ExtrasTag.user_id));
        String user_name = Utils.getIntentString(intent, ExtrasTag.user_name);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionbar = getSupportActionBar();
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, which is
        // why it can be used without a null check.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        // The platform title is hidden; the name is shown in the custom toolbar title view
        // instead, with the subtitle view hidden.
        actionbar.setDisplayShowTitleEnabled(false);
        final iBUILDTextView chatTitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_title);
        final iBUILDTextView chatSubtitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_subtitle);
        chatTitle.setText(user_name);
        chatTitle.setMaxLines(2);
        chatTitle.setTypeface(AppConfig.getAppFont(this));
        chatSubtitle.setVisibility(View.GONE);
        // Stores the status bar height in a static field of AndroidUtilities for use elsewhere.
        AndroidUtilities.statusBarHeight = getStatusBarHeight();
        session = SessionManager.session();
        actionbar.setTitle(user_name);
        chatMessages = new ArrayList<>();
        chatListView = (ListView) findViewById(R.id.chat_list_view);
        chatEditText1 = (iBUILDEditText) findViewById(R.id.chat_edit_text1);
        enterChatView1 = (ImageView) findViewById(R.id.enter_chat1);
        ImageView emojiButton = (ImageView) findViewById(R.id.emojiButton);
        emojiButton.setVisibility(View.GONE);

        // The adapter holds the same chatMessages list, so later adds appear as soon as
        // notifyDataSetChanged is called.
        listAdapter = new ChatListAdapter(chatMessages, this);
        chatListView.setAdapter(listAdapter);
        // Always-scroll transcript mode together with stack-from-bottom keeps the newest message
        // in view whenever the adapter reports a change.
        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatListView.setStackFromBottom(true);
        chatEditText1.setOnKeyListener(keyListener);
        enterChatView1.setOnClickListener(clickListener);
        chatEditText1.addTextChangedListener(watcher1);
        sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) findViewById(R.id.chat_layout);
        // Registering as delegate makes the layout report height changes to onSizeChanged.
        sizeNotifierRelativeLayout.delegate = this;
        // Paired with removeObserver in onDestroy; didReceivedNotification checks for the same id
        // 999.
        NotificationCenter.getInstance().addObserver(this, 999);
        // Runs last, after the adapter is attached, so the response can be shown as soon as it
        // arrives.
        getAllMessagesData(user_id);
    }

    @Override
    public boolean OptionsItemSelected(MenuItem item) {

        // Handles the toolbar's up arrow, enabled in onCreate, by closing the activity; any other
        // item returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void sendMessage(String message, UserType userID) {

        // Whitespace-only input is dropped; for example, "   " trims to length 0, so nothing is
        // added or posted.
        if (message.trim().length() == 0) return;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageStatus(Status.SENT);
        chatMessage.setMessageText(message);
        chatMessage.setUserType(userID);
        // messageTime holds epoch milliseconds, while datePosted holds a short formatted display
        // string.
        chatMessage.setMessageTime(new Date().getTime());
        chatMessage.setDatePosted(Utils.shortTimeFormattedString(new Date()));
        // The message is shown at once with SENT status; postMessageData later marks this same
        // object DELIVERED when it receives a valid reply.
        chatMessages.add(chatMessage);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (isNetworkAvailable) {
            postMessageData(message, user_id, chatMessage);
        } else {
            Utils.toast(getApplicationContext(), R.string.ooops__ncheck_your_internet_connection_and_try_again);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {

        // Only id 999 is handled; invalidateViews redraws the visible rows without changing the
        // data.
        if (id == 999) {
            if (chatListView != null) {
                chatListView.invalidateViews();
            }
        }
    }

    @Override
    public void onSizeChanged(int height) {

        Rect localRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        WindowManager mgr = (WindowManager) AppController.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // Returns early when the window service or default display is unavailable, so no height is
        // saved and keyboardVisible is not updated.
        if (mgr == null) {
            return;
        }
        Display display = mgr.getDefaultDisplay();
        if (display == null) {
            return;
        }
        // keyboardVisible still holds the previous state here. A height above 50 dp is therefore
        // committed under kbd_height in the emoji preferences only when the keyboard was already
        // showing; the first report after it opens updates the flag but stores nothing.
        if (height > AndroidUtilities.dp(50) && keyboardVisible) {
            AppController.getInstance().getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putInt("kbd_height", height).commit();
        }
        boolean oldValue = keyboardVisible;
        // Any positive height counts as the keyboard being visible, and zero counts as hidden.
        keyboardVisible = height > 0;
        if (keyboardVisible && sizeNotifierRelativeLayout.getPaddingBottom() > 0) {
            Utils.doNothing();
        } else if (!keyboardVisible && keyboardVisible != oldValue) {
            Utils.doNothing();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Removes the registration made in onCreate, using the same id 999.
        NotificationCenter.getInstance().removeObserver(this, 999);
    }

    private int getStatusBarHeight() {

        int result = 0;
        // Looks up the platform status_bar_height dimension by name; getIdentifier returns 0 when
        // it is absent, and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private Activity getActivity() {
        return this;
    }

    private void getAllMessagesData(final ID.User user_id) {

        // The receiver id is appended by string concatenation, so its toString form becomes the
        // query value.
        final String request_URL = "http://api.example/api.php?module=messages&action=chat&receiver=" + user_id;

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(request_URL);

        // Any cached response for this URL is dropped and the method calls itself once; the second
        // call finds no entry and sends a fresh GET, so cached data is never shown.
        if (entry != null) {
            cache.remove(request_URL);
            getAllMessagesData(user_id);
        } else {
            // making fresh volley request and getting json
            IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.GET, request_URL, false, null, false, null, response -> {

                // Responses that are not valid JSON are ignored silently; network errors show a
                // toast instead.
                if (Utils.isValidJSON(response)) {
                    processMessagesData(response);
                }
            }, error -> Utils.toast(getBaseContext(), R.string.error_retrieving_data)) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {

                    // Every request carries the app token, the version, and the session's username
                    // and password as headers.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("token", AppConfig.TOKEN);
                    headers.put("version", AppConfig.VERSION);
                    headers.put("username", session.getUsername());
                    headers.put("password", session.getPassword());
                    return headers;
                }
            };
            // Adding request to volley request queue
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The retry policy set above uses a 0 ms initial timeout with Volley's default retry
            // count and backoff multiplier.
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    private void processMessagesData(JSONObject response) {

        try {

            // Error code 1 means the server rejected the request; its message is toasted and the
            // list is left unchanged.
            int errorCode = Utils.getErrorCode(response);
            if (errorCode == 1) {
                String message = response.getString("message");
                Utils.toast(getBaseContext(), message);
                return;
            } else {
                // Each element is parsed in its own try block, so a malformed item is reported and
                // skipped while the rest are still added.
                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = null;

                    try {
                        o = data.getJSONObject(i);

                        ChatMessage message = new ChatMessage();
                        message.setSenderId(Utils.getUserID(o, "senderId"));
                        message.setSenderDisplaName(o.getString("senderDisplaName"));
                        message.setSenderAvatar(o.getString("senderAvatar"));
                        message.setRecipientId(Utils.getUserID(o, "recipientId"));
                        message.setRecipientDisplaName(o.getString("recipientDisplaName"));
                        message.setRecipientAvatar(o.getString("recipientAvatar"));
                        message.setSubject(o.getString("subject"));
                        message.setContent(o.getString("content"));
                        message.setHasAttachment(o.getString("hasAttachment"));
                        // type and link are read only for items whose trimmed hasAttachment is
                        // "y"; otherwise they stay unset.
                        if (o.getString("hasAttachment").trim().equals("y")) {
                            message.setType(o.getString("type"));
                            message.setLink(o.getString("link"));
                        }
                        message.setIsRead(o.getString("isRead"));
                        message.setDatePosted(o.getString("datePosted"));

                        // An isRead value of "y" maps to DELIVERED, and any other value maps to
                        // SENT.
                        if (o.getString("isRead").trim().equals("y")) {
                            message.setMessageStatus(Status.DELIVERED);
                        } else {
                            message.setMessageStatus(Status.SENT);
                        }
                        String subject = message.getSubject();
                        String messageData;
                        // A subject that is non-null, not the literal text "null" and not empty
                        // goes in bold black HTML, followed by a line break and the content. For
                        // example, subject "Hi" and content "ok" give bold Hi, then <br>, then ok.
                        // Otherwise only the content is used.
                        if (subject != null && !message.getSubject().equals("null") && !message.getSubject().isEmpty()) {
                            messageData = "<font color='#000000'><b>" + o.getString("subject") + "</font></b>";
                            messageData = messageData + "<br>" + o.getString("content") + "";
                        } else {
                            messageData = "" + o.getString("content");
                        }
                        message.setMessageText(messageData);
                        // Items whose senderId compares equal to user_id with == get SELF; all
                        // others get OTHER.
                        if (Utils.getUserID(o, "senderId") == user_id) {
                            message.setUserType(UserType.SELF);
                        } else {
                            message.setUserType(UserType.OTHER);
                        }
                        // Message time is the local parse time, not the server date; datePosted
                        // keeps the server value.
                        message.setMessageTime(new Date().getTime());
                        message.setDatePosted(o.getString("datePosted"));
                        chatMessages.add(message);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, data, i, o);
                    }
                }
            }

            // notifying list adapter about data changes
            // so that it renders the list view with updated data
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    private void postMessageData(String message, ID.User user_id, ChatMessage chatMessage) {

        // The text travels as the body parameter from getParams, not in the URL, which carries
        // only the receiver.
        String request_URL = "http://203.0.113.10/api.php?module=messages&action=chat&receiver=" + user_id;

        IbuildJsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.POST, request_URL, false, null, false, null, response -> {

            if (Utils.isValidJSON(response)) {
                // Marks the optimistic message that sendMessage already added, then hands the
                // reply on; the change shows on the next adapter refresh.
                chatMessage.setMessageStatus(Status.DELIVERED);
                processPostedMessagesData(response, message);
            }
        }, error -> Utils.toast(getBaseContext(), R.string.error_sending_message)) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("token", AppConfig.TOKEN);
                headers.put("version", AppConfig.VERSION);
                headers.put("username", session.getUsername());
                headers.put("password", session.getPassword());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                // Supplies the untrimmed text from sendMessage under the key body.
                Map<String, String> params = new HashMap<>();
                params.put("body", message);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    private void processPostedMessagesData(JSONObject response, String message) {

        try {
            int errorCode = Utils.getErrorCode(response);
            // On error code 1 the server message is toasted, but the optimistic entry keeps the
            // DELIVERED status already set by the response listener.
            if (errorCode == 1) {
                String errorMessage = response.getString("message");
                Utils.toast(getBaseContext(), errorMessage);
            } else {
                try {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setMessageStatus(Status.SENT);
                    chatMessage.setMessageText(message);
                    chatMessage.setUserType(UserType.SELF);
                    chatMessage.setMessageTime(new Date().getTime());
                    chatMessage.setDatePosted(Utils.shortTimeFormattedString(new Date()));
                    // Schedules a redraw on the UI thread so that the DELIVERED status set in the
                    // response listener becomes visible.
                    runOnUiThread(() -> listAdapter.notifyDataSetChanged());
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, message, response);
                }
                // notifying list adapter about data changes
                // so that it renders the list view with updated data
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, message);
        }
    }
}
