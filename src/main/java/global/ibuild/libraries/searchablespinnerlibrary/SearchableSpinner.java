/*
 * Takes over the Spinner's click: it shows a dialog with a search box above a list of the
 * adapter's items, and tapping a row selects that item in the spinner. The labels are read from
 * the adapter each time the dialog opens. A text watcher rebuilds the visible rows and the shown
 * list, which maps each visible row back to its adapter index.
 */
package global.ibuild.libraries.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner whose click opens a dialog listing its items with a search box; picking one selects it.
 */
public class SearchableSpinner extends Spinner {
    private String title;
    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Text of the button that closes the dialog without a choice. */
    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        // Without an adapter, the standard spinner popup is used.
        if (adapter == null) return super.performClick();
        final List<String> labels = new ArrayList<>();
        // Labels are a snapshot taken at click time, and String.valueOf turns a null item into
        // "null".
        for (int i = 0; i < adapter.getCount(); i++) labels.add(String.valueOf(adapter.getItem(i)));
        // Maps row position to adapter index; with labels Apple, Banana, Cherry and the search
        // "an", shown is [1], so tapping row 0 selects item 1.
        final List<Integer> shown = new ArrayList<>();
        final ArrayAdapter<String> rows = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        final EditText search = new EditText(getContext());
        search.setSingleLine();
        ListView list = new ListView(getContext());
        list.setAdapter(rows);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(content)
                .setPositiveButton(positiveButton != null ? positiveButton : getContext().getString(android.R.string.ok), null)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            setSelection(shown.get(position));
            dialog.dismiss();
        });
        TextWatcher filter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the search text and the labels are lowercased with Locale.ROOT, so matching
                // ignores case whatever the device language; an empty search is contained in every
                // label, so it lists all items.
                String wanted = s.toString().trim().toLowerCase(Locale.ROOT);
                shown.clear();
                rows.clear();
                for (int i = 0; i < labels.size(); i++) {
                    if (labels.get(i).toLowerCase(Locale.ROOT).contains(wanted)) {
                        shown.add(i);
                        rows.add(labels.get(i));
                    }
                }
            }
        };
        search.addTextChangedListener(filter);
        // Called once by hand to fill the list before anything is typed.
        filter.afterTextChanged(search.getText());
        dialog.show();
        return true;
    }
}
