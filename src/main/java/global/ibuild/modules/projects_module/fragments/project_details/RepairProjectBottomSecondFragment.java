/*
 * Second repair bottom sheet. It shows the answers ticked on the first sheet in a vertical
 * RecyclerView through RepairNotesAdapter, and the list arrives only through newInstance. Its next
 * button stores the adapter's getRepairQuestionsModels result in the session via
 * setRepairSelectedQuestions, then closes the sheet.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import global.ibuild.R;
import global.ibuild.modules.projects_module.adapters.RepairNotesAdapter;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class RepairProjectBottomSecondFragment extends BottomSheetDialogFragment {

    // components
    private RecyclerView answers_list;
    private SessionManager session;

    /**
     * This is the checkedAnswers list of the first sheet, handed to the adapter as is.
     */
    private List<RepairCategoryModel> selectedQuestion;

    private RepairNotesAdapter repairNotesAdapter;

    private iBUILDButton next_repair;

    public RepairProjectBottomSecondFragment() {
    }

    /**
     * Private, so the list can only be supplied through newInstance.
     */
    private void setSelectedQuestion(List<RepairCategoryModel> selectedQuestion) {
        this.selectedQuestion = selectedQuestion;
    }

    public static RepairProjectBottomSecondFragment newInstance(List<RepairCategoryModel> selectedCategory) {
        RepairProjectBottomSecondFragment fragment = new RepairProjectBottomSecondFragment();
        fragment.setSelectedQuestion(selectedCategory);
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
        View view = inflater.inflate(R.layout.items_repair_notes_bottom_sheet, container, false);
        answers_list = view.findViewById(R.id.answers_list);
        next_repair = view.findViewById(R.id.next_repair);
        session = SessionManager.session();

        repairNotesAdapter = new RepairNotesAdapter(getActivity(), selectedQuestion);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        answers_list.setLayoutManager(linearLayoutManager);
        answers_list.setAdapter(repairNotesAdapter);

        next_repair.setOnClickListener(new IbuildClickListener(getActivity()) {
            @Override
            protected void Click(View view) {
                // The first sheet marks this one non-cancelable, so this button is the way it
                // normally closes. The session write happens before dismiss, and the stored value
                // is whatever the adapter returns at this moment.
                session.setRepairSelectedQuestions(repairNotesAdapter.getRepairQuestionsModels());
                dismiss();
            }
        });

        return view;
    }

}
