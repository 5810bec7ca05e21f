/*
 * Renders each A_Menu_typeTwo_tag_Model item as a row of HTML-formatted title text inside a
 * delegating list. Tapping the row opens AddUserAccountActivity with the string "login" under
 * ExtrasTag.action. onBindViewHolder reads the model from the constructor's list by position, so
 * that list must line up with the items checked in isForViewType.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.models.A_Menu_typeTwo_tag_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.AddUserAccountActivity;

import java.util.List;

public class TitleGeneralViewAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private List<DisplayableItem> dataList;
    private Context mContext;

    public TitleGeneralViewAdapter(Context context, List<DisplayableItem> dataList) {
        this.dataList = dataList;
        this.mContext = context;
        SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        return items.get(position) instanceof A_Menu_typeTwo_tag_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_type_two_tag, parent, false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(final List<DisplayableItem> items, final int position, final RecyclerView.ViewHolder holder) {
        // This throws ClassCastException if the constructor's list holds another type at this
        // position.
        final A_Menu_typeTwo_tag_Model ml = (A_Menu_typeTwo_tag_Model) dataList.get(position);
        final ItemRowHolder itemRowHolder = (ItemRowHolder) holder;
        final String sectionName = ml.getTitleName();

        // Html.fromHtml turns markup in the title into styled text; a plain title is shown as it
        // is.
        itemRowHolder.titleText.setText(Html.fromHtml(sectionName));

        // The click handler does not use the row's model, so every title row opens the same screen
        // with the same extra.
        itemRowHolder.titleTextLL.setOnClickListener(new IbuildClickListener(this, new Object[]{itemRowHolder, ml}) {
            @Override
            public void Click(View view) {
                Intent i = Utils.Intent(mContext, AddUserAccountActivity.class);
                Utils.putIntentExtra(i, ExtrasTag.action, "login");
                Utils.startActivity(mContext, i);
            }
        });
    }

    class ItemRowHolder extends RecyclerView.ViewHolder {
        iBUILDTextView titleText;
        LinearLayout titleTextLL;

        ItemRowHolder(View itemView) {
            super(itemView);
            titleText = (iBUILDTextView) itemView.findViewById(R.id.into_message);
            titleTextLL = (LinearLayout) itemView.findViewById(R.id.into_messagelaoy);
            // The font is applied once when the holder is created, not on each bind.
            titleText.setTypeface(AppConfig.getAppFont(mContext));
        }
    }
}
