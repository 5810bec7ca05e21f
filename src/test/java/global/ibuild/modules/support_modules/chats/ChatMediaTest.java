/*
 * Tests picture and file attachments in ChatActivity under Robolectric. DeviceMedia, registered
 * under the "media" authority, answers picker Uris from files written to the app's files dir, and
 * pick drives the attachment panel and feeds the picker's result back. Sends are then checked
 * three ways: the messages read back with ChatTest.stored, the bytes under the cache dir's
 * firebase-storage folder, and the recycler's row count, view types and drawn image. Each test
 * logs in first, calls photo() before any picker query and then opens the chat. The quote test
 * instead seeds the database directly and scrolls so that rows are rebound.
 */
package global.ibuild.modules.support_modules.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.chats.models.Message;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** Pictures and files attached in a one-to-one chat: picked, uploaded to Storage, sent and shown; quotes shown. */
public class ChatMediaTest extends AppTest {

    /** The device's media store as the pickers answer from it: content://media/.../NAME is NAME in the files dir (its bytes: registerInputStream). */
    public static class DeviceMedia extends ContentProvider {
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment());
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are ignored: each query returns one row holding the
         * file's path and name, whether or not the file exists.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file(uri).getPath(), file(uri).getName()});
            return cursor;
        }
        /**
         * The pickers only read, so type lookup returns null and inserts, deletes and updates
         * change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Expected upload location, e.g. firebase-storage/images/<message id> under the cache dir.
     * File.length() is 0 for a missing file, so a length check also proves the upload exists.
     */
    private static File uploaded(String folder, String key) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "firebase-storage/" + folder + "/" + key);
    }

    /** Opens the attachment panel, taps one of its buttons and answers the picker it starts with uri (none: cancelled). */
    private static ShadowActivity.IntentForResult pick(ChatActivity chat, int button, Uri uri) {
        // The attach control is found by its content description, not by id; get(0) throws if
        // nothing matches.
        ArrayList<View> attach = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(attach, "Attach", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        attach.get(0).performClick();
        // The panel must be open before the picker button inside it is tapped.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.attachment_panel).getVisibility());
        chat.findViewById(button).performClick();
        // The recorded intent keeps its request code, so receiveResult delivers the answer to
        // onActivityResult as the real picker would.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // A null uri becomes RESULT_CANCELED with no data; otherwise RESULT_OK with the uri as the
        // data.
        shadowOf(chat).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        // A chosen item leaves exactly one preview child and a cancel leaves none, so a cancelled
        // pick adds nothing to the preview.
        assertEquals(uri == null ? 0 : 1, ((ViewGroup) chat.findViewById(R.id.preview)).getChildCount());
        return picker;
    }

    /** A picture in the device's gallery; its content Uri. */
    private static Uri photo() throws Exception {
        // MediaStore Uris use the "media" authority, so this routes the resolver's queries on them
        // to DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "site.jpg"))) {
            // A 60x40 bitmap compressed as JPEG at quality 90 gives real, decodable bytes, so the
            // chat row can later draw a drawable from the upload.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The last segment is site.jpg, which DeviceMedia.file maps back to the file just written.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "site.jpg");
    }

    /** A chat with a contact, as ChatContactsFragment opens it. */
    private static ChatActivity chatWith(String other) {
        return launch(ChatActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ExtrasTag.user_id.name(), other).putExtra(ExtrasTag.username.name(), "Baraka"));
    }

    @Test
    public void aPictureAndAFileAreUploadedSentAndShown() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        // Messages are read under messages/<my id>_<other id>; this is the key the tests expect
        // the chat to use.
        String other = "20000000000099", chatId = me + "_" + other;
        Uri photo = photo();
        File plan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.pdf");
        // 3000 zero bytes: the metadata checked later expects "3.0", which is 3000 / 1000.
        Files.write(plan.toPath(), new byte[3000]);
        Uri planUri = Uri.parse("content://media/external/file/plan.pdf");
        // The resolver returns this stream when the file's bytes are opened, while the name lookup
        // for plan.pdf is still answered by DeviceMedia, registered earlier by photo().
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(planUri, new FileInputStream(plan));

        ChatActivity chat = chatWith(other);
        RecyclerView recycler = chat.findViewById(R.id.recycler);

        // A picture from the gallery, sent without text.
        ShadowActivity.IntentForResult picker = pick(chat, R.id.attach_image, photo);
        // The gallery intent is carried in EXTRA_INTENT of the started intent; the file picker's
        // intent is checked directly below.
        Intent gallery = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // No text is typed: an attachment alone is enough to send.
        chat.findViewById(R.id.btnSend).performClick();
        // Polling waits for both the upload and the database write; a single read could come too
        // early.
        assertTrue(waitFor(() -> ChatTest.stored(chatId).size() == 1));
        Message image = ChatTest.stored(chatId).get(0);
        assertEquals(3, image.getType());
        assertEquals(String.valueOf(me), image.getUid());
        // The picture is stored under the "images" folder, keyed by its message id.
        assertTrue(uploaded("images", image.getMessage_id()).length() > 0);
        // The chat shows it as an own picture row, drawn from what was uploaded.
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == 2 && recycler.getAdapter().getItemViewType(1) == 5));
        // Holders exist only for rows that have been laid out, so the recycler is measured and
        // laid out before a row is looked up.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        // A drawable is present only once the row has loaded the uploaded picture.
        assertNotNull(((ImageView) recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image)).getDrawable());

        // A document through the file picker.
        picker = pick(chat, R.id.attach_file, planUri);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> ChatTest.stored(chatId).size() == 2));
        Message file = ChatTest.stored(chatId).get(1);
        // The file message has type 7; its name, extension and size in kilobytes are kept as
        // string metadata.
        assertEquals(7, file.getType());
        assertEquals("plan.pdf", file.getMetaData().get("file_name"));
        assertEquals("pdf", file.getMetaData().get("file_type"));
        assertEquals("3.0", file.getMetaData().get("file_size_kb"));
        assertEquals(3000, uploaded("files", file.getMessage_id()).length());
        // The file's row is expected third, with view type 8.
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == 3 && recycler.getAdapter().getItemViewType(2) == 8));
    }

    @Test
    public void aMessageSentWhileAPictureUploadsIsKeptBesideIt() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        String chatId = me + "_20000000000099";
        Uri photo = photo();
        ChatActivity chat = chatWith("20000000000099");

        pick(chat, R.id.attach_image, photo);
        // This send starts the upload; nothing asynchronous runs before the next send, because no
        // waitFor is called in between.
        chat.findViewById(R.id.btnSend).performClick();
        // Typed and sent before the picture's upload is through.
        ((EditText) chat.findViewById(R.id.input_text)).setText("On my way");
        chat.findViewById(R.id.btnSend).performClick();
        // Both messages must be stored, with the text second in the order stored returns them.
        assertTrue(waitFor(() -> ChatTest.stored(chatId).size() == 2));
        assertEquals("On my way", ChatTest.stored(chatId).get(1).getMessage());
    }

    @Test
    public void aCancelledPickOrATappedPreviewSendsNothing() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        Uri photo = photo();
        ChatActivity chat = chatWith("20000000000099");
        ViewGroup preview = chat.findViewById(R.id.preview);

        // Cancelled first, then chosen: pick itself asserts 0 and then 1 preview children.
        pick(chat, R.id.attach_image, null); // the gallery closed without a choice: no preview
        pick(chat, R.id.attach_image, photo);
        preview.performClick(); // tapping the preview drops the attachment
        assertEquals(0, preview.getChildCount());
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals(chat.getString(R.string.please_add_message), ShadowToast.getTextOfLatestToast());
        // Gives pending work one turn, so a late write or upload would show up in the checks
        // below.
        waitFor(() -> true);
        assertTrue(ChatTest.stored(me + "_20000000000099").isEmpty());
        // Not even the upload folder may exist, proving no upload started.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "firebase-storage").exists());
    }

    @Test
    public void aRecycledQuoteRowShowsItsOwnQuote() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        String other = "20000000000099", chatId = me + "_" + other;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // Quote records are looked up by the other party's id and the quote id held in a message's
        // metadata.
        db.child("quotes").child(other).child("501").setValue(Map.of("hardware", "Mlimani Hardware", "location", "Kilimani"));
        db.child("quotes").child(other).child("502").setValue(Map.of("hardware", "Pwani Hardware", "location", "Nyali"));
        // The other party sent a quote, twenty lines and another quote.
        for (int i = 0; i < 22; i++) {
            Message m = new Message();
            m.setMessage_id(db.child("messages").child(chatId).push().getKey());
            m.setUid(other);
            m.setUid_2(String.valueOf(me));
            m.setChat_id(chatId);
            m.setTime(1_700_000_000_000L + i);
            m.setMessage("Line " + i);
            if (i == 0 || i == 21) {
                m.setType(11);
                m.setMetaData(new HashMap<>(Map.of("quote_id", i == 0 ? "501" : "502")));
            }
            db.child("messages").child(chatId).child(m.getMessage_id()).setValue(m);
        }
        ChatActivity chat = chatWith(other);
        RecyclerView recycler = chat.findViewById(R.id.recycler);
        // 23 rows are expected: the 22 seeded messages plus one more.
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == 23));
        // An exact 600px height holds only a few rows, so scrolling recycles row views and rebinds
        // them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 600);
        // Scrolled to the second quote and back up to the first: each is drawn on a recycled quote row.
        recycler.scrollToPosition(22);
        recycler.layout(0, 0, 1080, 600);
        // This waits for the asynchronous quote lookup to fill the row; the assertion below gives
        // the failure if it never does.
        waitFor(() -> "Pwani Hardware".equals(text(recycler, 22)));
        assertEquals("Pwani Hardware", text(recycler, 22));
        // Scrolls up 100px at a time, at most 200 steps, until position 1 has a laid-out holder.
        for (int k = 0; k < 200 && recycler.findViewHolderForAdapterPosition(1) == null; k++) recycler.scrollBy(0, -100);
        waitFor(() -> "Mlimani Hardware".equals(text(recycler, 1)));
        assertEquals("Mlimani Hardware", text(recycler, 1));
    }

    /** The hardware line of the quote row at that position. */
    private static String text(RecyclerView recycler, int position) {
        RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(position);
        // Returns null for a row that is not laid out, so waitFor keeps polling instead of
        // throwing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.hardware)).getText().toString();
    }
}
