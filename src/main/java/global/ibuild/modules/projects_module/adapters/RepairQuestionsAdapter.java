/*
 * A RecyclerView adapter that shows one row per RepairQuestionsModel, with a question label and a
 * text field. Clicking the field or the row opens a non-cancelable RepairProjectBottomFragment for
 * that question. Each choice the sheet reports through OnChooseListener toggles the model in
 * checkedAnswers, rewrites the field with the joined selection and copies checkedAnswers into
 * selectedOptions. checkedAnswers is one list shared by all rows. The "from" string is passed to
 * the sheet and chooses both the membership test and the text format.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.projects_module.fragments.project_details.RepairProjectBottomFragment;
import global.ibuild.modules.projects_module.interfaces.OnChooseListener;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.projects_module.models.RepairQuestionsModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RepairQuestionsAdapter extends RecyclerView.Adapter<RepairQuestionsAdapter.QuestionViewHolder> {
    List<RepairQuestionsModel> repairQuestionsModels;
    /**
     * One list for every row, created in the constructor and exposed through getCheckedAnswers.
     */
    private List<RepairCategoryModel> checkedAnswers;

    public List<RepairCategoryModel> getCheckedAnswers() {
        return checkedAnswers;
    }

    /**
     * A set copy of checkedAnswers, rebuilt after each choice, so entries equal by the model's
     * equals and hashCode collapse into one.
     */
    private Set<RepairCategoryModel> selectedOptions=new HashSet<>();
    public Set<RepairCategoryModel> getSelectedOptions() {
        return selectedOptions;
    }
    Context context;
    private String from;
    public RepairQuestionsAdapter(Context context,
                                  List<RepairQuestionsModel> repairQuestionsModels, String from) {
        this.repairQuestionsModels = repairQuestionsModels;
        this.context=context;
        this.from=from;
        checkedAnswers=new ArrayList<>();
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infalte the item Layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_questions_layout, null);
        QuestionViewHolder slh= new QuestionViewHolder(v);
        return slh;
    }


    @Override
    public void onBindViewHolder(QuestionViewHolder holder, final int position) {
        // set the data in items

        RepairQuestionsModel repairQuestionsModel=repairQuestionsModels.get(position);


        holder.project_question.setText(repairQuestionsModel.getQuestion());

        // A click on the field first clears the shared selection, so the text shows only choices
        // made in the sheet it opens.
        holder.edittext_categories.setOnClickListener(new IbuildClickListener(context) {
            @Override
            protected void Click(View v) {
                checkedAnswers.clear();


                    RepairProjectBottomFragment repairProjectBottomFragment=
                    RepairProjectBottomFragment.newInstance(repairQuestionsModel,from);
                    repairProjectBottomFragment.setCancelable(false);
                    // The context must be a FragmentActivity, since the sheet is shown through its
                    // support fragment manager; any other Context fails the cast.
                    repairProjectBottomFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "add_repair_dialog_fragment");
                    repairProjectBottomFragment.setOnChooseListener(new OnChooseListener() {
                        @Override
                        public void onItemClick(RepairCategoryModel clicked) {
                            String s="";

                            // In "first" mode, membership uses equals, and TextUtils.join calls
                            // toString on each model. Two chosen models give "A, B", where A and B
                            // are their toString results.
                            if (from.equalsIgnoreCase("first")){

                                if (checkedAnswers.contains(clicked)){
                                    checkedAnswers.remove(clicked);
                                }
                                else {
                                    checkedAnswers.add(clicked);

                                }
                                s = TextUtils.join(", ", checkedAnswers);

                            }
                            else {
                                // In this mode, presence is tested by second sub category id
                                // through containsValue, while List.remove matches by equals.
                                if (containsValue(clicked)){
                                    checkedAnswers.remove(clicked);
                                }else {
                                    checkedAnswers.add(clicked);
                                }
                               // The text is built from second sub category names, joined by
                               // commas with no spaces.
                               s=toCommaSeparatedString(checkedAnswers);
                            }

                            holder.edittext_categories.setText(s);
                            // Clearing and then refilling keeps selectedOptions equal in content
                            // to checkedAnswers after every choice.
                            selectedOptions.clear();
                            selectedOptions.addAll(checkedAnswers);


                        }
                    });

            }
        });

        // A click on the row opens the same sheet but does not clear checkedAnswers, so earlier
        // choices from any row carry over into this field's text.
        holder.root_layout.setOnClickListener(new IbuildClickListener(context) {
            @Override
            protected void Click(View v) {
                RepairProjectBottomFragment repairProjectBottomFragment=
                        RepairProjectBottomFragment.newInstance(repairQuestionsModel,from);
                repairProjectBottomFragment.setCancelable(false);
                repairProjectBottomFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "add_repair_dialog_fragment");
                repairProjectBottomFragment.setOnChooseListener(new OnChooseListener() {
                    @Override
                    public void onItemClick(RepairCategoryModel clicked) {

                        String s="";

                        if (from.equalsIgnoreCase("first")){

                            if (checkedAnswers.contains(clicked)){
                                checkedAnswers.remove(clicked);
                            }
                            else {
                                checkedAnswers.add(clicked);

                            }
                            s = TextUtils.join(", ", checkedAnswers);

                        }
                        else {
                            if (containsValue(clicked)){
                                checkedAnswers.remove(clicked);
                            }else {
                                checkedAnswers.add(clicked);
                            }
                            s=toCommaSeparatedString(checkedAnswers);
                        }

                        holder.edittext_categories.setText(s);
                        selectedOptions.clear();
                        selectedOptions.addAll(checkedAnswers);


                    }
                });

            }
        });

    }

    @Override
    public int getItemCount() {
        return repairQuestionsModels.size();
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder{
        iBUILDTextView project_question;
        LinearLayout root_layout;
        iBUILDEditText edittext_categories;

        QuestionViewHolder(View itemView) {
            super(itemView);
            project_question =  itemView.findViewById(R.id.content_txt);
            root_layout=itemView.findViewById(R.id.root_layout);
            edittext_categories = itemView.findViewById(R.id.extra_repair_text);

        }
    }

    /**
     * Appends each second sub category name followed by a comma, then deletes the last character
     * to drop the trailing comma. For "Roof" and "Wall" the builder holds "Roof,Wall," and the
     * method returns "Roof,Wall". An empty list returns "" without reaching deleteCharAt, which
     * would fail on an empty builder.
     */
    private static String toCommaSeparatedString( List<RepairCategoryModel>  array)
    {
        String s = "";

        if (array.size() > 0)
        {
            StringBuilder sb = new StringBuilder();

            for (RepairCategoryModel i : array)
            {
                sb.append(i.getSecond_sub_category()).append(",");
            }

            sb.deleteCharAt(sb.length() - 1);

            s = sb.toString();
        }

        return s;
    }

    /**
     * Returns true if any checked model shares repairCat's second sub category id; the whole list
     * is scanned, and an empty list gives false.
     */
    public boolean containsValue( RepairCategoryModel repairCat) {

        boolean is_contain=false;
        for (RepairCategoryModel category:checkedAnswers){
            if (category.getSecond_sub_category_id() == repairCat.getSecond_sub_category_id()){
                is_contain= true;
            }
        }

        return is_contain;
    }

    /**
     * When current_string contains the sub category, every occurrence preceded by a comma is
     * removed; otherwise the string is returned unchanged. With "Roof,Wall" and "Wall" the result
     * is "Roof". A leading entry has no comma before it, so "Wall,Roof" with "Wall" stays
     * "Wall,Roof".
     */
    public String getDisplayText(String current_string,RepairCategoryModel clicked){
        String new_string="";
        if (current_string.contains(clicked.getSub_category())){
           new_string= current_string.replace(","+clicked.getSub_category(),"");
        }
        else {
            new_string=current_string;
        }
        return  new_string;
    }

}
