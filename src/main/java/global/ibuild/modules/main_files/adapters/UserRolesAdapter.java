/*
 * Fills each role row with the role's localized name, wrapped in a font tag colored #10345C and
 * rendered through Html.fromHtml, and stores the role's ID on the holder.
 */
package global.ibuild.modules.main_files.adapters;

import android.content.Context;
import android.text.Html;

import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;

import java.util.List;

public class UserRolesAdapter extends RadioAdapterUserRoles<UserModel>
{
	private Context 		 mContext;

	public UserRolesAdapter(Context context, List<Roles_Model> items)
	{
		super(context, items);
		mContext = context;
	}

	@Override
	public void onBindViewHolder(RadioAdapterUserRoles.ViewHolder holder, int position)
	{
		// The base call sets the radio's checked state before the text is filled.
		super.onBindViewHolder(holder, position);

		String fontText = "<font color='#10345C'>" + mItems.get(position).getLocalizedName(mContext) + "</font>";
		holder.mText.setText(Html.fromHtml(fontText));

		holder.roleId = mItems.get(position).getId();
	}
}
