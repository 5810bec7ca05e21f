/*
 * Holds the business profile values captured when a confirmation dialog was built. When a dialog
 * button is clicked, it passes them, with the dialog and the button index, to
 * BusinessCurrentProfileFragment.onRegistrationNumberConfirmed.
 */
package global.ibuild.modules.users_locations.fragments;

import android.content.DialogInterface;

/* Dialog click listener that forwards to the fragment's submit handler */
public final class BusinessCurrentProfileSubmitListener implements DialogInterface.OnClickListener {
    public final BusinessCurrentProfileFragment fragment;
    public final String businessName;
    public final String businessDescription;
    public final String phoneNumber;
    public final String email;
    public final String ncaNumber;

    /**
     * The values are fixed at construction, so a click always submits what was captured when the
     * dialog was built, even if the form changed afterwards.
     */
    public BusinessCurrentProfileSubmitListener(BusinessCurrentProfileFragment fragment, String businessName, String businessDescription, String phoneNumber, String email, String ncaNumber) {
        this.fragment = fragment;
        this.businessName = businessName;
        this.businessDescription = businessDescription;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.ncaNumber = ncaNumber;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the button index go through unchanged, so the fragment can tell which
        // button was pressed.
        this.fragment.onRegistrationNumberConfirmed(this.businessName, this.businessDescription, this.phoneNumber, this.email, this.ncaNumber, dialogInterface, i);
    }
}
