/*
 * A RecyclerView adapter that shows one notes field per RepairCategoryModel and writes typed text
 * straight back into that model through setNotes. The caller reads the notes from the same list,
 * which getRepairQuestionsModels returns. Each row's title is the additional_comments string
 * resource formatted with the model's second sub category. Because rows are recycled, each bind
 * swaps out the previous text watcher before it loads the text and attaches a new one.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RepairNotesAdapter extends RecyclerView.Adapter<RepairNotesAdapter.QuestionViewHolder> {
    List<RepairCategoryModel> repairQuestionsModels;
    private List<RepairCategoryModel> checkedAnswers=new ArrayList<>();
    private Set<RepairCategoryModel> selectedOptions=new HashSet<>();

    public List<RepairCategoryModel> getRepairQuestionsModels() {
        return repairQuestionsModels;
    }

    public List<RepairCategoryModel> getCheckedAnswers() {
        return checkedAnswers;
    }

    Context context;
    public RepairNotesAdapter(Context context,
                              List<RepairCategoryModel> repairQuestionsModels) {
        this.repairQuestionsModels = repairQuestionsModels;
        this.context=context;
    }

    public Set<RepairCategoryModel> getSelectedOptions() {
        return selectedOptions;
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infalte the item Layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_questions_notes_layout, null);
        QuestionViewHolder slh= new QuestionViewHolder(v);
        return slh;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder,  int position) {
        // set the data in items

        RepairCategoryModel repairQuestionsModel=repairQuestionsModels.get(position);
        // Logs the sub category at error level on every bind.
        Log.e("here sele",""+repairQuestionsModel.getSub_category());

        // The resource is used as a format string, and its placeholder receives the second sub
        // category name.
        String s=context.getString(R.string.additional_comments);
        s=String.format(s,repairQuestionsModel.getSecond_sub_category());

        holder.project_question.setText(s);
        // The old watcher must be removed before setText. If it were not, loading this row's notes
        // would fire the watcher from the previously bound model and overwrite that model's notes
        // with this row's text.
        if (holder.notesWatcher != null) {
            holder.edittext_categories.removeTextChangedListener(holder.notesWatcher);
        }
        // The text is set before the new watcher is attached, so loading saved notes does not call
        // setNotes back on the model.
        holder.edittext_categories.setText(repairQuestionsModel.getNotes());
        holder.notesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Each change stores the full current text in the model captured by this bind, so
                // edits always land on the row's current model.
                repairQuestionsModel.setNotes(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        holder.edittext_categories.addTextChangedListener(holder.notesWatcher);


    }

    @Override
    public int getItemCount() {
        return repairQuestionsModels.size();
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder{
        iBUILDTextView project_question;
        LinearLayout root_layout;
        iBUILDEditText edittext_categories;
        /**
         * The watcher is kept on the holder so the next bind can find and detach it.
         */
        TextWatcher notesWatcher;

        QuestionViewHolder(View itemView) {
            super(itemView);
            project_question =  itemView.findViewById(R.id.content_txt);
            root_layout=itemView.findViewById(R.id.root_layout);
            edittext_categories = itemView.findViewById(R.id.extra_repair_text);

        }
    }

}
