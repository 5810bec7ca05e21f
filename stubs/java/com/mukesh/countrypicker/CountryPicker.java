// Stand-in for com.mukesh:country-picker (not served here): a working picker over
// java.util.Locale.getISOCountries(), dial codes from libphonenumber. The list is the private
// field "countries" (the app re-sorts it by reflection); showBottomSheet shows it as a searchable
// list in a bottom sheet and hands the tapped country to the listener.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker {

    private final Context context;
    private final OnCountryPickerListener listener;
    private final List<Country> countries = new ArrayList<>();

    private CountryPicker(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String code : Locale.getISOCountries()) {
            if (!phoneUtil.getSupportedRegions().contains(code)) continue;
            int dial = phoneUtil.getCountryCodeForRegion(code);
            String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
            countries.add(new Country(code, name, "+" + dial, -1));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });
    }

    /** The country of the SIM card, or null when there is none or it is unknown. */
    public Country getCountryFromSIM() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) return null;
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(iso)) return country;
        }
        return null;
    }

    public void showBottomSheet(AppCompatActivity activity) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(activity);
        search.setHint("Search");
        final List<Country> shown = new ArrayList<>(countries);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels(shown));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onSelectCountry(shown.get(position));
            dialog.dismiss();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim().toLowerCase(Locale.ROOT);
                shown.clear();
                for (Country c : countries) {
                    if (c.getName().toLowerCase(Locale.ROOT).contains(query) || c.getDialCode().contains(query)) shown.add(c);
                }
                adapter.clear();
                adapter.addAll(labels(shown));
            }
        });
        layout.addView(search);
        layout.addView(list);
        dialog.setContentView(layout);
        dialog.show();
    }

    private static List<String> labels(List<Country> list) {
        List<String> labels = new ArrayList<>();
        for (Country c : list) labels.add(c.getName() + " (" + c.getDialCode() + ")");
        return labels;
    }

    /**
     * Only the context and listener can be set here. The real Builder also takes options such as
     * canSearch, sortBy and theme, so in this stub the search box always shows and the list is
     * always sorted by name.
     */
    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
