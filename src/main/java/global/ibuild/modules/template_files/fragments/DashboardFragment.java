/*
 * Dashboard screen of six tappable tiles. Each tile opens SharedMainActivity with an
 * ExtrasTag.name extra holding the name of an ActivityName constant, except the videos tile, which
 * only shows a "coming soon" toast. CreateView inflates the layout, then setUpAllViews finds the
 * tiles and styles the icons and labels before setUpOnClickListeners attaches the handlers. That
 * order is required because the listeners are set on the fields setUpAllViews assigns.
 */
package global.ibuild.modules.template_files.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class DashboardFragment extends IbuildFragment {
    /**
     * The six tile containers stay null until CreateView runs setUpAllViews.
     */
    private LinearLayout
            itemFiveLayout,
            itemFourLayout,
            itemOneLayout,
            itemSixLAyout,
            itemThreeLayout,
            itemTwoLayout;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_dashboard_template, container, false);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        setUpAllViews(view);
        setUpOnClickListeners();
        return view;
    }

    private void setUpAllViews(View mView) {

        // Field names don't follow the view ids: Two is calender, Six is audio, One is
        // profileview, Three is fees, Five is videos and Four is photos.
        itemTwoLayout = mView.findViewById(R.id.calender_layout);

        itemSixLAyout = mView.findViewById(R.id.audio_layout);

        itemOneLayout = mView.findViewById(R.id.profileview_layout);

        itemThreeLayout = mView.findViewById(R.id.fees_layout);

        itemFiveLayout = mView.findViewById(R.id.videos_layout);

        itemFourLayout = mView.findViewById(R.id.photos_layout);

        iBUILDTextView profileViewText = mView.findViewById(R.id.profileview_text);
        iBUILDTextView calenderText = mView.findViewById(R.id.calender_text);
        iBUILDTextView feesText = mView.findViewById(R.id.fees_text);
        iBUILDTextView photosText = mView.findViewById(R.id.photos_text);
        iBUILDTextView audioText = mView.findViewById(R.id.audio_text);
        iBUILDTextView videosText = mView.findViewById(R.id.videos_text);


        ImageView imageMessages = mView.findViewById(R.id.image_content_image);
        ImageView imageEmergency = mView.findViewById(R.id.image_emergency);
        ImageView imageSessions = mView.findViewById(R.id.image_sessions);
        ImageView imageMeetups = mView.findViewById(R.id.image_meetups);
        ImageView imagesTherapy = mView.findViewById(R.id.images_therapy);
        ImageView messagesImagess = mView.findViewById(R.id.image_meetups);

        ImageView[] views = {imageMessages, imageSessions, imageEmergency, imageMeetups, imagesTherapy, messagesImagess};

        // Every dashboard icon gets the same colorAccentBlue tint; SRC_ATOP keeps each icon's
        // shape and replaces only its colour.
        for (ImageView view : views) {
            view.getDrawable().setColorFilter(getActivity().getResources().getColor(R.color.colorAccentBlue), PorterDuff.Mode.SRC_ATOP);
        }

        // The app font is fetched once and shared by all six labels.
        Typeface tf = AppConfig.getAppFont(getActivity());
        profileViewText.setTypeface(tf);
        audioText.setTypeface(tf);
        calenderText.setTypeface(tf);
        feesText.setTypeface(tf);
        photosText.setTypeface(tf);
        videosText.setTypeface(tf);
    }

    private void setUpOnClickListeners() {

        itemTwoLayout.setOnClickListener(new IbuildClickListener(this, itemTwoLayout) {
            @Override
            public void Click(View v) {
                // The calender tile opens the assigned therapy requests screen.
                openActivity(ActivityName.THERAPYREQUESTS_ACTIVITY_NAME_ASSIGNED.name());
            }
        });

        itemThreeLayout.setOnClickListener(new IbuildClickListener(this, itemThreeLayout) {
            @Override
            public void Click(View v) {
                // The fees tile opens the general therapy requests screen.
                openActivity(ActivityName.THERAPYREQUESTS_ACTIVITY_NAME.name());
            }
        });

        itemFourLayout.setOnClickListener(new IbuildClickListener(this, itemFourLayout) {
            @Override
            public void Click(View v) {
                // The photos tile opens the NGOs screen.
                openActivity(ActivityName.OPEN_NGOSS_ACTIVITY_NAME.name());
            }
        });

        itemSixLAyout.setOnClickListener(new IbuildClickListener(this, itemSixLAyout) {
            @Override
            public void Click(View v) {
                // The audio tile opens the emergency contacts screen.
                openActivity(ActivityName.OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME.name());
            }
        });

        itemFiveLayout.setOnClickListener(new IbuildClickListener(this, itemFiveLayout) {
            @Override
            public void Click(View v) {
                // The videos tile opens nothing and only shows a toast.
                Utils.toast(getActivity(), R.string.coming_soon);
            }
        });

        itemOneLayout.setOnClickListener(new IbuildClickListener(this, itemOneLayout) {
            @Override
            public void Click(View v) {
                // The profileview tile opens the FAQs screen.
                openActivity(ActivityName.OPEN_FAQS_ACTIVITY_NAME.name());
            }
        });
    }

    /**
     * Every screen goes through the single SharedMainActivity, which receives the choice as a
     * string. For example, the profileview tile passes "OPEN_FAQS_ACTIVITY_NAME" under
     * ExtrasTag.name. Renaming an ActivityName constant therefore changes the value sent in this
     * extra.
     */
    private void openActivity(String detail) {
        Intent intent;
        intent = Utils.Intent(getActivity(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, detail);
        getActivity().startActivity(intent);
    }

}
