package global.ibuild.modules.users_locations.fragments;

import android.content.DialogInterface;

/* Dialog click listener that forwards to the fragment's submit handler */
public final class BusinessCurrentProfileSubmitListener implements DialogInterface.OnClickListener {
    /**
     * Holds the fragment and five strings captured when the dialog was built.
     */
    public final BusinessCurrentProfileFragment f$0;
    public final String f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;

    public BusinessCurrentProfileSubmitListener(BusinessCurrentProfileFragment businessCurrentProfileFragment, String str, String str2, String str3, String str4, String str5) {
        this.f$0 = businessCurrentProfileFragment;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Passes the five strings back in the order they were stored, followed by the dialog and
        // the clicked button.
        this.f$0._lambda$submitForm$0$BusinessCurrentProfileFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface, i);
    }
}
