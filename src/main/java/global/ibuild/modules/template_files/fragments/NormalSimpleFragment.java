/*
 * Inflates the fragment_template layout and returns it as the fragment's view; the session
 * reference and the ProgressDialog are held only in local variables, so neither outlives the call.
 */
package global.ibuild.modules.template_files.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class NormalSimpleFragment extends IbuildFragment {

    public NormalSimpleFragment() {
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_template, container, false);
        final SessionManager session;
        ProgressDialog dialogue;

        //Reference to the manager to gain access to shared instance
        session = SessionManager.session();

        dialogue = new ProgressDialog(getActivity());


        return view;
    }
}
