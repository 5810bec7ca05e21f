/*
 * Binds a list of section or service models to rows that each hold a checkbox and an image, and
 * keeps a per-row checked flag in mChecked beside the session's JSON arrays of selected names and
 * selected IDs. getView inflates or reuses a row, loads the model's image and restores the row's
 * check state while its listener is detached. It then attaches a listener that adds the row's name
 * and ID to the session arrays when checked, and rebuilds both arrays without them when unchecked.
 * The constructor returns early on a null context and leaves every field unset, so callers must
 * pass a real context. Rows whose status is COMPLETED get a disabled checkbox.
 */
package global.ibuild.modules.main_files.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.NamesIdModelStatus;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.IbuildCompoundButtonOnCheckedChangeListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class CustomAdapterServices_Old_For_Deletion extends BaseAdapter implements OnCheckedChangeListener
{
	private Context                                       context;
	private LayoutInflater                                inflater;
	private SessionManager                                session;

	/**
	 * One flag per model, indexed by list position; rows are recycled, so this array rather than
	 * the views holds the check state.
	 */
	private boolean[]                                     mChecked;
	private CheckBox[]                                    checkBoxArray;
	/**
	 * Row models; position i maps to englishNames.get(i) and to mChecked[i].
	 */
	private ArrayList<AbstractSectionOrServiceModel>                 englishNames;

	/**
	 * Records the flag for the position stored in the button's tag, appends the button's text to
	 * the session's selected names if it is absent, then toasts the whole array.
	 */
	OnCheckedChangeListener                               mListener = new OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			mChecked[(Integer) buttonView.getTag()] = isChecked;

			String str = buttonView.getText().toString();

			JSONArray 	 	sectionItems;

			sectionItems = new JSONArray();

			if (session.getSelectedItemsArray() != null)
			{
				try {
					sectionItems = session.getSelectedItemsArray();
				} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, buttonView, isChecked, str, sectionItems); }
			}

			boolean found = false;

			// Linear scan for an equal name, so names are not duplicated: with ["A","B"] and str
			// "B", found becomes true and nothing is appended.
			for (int i = 0; i < sectionItems.length(); i++)
			{
				try {
					if (sectionItems.getString(i).equals(str))
						found = true;
				} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, buttonView, isChecked, str, sectionItems, found, i); }
			}

			if (! found)
			{
				sectionItems.put(str);
				session.setSelectedItemsArray(sectionItems);
			}

			Utils.toast(context, session.getSelectedItemsArray().toString());
		}
	};

	public CustomAdapterServices_Old_For_Deletion(Context con, ArrayList<AbstractSectionOrServiceModel> englishNames)
	{
		if (con == null)
            return;

		this.context      = con;
		this.englishNames = englishNames;
		this.session 	  = SessionManager.session();
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Sized once from the list passed in and never resized, so the list must not grow after
		// construction.
		mChecked = new boolean[englishNames.size()];

		for (int i = 0; i < mChecked.length; i++)
			mChecked[i] = false;

		checkBoxArray = new CheckBox[mChecked.length];
		LinearLayout[] list = new LinearLayout[mChecked.length];
	}

	public int getCount()
	{
		// Returns 0 for a null list.
		return (englishNames != null) ? englishNames.size() : 0;
	}

	public Object getItem(int arg0)
	{
		return null;
	}

	public long getItemId(int arg0)
	{
		return 0;
	}

	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		// A recycled row is reused as is; only a missing one is inflated from the checkbox item
		// layout.
		final LinearLayout list = (LinearLayout) convertView;

		if (list == null)
			convertView = inflater.inflate(R.layout.sections_checkbox_items, parent, false);

		convertView = (LinearLayout) convertView;

		// With an empty list the row is returned without any binding.
		if (mChecked.length > 0)
		{
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.radio);
			final ImageView imgView =(ImageView) convertView.findViewById(R.id.item_image);

			AbstractSectionOrServiceModel model = englishNames.get(position);

			cb.setText(englishNames.get(position).getName());

			// A non-empty link is loaded through Picasso, with the default drawable on error; a
			// null or empty link shows Constants.imageNotFound().
			if (model.getFeatured_image_link() != null)
			{
				if (model.getFeatured_image_link().length() > 0)
				{
					String imageUri = model.getFeatured_image_link();

					if (Utils.present(imageUri))
						Utils.getPicasso(context).load(imageUri).error(R.drawable.ibuild_default).into(imgView);
				}
				else
					imgView.setImageResource(Constants.imageNotFound());
			}
			else
				imgView.setImageResource(Constants.imageNotFound());

			cb.setTag(position);
			// The old listener is removed first, so restoring the state from mChecked on a
			// recycled row does not fire the previous row's listener and change the session
			// arrays.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(mChecked[position]);

			if (session.getCompletedItemsArray() != null)
				Utils.doNothing();

			// A new listener is attached on every bind and captures this row's position, name and
			// ID.
			cb.setOnCheckedChangeListener(new IbuildCompoundButtonOnCheckedChangeListener(this, parent){ public void CheckedChanged(CompoundButton cb, boolean isChecked) {

				mChecked[position] = isChecked;

				String str = englishNames.get(position).getName();
				Long   id  = englishNames.get(position).getId();

				JSONArray 	 	sectionItems;

				// Checking adds the name and the ID to their session arrays, each only if it is
				// not already there.
				if (isChecked)
				{
					sectionItems = new JSONArray();

					if (session.getSelectedItemsArray() != null)
					{
						try {
							sectionItems = session.getSelectedItemsArray();
						} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems); }
					}

					boolean found = false;

					for (int i = 0; i < sectionItems.length(); i++)
					{
						try {
							if (sectionItems.getString(i).equals(str))
								found = true;
						} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, found, i); }
					}

					if (! found)
					{
						sectionItems.put(str);
						session.setSelectedItemsArray(sectionItems);
					}

					JSONArray sectionItemsID;

					sectionItemsID = new JSONArray();

					if (session.getSelectedItemsArrayIDs() != null)
					{
						try {
							sectionItemsID = session.getSelectedItemsArrayIDs();
						} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, sectionItemsID); }
					}

					boolean foundOne = false;

					for (int i = 0; i < sectionItemsID.length(); i++)
					{
						try {
							// Entries that are not numbers read as -1 and never match.
							Long LstrId1 = sectionItemsID.optLong(i, -1);

							if (LstrId1 != -1 && LstrId1.equals(id))
								foundOne = true;
						} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, sectionItemsID, foundOne);	}
					}

					if (! foundOne)
					{
						sectionItemsID.put(id);
						session.setSelectedItemsArrayIDs(sectionItemsID);
					}
				}
				else
				{
					// Unchecking builds new arrays that copy every entry except those equal to
					// this row's name or ID, then stores them back; for example ["A","B","A"]
					// minus "A" stores ["B"].
					sectionItems = new JSONArray();
					JSONArray oldSectionItems = null;

					try {
						oldSectionItems = session.getSelectedItemsArray();
						final int length = oldSectionItems.length();

						if (oldSectionItems != null)
						{
							for (int i = 0; i < length; i++)
							{
								if (!oldSectionItems.getString(i).equals(str))
									sectionItems.put(oldSectionItems.get(i));
							}
						}

						session.setSelectedItemsArray(sectionItems);

					} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, oldSectionItems); }

					JSONArray sectionItemsID = new JSONArray();
					JSONArray oldSectionItemsID = null;

					try {
						oldSectionItemsID = session.getSelectedItemsArrayIDs();
						final int length = oldSectionItemsID.length();

						if (oldSectionItemsID != null)
						{
							for (int i = 0; i < length; i++)
							{
								try
								{
									// An ID entry whose getLong fails is reported and not copied,
									// so it drops out of the rebuilt array.
									if (! Long.valueOf(oldSectionItemsID.getLong(i)).equals(id))
										sectionItemsID.put(oldSectionItemsID.get(i));
								}
								catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, oldSectionItems, sectionItemsID, oldSectionItemsID, i); }
							}
						}

						session.setSelectedItemsArrayIDs(sectionItemsID);

					} catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, cb, isChecked, str, id, sectionItems, oldSectionItems, sectionItemsID, oldSectionItemsID); }
				}
			}});

			// Completed items stay visible with their restored state but cannot be toggled.
			if (englishNames.get(position).getStatus() == NamesIdModelStatus.COMPLETED)
				cb.setEnabled(false);
			else
				cb.setEnabled(true);
		}

		return convertView;
	}

	/**
	 * Sets every flag and then rebinds the visible rows from mChecked; that rebind calls
	 * setChecked with listeners detached, so the session arrays are left unchanged.
	 */
	public void checkAll(boolean check)
	{
		for (int i = 0; i < mChecked.length; i++)
		{
			mChecked[i] = check;

			if (checkBoxArray[i] != null)
				checkBoxArray[i].setChecked(check);
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Finds the position by comparing the button's identity with the stored checkbox references.
	 */
	public void onCheckedChanged(CompoundButton cb, boolean isChecked)
	{
		for (int i = 0; i < mChecked.length; i++)
		{
			if (cb == checkBoxArray[i])
				mChecked[i] = isChecked;
		}
	}

	/**
	 * i must lie in 0 to the list size at construction, minus one.
	 */
	public boolean itemIsChecked(int i)
	{
		return mChecked[i];
	}
}
