/*
 * Shows the follow-up question for each sub-category chosen on the first slide. It reads the
 * first-answers list from the session, matches each answer's sub_category_id against entries of
 * the session's repair category JSON, and lists each match's second question keyed by
 * second_question_id. Repeats are dropped through containsValue. Each time the slide becomes
 * visible the list is rebuilt and a new adapter runs in "second" mode. canMoveFurther stores the
 * picks in the session's selected-questions slot and lets the user advance once something is
 * picked or when no questions were found. CreateView must run before a visible call to
 * setUserVisibleHint, since it assigns session and questionsRecyclerView.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import agency.tango.materialintroscreen.SlideFragment;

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

public class ProjectRepairSecondDetailsFragment extends SlideFragment {
    private String TAG = ProjectRepairSecondDetailsFragment.class.getSimpleName();
    RecyclerView questionsRecyclerView;
    List<RepairQuestionsModel> repairQuestionsModelList = new ArrayList<>();
    RepairQuestionsAdapter repairQuestionsAdapter;
    private SessionManager session;
    /**
     * Buffer for this slide's picks, refilled on each canMoveFurther call; getSelectedQuestions
     * uses a local list of the same name instead.
     */
    private List<RepairCategoryModel> checkedAnswers = new ArrayList<>();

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

        // Cleared first so repeated checks do not keep answers from an earlier attempt.
        checkedAnswers.clear();
        if (checkedAnswers != null && repairQuestionsAdapter != null) {


            // No first answer led to a second question, so the slide is passable.
            if (repairQuestionsModelList.size() == 0) {
                return true;
            } else {
                checkedAnswers.addAll(repairQuestionsAdapter.getSelectedOptions());
                // These picks are what the project's sections are made from; the first slide's
                // answers, which getSelectedQuestions reads, stay in their own session slot.
                session.setRepairSelectedQuestions(checkedAnswers);

                // Nothing picked leaves canmove false, holding the user on this slide.
                if (checkedAnswers.size() > 0) {
                    canmove = true;
                    return canmove;
                }
            }

        } else if (repairQuestionsAdapter == null && repairQuestionsModelList.size() == 0) {
            // Only before the slide is first shown: no adapter and an empty list count as
            // passable.
            return true;
        }


        return canmove;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Read from string resources, so the fragment must be attached to a context when this is
        // called.
        return getString(R.string.fill_in_questions);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs each time the slide comes into view, so edits to the first slide's answers are
        // reflected here.
        if (isVisibleToUser) {
            JSONObject data = session.getProjectRepairCategory();

            repairQuestionsModelList.clear();

            getSelectedQuestions(data);

        }
    }

    /**
     * Example: first answers with sub-category ids [12, 12, 15], and entries where 12 has second
     * question 40 and 15 has 41, give the list 40, 41; the second answer for 12 is dropped because
     * 40 is already present.
     */
    private void getSelectedQuestions(JSONObject data) {
        // Local list that hides the field; the field keeps this slide's picks, this one holds the
        // first slide's answers.
        List<RepairCategoryModel> checkedAnswers = session.getRepairFirstAnswers();

        repairQuestionsModelList.clear();

        if (checkedAnswers != null && checkedAnswers.size() > 0) {
            for (int i = 0; i < checkedAnswers.size(); i++) {
                try {

                    // set the second question

                    long qId = checkedAnswers.get(i).getSub_category_id();

                    // The array is fetched again for each answer; a JSONException skips only that
                    // answer.
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); j++) {

                        RepairCategoryModel answerCategoryModel = RepairCategoryModel.fromJson(
                                jsonArray.getJSONObject(j));

                        RepairQuestionsModel repairQuestionsModel = new RepairQuestionsModel();

                        long id = answerCategoryModel.getSub_category_id();
                        if (id == qId) {

                            repairQuestionsModel.setQuestion(answerCategoryModel.getSecond_question());
                            // The id is the second question's own id, unlike the first slide,
                            // which uses the category id; containsValue compares against this
                            // value.
                            repairQuestionsModel.setId(answerCategoryModel.getSecond_question_id());


                            if (!containsValue(answerCategoryModel)) {
                                repairQuestionsModelList.add(repairQuestionsModel);
                            }

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Built even for an empty list, so canMoveFurther reaches its size-zero branch.
        repairQuestionsAdapter = new RepairQuestionsAdapter(getActivity(),
                repairQuestionsModelList, "second");
        questionsRecyclerView.setAdapter(repairQuestionsAdapter);


    }

    /**
     * Linear scan of the list built so far, matching on second_question_id.
     */
    public boolean containsValue(RepairCategoryModel answerCategoryModel) {
        for (RepairQuestionsModel m : repairQuestionsModelList) {

            if (m.getId() == answerCategoryModel.getSecond_question_id()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Same check as on the first slide: true at the first stored category id found among the
     * parsed entries' category ids, otherwise false, including on JSONException.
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
