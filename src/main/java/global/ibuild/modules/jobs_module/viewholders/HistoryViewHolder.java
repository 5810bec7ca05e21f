/*
 * Binds one project-history row: a short-format date, the name, the description and a skills line
 * built from the ProjectHistory passed to setupViews.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.ProjectHistory;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    private iBUILDTextView dateTv, nameTv, descriptionTv, skillsTv;

    public HistoryViewHolder(View view){
        super(view);

        // Views are looked up once here, so each setupViews call only sets text.
        dateTv = (iBUILDTextView) view.findViewById(R.id.dateTv);
        nameTv =  (iBUILDTextView) view.findViewById(R.id.nameTv);
        descriptionTv =  (iBUILDTextView) view.findViewById(R.id.descriptionTv);
        skillsTv =  (iBUILDTextView) view.findViewById(R.id.skillsTv);
    }

    public void setupViews(ProjectHistory projectHistory){
        dateTv.setText(Utils.shortDateFormattedString(projectHistory.getDate()));
        nameTv.setText(projectHistory.getName());
        descriptionTv.setText(projectHistory.getDescription());
        // The skills value goes through %s, so a null list shows as "Skills: null".
        skillsTv.setText(String.format("Skills: %s", projectHistory.getSkills()));
    }
}
