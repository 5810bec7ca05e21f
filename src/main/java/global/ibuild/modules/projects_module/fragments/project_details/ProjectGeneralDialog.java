/*
 * Shows a dialog containing one message string in a custom layout, with no buttons. newInstance
 * stores the message both in a field and in the arguments bundle, and onCreateDialog prefers the
 * bundle value, so the text survives when the framework recreates the fragment with an empty
 * field.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class ProjectGeneralDialog extends IbuildDialogFragment {
    private iBUILDTextView textMessage;
    private String message;
    private SessionManager session;

    /**
     * Build it through this factory; the message is kept in a field set here and in the
     * arguments bundle.
     */
    public static ProjectGeneralDialog newInstance(String sentMessage) {
        // Build instances only here, since onCreateDialog reads the message from the arguments
        // that this method sets.
        ProjectGeneralDialog genDialog = new ProjectGeneralDialog();
        genDialog.setMessage(sentMessage);
        Bundle args = new Bundle();
        args.putString("message", sentMessage);
        genDialog.setArguments(args);
        return genDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the layout inflater
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_general_projects_layout,
                null, false);
        ProjectGeneralDialog.this.session = SessionManager.session();

        // The message view is looked up with an id from the com.hbb20 resource class.
        this.textMessage =  view.findViewById(com.hbb20.R.id.message);
        if (getArguments() != null) {
            // Bundle.getString returns the field value only when the key is absent or maps to
            // null.
            this.message = getArguments().getString("message", message);
        }
        this.textMessage.setText(message);

        // The inflated view is the whole content of the dialog.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    private void setMessage(String sentMessage) {
        this.message = sentMessage;
    }
}
