/*
 * RecyclerView adapter that shows user roles as single-choice radio rows. A click on a row or on
 * its radio stores the clicked position in mSelectedItem and saves a role, built from the row's
 * text and the model's ID, to the session as the current user role. It also marks in the session
 * that a role was chosen and rebinds every row, so only the selected position stays checked.
 * Subclasses fill the row text in onBindViewHolder.
 */
package global.ibuild.modules.main_files.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public abstract class RadioAdapterUserRoles<T> extends RecyclerView.Adapter<RadioAdapterUserRoles<T>.ViewHolder>
{
	private Context 		mContext;
	/**
	 * -1 means no selection, so no row starts checked.
	 */
	private int 			mSelectedItem = -1;
	private SessionManager 	session;

	List<Roles_Model> 		mItems;

	RadioAdapterUserRoles(Context context, List<Roles_Model> items)
	{
		this.mContext 	= context;
		this.mItems 	= items;
		this.session 	= SessionManager.session();
	}

	@Override
	public RadioAdapterUserRoles<T>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// create a new view
		View v = LayoutInflater.from(mContext).inflate(R.layout.user_roles_radio_items, parent, false);

		RadioAdapterUserRoles<T>.ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		iBUILDTextView mText;
		RadioButton mRadio;
		ID.Role roleId;

		ViewHolder(final View itemView)
		{
			super(itemView);
			// The text view is looked up with an ID from the com.hbb20 R class, not the app's own.
			mText 	= (iBUILDTextView) itemView.findViewById(com.hbb20.R.id.text);
			mRadio  = (RadioButton) itemView.findViewById(R.id.radio);

			IbuildClickListener ibuildClickListener = new IbuildClickListener(this, mText, mRadio){ public void Click(View v) {

				mSelectedItem = getAdapterPosition();

				String str = mText.getText().toString();
				Roles_Model rolesModel;
				Roles_Model rolesModelIntern;

				rolesModel = mItems.get(mSelectedItem);

				// The saved role takes its name from the text shown in the row and its ID from the
				// model at that position.
				rolesModelIntern = Roles_Model.intern(null, str);
				rolesModelIntern.setId(rolesModel.getId());

				session.setCurrentUserRole(rolesModelIntern);

				// Rebinding all rows unchecks the previously selected radio.
				notifyItemRangeChanged(0, mItems.size());
				session.setIsUserSelectedUserRole(true);
			}};

			itemView.setOnClickListener(ibuildClickListener);
			mRadio.setOnClickListener  (ibuildClickListener);
		}
	}

	public void onBindViewHolder(RadioAdapterUserRoles<T>.ViewHolder holder, final int position)
	{
		// Check state comes only from mSelectedItem, so recycled rows show the correct state.
		holder.mRadio.setChecked(position == mSelectedItem);
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}
}
