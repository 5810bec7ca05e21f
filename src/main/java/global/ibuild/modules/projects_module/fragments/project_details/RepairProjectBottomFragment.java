/*
 * Bottom sheet that lists the repair answers belonging to one question. newInstance stores the
 * question and a mode string, either "first" or "second". onCreateView filters the "data" array of
 * the session's repair-category JSON down to the matching answers and hands them to
 * RepairAnswersAdapter. The adapter reports taps back through onItemClick, which toggles the
 * answer in checkedAnswers and forwards it to an optional outer listener. The next button
 * dismisses the sheet and, in "second" mode with at least one checked answer, opens
 * RepairProjectBottomSecondFragment with those answers.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import global.ibuild.R;
import global.ibuild.modules.projects_module.adapters.RepairAnswersAdapter;
import global.ibuild.modules.projects_module.interfaces.OnChooseListener;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.projects_module.models.RepairQuestionsModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairProjectBottomFragment extends BottomSheetDialogFragment implements OnChooseListener {

    /**
     * Optional outer listener; onItemClick skips it when null.
     */
    OnChooseListener listener;
    List<RepairCategoryModel> repairQuestionsModelList = new ArrayList<>();
    // components
    private ListView answers_list;
    private SessionManager session;

    private RepairQuestionsModel selectedQuestion;

    private RepairAnswersAdapter repairAnswersAdapter;

    iBUILDButton next_repair;
    private String from;
    /**
     * Answers the user has ticked, in tap order. The list itself is passed to the second sheet's
     * newInstance.
     */
    private List<RepairCategoryModel> checkedAnswers = new ArrayList<>();

    public RepairProjectBottomFragment() {
    }

    public void setSelectedQuestion(RepairQuestionsModel selectedQuestion) {
        this.selectedQuestion = selectedQuestion;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Use this factory rather than the bare constructor: onCreateView reads from and
     * selectedQuestion without null checks.
     */
    public static RepairProjectBottomFragment newInstance(RepairQuestionsModel selectedCategory, String from) {
        RepairProjectBottomFragment fragment = new RepairProjectBottomFragment();
        fragment.setSelectedQuestion(selectedCategory);
        fragment.setFrom(from);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_repair_bottom_sheet, container, false);

        answers_list = view.findViewById(R.id.answers_list);
        next_repair = view.findViewById(R.id.next_repair);

        session = SessionManager.session();

        getSelectedQuestions(session.getProjectRepairCategory());

        next_repair.setOnClickListener(new IbuildClickListener(getActivity()) {
            @Override
            protected void Click(View view) {
                dismiss();
                // dismiss runs first, and getActivity is still used afterwards to show the next
                // sheet. In "first" mode, or with nothing checked, the button only closes this
                // sheet.
                if (from.equalsIgnoreCase("second") && checkedAnswers.size() > 0) {
                    RepairProjectBottomSecondFragment repairProjectBottomSheetFragment = RepairProjectBottomSecondFragment.newInstance(checkedAnswers);
                    repairProjectBottomSheetFragment.setCancelable(false);
                    repairProjectBottomSheetFragment.show(getActivity().getSupportFragmentManager(), "add_repair_dialog_second_fragment");
                }
            }
        });

        return view;
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(RepairCategoryModel clicked) {
        // A second tap on the same answer removes it; contains and remove match answers through
        // the model's equals.
        if (checkedAnswers.contains(clicked))
            checkedAnswers.remove(clicked);
        else checkedAnswers.add(clicked);
        if (listener != null) {
            listener.onItemClick(clicked);
        }
    }

    private void getSelectedQuestions(JSONObject data) {
        JSONArray finalResult = null;
        try {

            // If "data" is missing or is not an array, or an entry fails to parse, the catch keeps
            // whatever was collected so far and the adapter is still built.
            finalResult = data.getJSONArray("data");

            for (int i = 0; i < finalResult.length(); i++) {
                JSONObject obj = finalResult.getJSONObject(i);
                RepairCategoryModel repairAnswer = RepairCategoryModel.fromJson(obj);
                // In "first" mode an answer matches on category_id and duplicates by equals are
                // skipped. Any other mode matches on second_question_id and keeps duplicates.
                // Example: with a question id of 4 in first mode, every distinct entry whose
                // category_id is 4 is listed.
                if (from.equalsIgnoreCase("first")) {
                    if (repairAnswer.getCategory_id() == selectedQuestion.getId() && !repairQuestionsModelList.contains(repairAnswer))
                        repairQuestionsModelList.add(repairAnswer);
                } else {
                    if (repairAnswer.getSecond_question_id() == selectedQuestion.getId())
                        repairQuestionsModelList.add(repairAnswer);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        repairAnswersAdapter = new RepairAnswersAdapter(getActivity(), repairQuestionsModelList, from);
        answers_list.setAdapter(repairAnswersAdapter);
        // The adapter reports taps to this fragment, which relays them to listener.
        repairAnswersAdapter.setOnChooseListener(this);
    }
}
