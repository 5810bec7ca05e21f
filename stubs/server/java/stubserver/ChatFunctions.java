/*
 * Stand-in for the app's HTTP functions, its second server besides the REST backend (the hosts
 * functions.example, chat-functions.example and cloud-functions.example), which can't be had.
 * BackendServer serves them under /functions/ (functionsUrl(), the app's SessionManager.setFunctionsUrl).
 * They do their work from what the app writes to the Realtime Database replacement in this process:
 *  - a message written to messages/{chat_id}: chats/{uid}/{chat_id} of each party (both users of a
 *    one-to-one chat, a group's members) gets the last message, its time and sender, the other party
 *    (a group: its name), the item, and in count one more unread for each message a party did not send
 *    (ChatsFragment listens there; ChatActivity clears count when it closes);
 *  - getChats?uid=[&item_id=]: {"data": [those entries, newest first]} (ChatsFragment, Chat.kt);
 *  - getUnreadCount?uid=: {"data": the sum of their counts} (NotificationsViewModel);
 *  - getChatMedia?chat_id=: {"data": {"images": [picture messages], "files": [file messages]}} (GroupDetailsActivity);
 *  - createGroup?item_id= with a Group: groups/{item_id}, or its members and admins added to the
 *    existing one; {"data": the group} (WalletSuccess).
 * The users check and update (LoginActivity, MasqueradeTestActivity) come only after a Firebase
 * sign-in, which the sign-in stand-in never gives: like any other name they answer 404.
 */
package stubserver;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatFunctions implements ChildEventListener {
    private static final Gson GSON = new Gson();
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    /** "chat_id/message_id" of the messages already handled: the listener hears a chat's messages together. */
    private final Set<String> seen = new HashSet<>();

    ChatFunctions() {
        db.child("messages").addChildEventListener(this);
    }

    void stop() {
        db.child("messages").removeEventListener(this);
    }

    void handle(HttpExchange ex) throws IOException {
        Req q = Req.of(ex.getRequestMethod(), ex.getRequestURI().toString(), null);
        q.parseBody(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
        String uid = q.query.get("uid"), item = q.query.get("item_id");
        Object data = null;
        switch (q.segs.get(q.segs.size() - 1)) {
            case "getChats":
                List<Map<String, Object>> chats = new ArrayList<>(children("chats/" + uid));
                chats.removeIf(c -> item != null && !item.equals(c.get("item_id")));
                chats.sort(Comparator.comparingLong(c -> -number(c.get("time"))));
                data = chats;
                break;
            case "getUnreadCount":
                data = children("chats/" + uid).stream().mapToLong(c -> number(c.get("count"))).sum();
                break;
            case "getChatMedia":
                List<Map<String, Object>> images = new ArrayList<>(), files = new ArrayList<>();
                for (Map<String, Object> m : children("messages/" + q.query.get("chat_id"))) {
                    if (number(m.get("type")) == 3) images.add(m);
                    if (number(m.get("type")) == 7) files.add(m);
                }
                data = Store.map("images", images, "files", files);
                break;
            case "createGroup":
                Map<String, Object> updates = new LinkedHashMap<>();
                if (value("groups/" + item) == null) updates.put("groups/" + item, q.body);
                else for (String part : new String[]{"members", "admins"}) // the new members join the item's group
                    map(q.fields().get(part)).forEach((k, v) -> updates.put("groups/" + item + "/" + part + "/" + k, v));
                db.updateChildren(updates);
                data = value("groups/" + item);
                break;
        }
        byte[] out = GSON.toJson(Collections.singletonMap("data", data)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(data == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A chat's new messages: each party's entry in chats/{uid}/{chat_id}. */
    private void written(DataSnapshot chat) {
        String id = chat.getKey();
        Map<String, Object> last = null;
        List<Map<String, Object>> fresh = new ArrayList<>();
        for (DataSnapshot m : chat.getChildren()) {
            last = map(m.getValue());
            if (seen.add(id + "/" + m.getKey())) fresh.add(last);
        }
        if (fresh.isEmpty()) return;
        Map<String, Object> group = map(value("groups/" + id)), meta = map(last.get("metaData"));
        String sender = (String) last.get("uid");
        List<String> parties = group.isEmpty() ? List.of(sender, (String) last.get("uid_2"))
                : new ArrayList<>(map(group.get("members")).keySet());
        Map<String, Object> updates = new LinkedHashMap<>();
        for (String uid : parties) {
            boolean sent = uid.equals(sender);
            long unread = fresh.stream().filter(m -> !uid.equals(m.get("uid"))).count();
            Map<String, Object> entry = Store.map("id", id, "uid_1", uid, "message", last.get("message"),
                    "time", last.get("time"), "sender_id", sender, "group", !group.isEmpty(),
                    "item_id", meta.get("item_id"), "item_type", meta.get("item_type"), "item_desc", meta.get("item_desc"),
                    "count", unread == 0 ? null : number(value("chats/" + uid + "/" + id + "/count")) + unread);
            // One-to-one: the other user, their name and avatar; a group: itself and its name.
            if (group.isEmpty()) entry.putAll(Store.map("uid_2", sent ? last.get("uid_2") : sender,
                    "username", last.get(sent ? "to_username" : "username"), "avatar_url", sent ? null : last.get("avatar_url")));
            else entry.putAll(Store.map("uid_2", id, "username", group.get("name")));
            // What a message does not say (a name, an avatar) stays as it was.
            entry.forEach((k, v) -> { if (v != null) updates.put("chats/" + uid + "/" + id + "/" + k, v); });
        }
        db.updateChildren(updates);
    }

    private Object value(String path) {
        return db.child(path).get().getResult().getValue();
    }

    private List<Map<String, Object>> children(String path) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object v : map(value(path)).values()) out.add(map(v));
        return out;
    }

    private static long number(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @Override public void onChildAdded(DataSnapshot chat, String previous) { written(chat); }
    @Override public void onChildChanged(DataSnapshot chat, String previous) { written(chat); }
    @Override public void onChildRemoved(DataSnapshot chat) { }
    @Override public void onChildMoved(DataSnapshot chat, String previous) { }
    @Override public void onCancelled(DatabaseError error) { }
}
