/*
 * Shows the emergency contacts layout as a fragment, with nothing bound to it after inflation.
 */
package global.ibuild.modules.main_files.general;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class EmergencyContactsFragment extends IbuildFragment {

  @Override
  public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_emergency_contacts, container, false);
    SessionManager sessionManager = SessionManager.session();
    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    return view;
  }

}
