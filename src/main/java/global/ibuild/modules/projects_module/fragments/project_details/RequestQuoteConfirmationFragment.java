/*
 * Confirmation pop-up shown when a user asks for a quote. It inflates the quote-confirmation
 * layout and returns it as the fragment's view without wiring any listeners.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * The pop up used when a user tries to request quote.
 * */
public class RequestQuoteConfirmationFragment extends IbuildFragment {

    /**
     * Fragments need an empty public constructor so the framework can recreate them.
     */
    public RequestQuoteConfirmationFragment() {

    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quote_confirmation, container, false);

        SessionManager.session();
        final ProgressDialog progress = new ProgressDialog(getActivity());


        return view;
    }
}
