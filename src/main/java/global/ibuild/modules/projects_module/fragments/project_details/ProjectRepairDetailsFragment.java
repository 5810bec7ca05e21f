/*
 * Shows one question per category the user selected earlier: for each category id stored in the
 * session, it finds matching entries in the session's repair category JSON and lists each entry's
 * first question. Every time the slide becomes visible, setUserVisibleHint rebuilds the question
 * list and swaps in a fresh adapter in "first" mode. canMoveFurther then copies the adapter's
 * selected options into both the selected-questions and first-answers session slots. The user may
 * advance once something is picked or when no questions were found. CreateView must run before a
 * visible call to setUserVisibleHint, since session and questionsRecyclerView are assigned there.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import agency.tango.materialintroscreen.SlideFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.projects_module.adapters.RepairQuestionsAdapter;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.projects_module.models.RepairQuestionsModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectRepairDetailsFragment extends SlideFragment {
    private String TAG = ProjectRepairDetailsFragment.class.getSimpleName();
    RecyclerView questionsRecyclerView;
    List<RepairQuestionsModel> repairQuestionsModelList = new ArrayList<>();
    RepairQuestionsAdapter repairQuestionsAdapter;
    private SessionManager session;
    /**
     * Reused buffer for the current picks; canMoveFurther refills it on every call.
     */
    private List<RepairCategoryModel> checkedAnswers = new ArrayList<>();
    RepairCategoryModel repairCategoryModel;

    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }


    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repair_details_layout, container, false);
        session = SessionManager.session();
        questionsRecyclerView = view.findViewById(R.id.list_questions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        questionsRecyclerView.setLayoutManager(layoutManager);

        return view;
    }


    @Override
    public boolean canMoveFurther() {
        boolean canmove = false;

        // Cleared first so repeated checks do not pile up answers from earlier attempts.
        checkedAnswers.clear();
        if (checkedAnswers != null && repairQuestionsAdapter != null) {


            // No selected category matched any entry, so there is nothing to answer and the slide
            // is passable.
            if (repairQuestionsModelList.size() == 0) {
                return true;
            } else {
                checkedAnswers.addAll(repairQuestionsAdapter.getSelectedOptions());
                // Both session slots get the same list; the second slide reads the first-answers
                // slot to choose its questions, and its own canMoveFurther later replaces the
                // selected-questions slot.
                session.setRepairSelectedQuestions(checkedAnswers);
                session.setRepairFirstAnswers(checkedAnswers);

                // With nothing picked, canmove stays false and the slide stays put with
                // cantMoveFurtherErrorMessage.
                if (checkedAnswers.size() > 0) {
                    canmove = true;
                    return canmove;
                }
            }

        } else if (repairQuestionsAdapter == null && repairQuestionsModelList.size() == 0) {
            return true;
        }

        return canmove;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Please fill in the above questions.";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs on each time the slide comes into view, so changes made to the session on earlier
     * slides are picked up and a new adapter is built.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {

            JSONObject data = session.getProjectRepairCategory();

            repairQuestionsModelList.clear();

            getSelectedQuestions(data);

        }
    }

    /**
     * Nested scan: for each selected id, every entry in data["data"] is checked, and matches add
     * their first question keyed by the category id. Example: ids [3, 7] against entries with
     * category ids 3, 5, 7 yield two questions, for 3 then 7, in the id array's order.
     */
    private void getSelectedQuestions(JSONObject data) {
        JSONArray projectRepairCategoryIds = session.getSelectedItemsServicesIDs();

        repairQuestionsModelList.clear();

        if (projectRepairCategoryIds != null && projectRepairCategoryIds.length() > 0) {
            for (int i = 0; i < projectRepairCategoryIds.length(); i++) {
                try {


                    // A non-numeric id throws JSONException; the catch below skips only this id
                    // and the loop goes on.
                    long catid = projectRepairCategoryIds.getLong(i);



                    JSONArray jsonArray;

                    // set the first question of each selected category
                    if (data != null) {
                        jsonArray = data.getJSONArray("data");
                        for (int j = 0; j < jsonArray.length(); j++) {

                            RepairCategoryModel answerCategoryModel = RepairCategoryModel.fromJson(
                                    jsonArray.getJSONObject(j));

                            RepairQuestionsModel repairQuestionsModel = new RepairQuestionsModel();

                            long id = answerCategoryModel.getCategory_id();
                            if (id == catid) {

                                repairQuestionsModel.setQuestion(answerCategoryModel.getFirst_question());
                                repairQuestionsModel.setId(answerCategoryModel.getCategory_id());

                                // contains relies on RepairQuestionsModel's equality, so whether
                                // two entries of one category both appear depends on that class.
                                if (!repairQuestionsModelList.contains(repairQuestionsModel)) {
                                    repairQuestionsModelList.add(repairQuestionsModel);
                                }

                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The adapter is made even for an empty list, so canMoveFurther takes its size-zero branch
        // instead of the null-adapter one.
        repairQuestionsAdapter = new RepairQuestionsAdapter(getActivity(),
                repairQuestionsModelList, "first");
        questionsRecyclerView.setAdapter(repairQuestionsAdapter);


    }

    /**
     * Returns true at the first selected id that equals any category_id parsed by fromJsonlist;
     * false when there are no ids, no match, or a JSONException.
     */
    public boolean validateSelectedItems(JSONObject data) {

        JSONArray projectRepairCategoryIds = session.getSelectedItemsServicesIDs();

        List<RepairCategoryModel> selectedItems = null;
        boolean isItemSelected = false;

        try {
            selectedItems = RepairCategoryModel.fromJsonlist(data);

            if (projectRepairCategoryIds != null && projectRepairCategoryIds.length() > 0) {
                for (int i = 0; i < projectRepairCategoryIds.length(); i++) {

                    long catid = projectRepairCategoryIds.getLong(i);

                    for (RepairCategoryModel repairCategoryModel : selectedItems) {
                        long id = repairCategoryModel.getCategory_id();

                        if (catid == id) {

                            isItemSelected = true;
                            return isItemSelected;

                        }

                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isItemSelected;
    }


}
