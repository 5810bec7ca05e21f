/*
 * Holds the business details captured when a confirmation dialog was built. When a dialog button
 * is clicked, it passes them, with the dialog and the button index, to
 * UpdateBusinessDetailsFragment.onRegistrationNumberConfirmed. Unlike the profile listener, it
 * also carries the KFMB number and the physical address.
 */
package global.ibuild.modules.users_locations.fragments;

import android.content.DialogInterface;

/* Dialog click listener that forwards to the fragment's submit handler */
public final class UpdateBusinessDetailsSubmitListener implements DialogInterface.OnClickListener {
    public final UpdateBusinessDetailsFragment fragment;
    public final String name;
    public final String description;
    public final String phoneNumber;
    public final String email;
    public final String kfmbNumber;
    public final String ncaNumber;
    public final String physicalAddress;

    /**
     * The values are fixed at construction, so a click submits what was captured when the dialog
     * was built, not the form's later contents.
     */
    public UpdateBusinessDetailsSubmitListener(UpdateBusinessDetailsFragment fragment, String name, String description, String phoneNumber, String email, String kfmbNumber, String ncaNumber, String physicalAddress) {
        this.fragment = fragment;
        this.name = name;
        this.description = description;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.kfmbNumber = kfmbNumber;
        this.ncaNumber = ncaNumber;
        this.physicalAddress = physicalAddress;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The argument order must match the fragment method's parameters, because several are
        // Strings and a swap would still compile.
        this.fragment.onRegistrationNumberConfirmed(this.name, this.description, this.phoneNumber, this.email, this.kfmbNumber, this.ncaNumber, this.physicalAddress, dialogInterface, i);
    }
}
