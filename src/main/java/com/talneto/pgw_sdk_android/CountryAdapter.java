package com.talneto.pgw_sdk_android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneto.pgw_sdk_android.getstarted.PgwMainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> implements Filterable {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayFilter mFilter;

    // Store the list separate from the original values
    private ArrayList<Country> fullList;
    private ArrayList<Country> mOriginalValues;

    public CountryAdapter(Context context, int resource, List<Country> countries) {
        // The superclass gets the list passed here, but getCount and getItem read fullList, which
        // starts empty. Only rows added through addAll are shown.
        super(context, resource, 0, countries);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        fullList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public Country getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;

        // Inflate and look up the child views once; recycled rows reuse the holder stored in the
        // tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_country_drop, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mImageView = (ImageView) view.findViewById(R.id.image);
            viewHolder.mNameView = (TextView) view.findViewById(R.id.country_name);
            viewHolder.mCodeView = (TextView) view.findViewById(R.id.country_code);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final Country country = getItem(position);

        if (country != null) {
            viewHolder.mNameView.setText(country.getName());
            viewHolder.mCodeView.setText(country.getCountryCodeStr());
            viewHolder.mImageView.setImageResource(country.getResId());
        }

        // The listener is set again on every bind because views are recycled and each row must
        // send its own country. mContext must be a PgwMainActivity, or the cast throws.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("ContentValues", "country: "+country.getName());
                ((PgwMainActivity) mContext).setCountyCode(country.getCountryCodeStr(), country.getResId());
            }
        });

        return view;
    }

    @Override
    public void addAll(Collection<? extends Country> collection) {
        super.addAll(collection);
        fullList.addAll(collection);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Class that holds a cached instance of a list item
     */
    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mNameView;
        public TextView mCodeView;
    }

    // Custom filter for country list
    // Filter works by editing the fulllist: when nothing has been entered in the search box, the
    // fulllist is in its original form (all the countries, in order), but as soon as the user
    // types something in, the fulllist is updated to only show countries that are relevant.
    // mOriginalValues allows us to re-populate fulllist after a search term is deleted.
    private class ArrayFilter extends Filter {
        /**
         * Filter calls this on a worker thread and publishResults on the UI thread, so only a
         * local result list is built here.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The snapshot is taken once, on the first filter pass, so it holds only what addAll
            // had added by then. Each result replaces fullList, and this snapshot lets an empty
            // prefix bring back every row.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<>(fullList);
            }

            // A copy is returned so that replacing fullList never shares the snapshot list.
            if (prefix == null || prefix.length() == 0) {
                // No prefix, add all original values
                ArrayList<Country> list = new ArrayList<>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {
                // A prefix is given, apply that filter on the list. The prefix
                // could match the beginning of the country name, or the
                // beginning of the country code.
                String prefixString = prefix.toString().toLowerCase();

                final ArrayList<Country> list = mOriginalValues;
                final int count = list.size();

                final ArrayList<Country> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    final Country country = list.get(i);

                    // The name is compared case-insensitively and the code as typed, so "ke"
                    // matches "Kenya". Either match keeps the row.
                    if (country.getName().toLowerCase().startsWith(prefixString) ||
                            country.getCountryCodeStr().startsWith(prefixString)) {
                        newValues.add(country);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // A null result becomes an empty list, so getCount never sees null.
            fullList = (ArrayList<Country>)results.values != null ?
                    (ArrayList<Country>)results.values : new ArrayList<Country>();

            // With no matches the adapter reports invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
