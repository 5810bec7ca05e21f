package global.ibuild.modules.users_locations.fragments;

import android.content.DialogInterface;

/* Dialog click listener that forwards to the fragment's submit handler */
public final class UpdateBusinessDetailsSubmitListener implements DialogInterface.OnClickListener {
    /**
     * Holds the fragment and seven strings captured when the dialog was built.
     */
    public final UpdateBusinessDetailsFragment f$0;
    public final String f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;

    public UpdateBusinessDetailsSubmitListener(UpdateBusinessDetailsFragment updateBusinessDetailsFragment, String str, String str2, String str3, String str4, String str5, String str6, String str7) {
        this.f$0 = updateBusinessDetailsFragment;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Passes the seven strings back in stored order, then the dialog and clicked button, to
        // the fragment method.
        this.f$0._lambda$submitForm$0$UpdateBusinessDetailsFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, dialogInterface, i);
    }
}
