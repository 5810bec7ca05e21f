/*
 * Shows the user's notifications in a one-column RecyclerView, with pull-to-refresh, a progress
 * bar, and an error layout that has a retry button. onActivityCreated binds the views from the
 * root saved by ViewCreated, builds the adapter, and starts the first load. Each emission from the
 * view model's LiveData passes through setStatus to switch the visible state, then replaces the
 * list and pushes it to the adapter. Tapping a row opens the intent built from its payload. If the
 * row is unread, it asks the view model to mark it read, then redraws that row and sets the
 * activity result to RESULT_OK.
 */
package global.ibuild.modules.support_modules.notifications.ui.notificationslist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Resource;
import global.ibuild.modules.shared_files.models.Status;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.notifications.models.Notification;
import global.ibuild.modules.support_modules.notifications.models.NotificationsResponseModel;
import global.ibuild.modules.support_modules.notifications.models.NotifictionReadResponse;
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationsListFragment extends IbuildFragment {

    private NotificationsViewModel mViewModel;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressbar;
    private RecyclerView recyclerView;
    /**
     * loadNotifications replaces this reference with the list from each response. The adapter only
     * sees the new list through refreshList.
     */
    private List<Notification> notifications = new ArrayList<>();
    private LinearLayout empty_layout;
    private Button empty_action;
    private LinearLayout main;
    private NotificationListAdapter notificationListAdapter;
    private TextView empty_text;
    /**
     * This is the root view captured in ViewCreated. It must be set before onActivityCreated,
     * because every findViewById and Snackbar here uses it.
     */
    private View mView;

    public static NotificationsListFragment newInstance() {
        return new NotificationsListFragment();
    }

    @Override
    public void ViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        mView = rootView;
    }

    @Override
    public View CreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_list_fragment,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment, so its LiveData fields, and the values
        // already posted to them, survive for the fragment's lifetime.
        mViewModel = ViewModelProviders.of(this).get(NotificationsViewModel.class);

        mProgressbar = mView.findViewById(R.id.fragment_list_progressbar);
        main = mView.findViewById(R.id.main);
        recyclerView = mView.findViewById(R.id.list);
        empty_layout = mView.findViewById(R.id.empty_layout);
        empty_action = mView.findViewById(R.id.empty_button);
        empty_text = mView.findViewById(R.id.empty_text);

        mSwipeRefreshLayout = mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        // The refresh spinner cycles primary, maroon, primary, maroon.
        int color1 = R.color.colorPrimary;
        int color2 = R.color.color_maroon;
        int color3 = R.color.colorPrimary;
        int color4 = R.color.color_maroon;

        mSwipeRefreshLayout.setColorSchemeResources(color1, color2, color3, color4);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // When the device is offline, the pull does nothing and starts no load.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext()))
                loadNotifications();
            else Utils.doNothing();
        });

        // The adapter must exist before loadNotifications, because its observer calls refreshList,
        // which uses notificationListAdapter.
        setUpList();
        loadNotifications();
    }

    /**
     * Needed after every load, because loadNotifications swaps in a new list object instead of
     * filling the one the adapter was built with.
     */
    private void refreshList(){
        notificationListAdapter.setData(notifications);
    }

    /**
     * Every call first resets to the list view and stops the swipe spinner. LOADING shows the
     * progress bar, and SUCCESS or ERROR hide it. ERROR then swaps to the empty layout. A null msg
     * keeps the previous empty text and shows no snackbar.
     */
    private void setStatus(String msg, Status status){

        empty_layout.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        // Multiplies the indeterminate drawable by black, so the spinner shows dark whatever its
        // default color.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        if (status == Status.LOADING){
            mProgressbar.setVisibility(View.VISIBLE);
        } else if (status == Status.ERROR || status == Status.SUCCESS){
            mProgressbar.setVisibility(View.GONE);
        }
        if (status == Status.ERROR){
            if (msg != null){
                empty_text.setText(msg);
                Snackbar.make(mView,msg,Snackbar.LENGTH_LONG).show();
            }
            empty_layout.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);
            // A fresh retry listener is attached on each error. Tapping it runs the same load as
            // the first one.
            empty_action.setOnClickListener(new IbuildClickListener(this,empty_action) {
                @Override
                protected void Click(View button) {
                    loadNotifications();
                }
            });
        }
    }

    private void setUpList() {

        // Guarantees the adapter is built with a non-null list.
        if (notifications == null)
            notifications = new ArrayList<>();

        notificationListAdapter = new NotificationListAdapter(notifications, new OnclickRecyclerListener() {
            @Override
            public void onClickListener(int position) {
                // position indexes the fragment's current list. After a load, that is the list
                // taken from the response.
                Notification clicked = notifications.get(position);
                navigateTo(clicked);

                // Status is compared as text with the enum name, so only a status exactly equal to
                // "unread" triggers the read request.
                if (states.unread.toString().equals(clicked.getStatus())){
                    // Status is set from a string resource before the request is sent. The
                    // observer then overwrites it with "read" on every emission, whatever the
                    // emitted status is, including LOADING and ERROR.
                    clicked.setStatus(getContext().getResources().getString(R.string.notification_is_read));
                    // updateNotification returns the same LiveData each time. Each tap on an
                    // unread row therefore adds another observer to it, tied to the view
                    // lifecycle.
                    LiveData<Resource<NotifictionReadResponse>> updateNotification = mViewModel.updateNotification(clicked);
                    updateNotification.observe(getViewLifecycleOwner(), resource -> {
                        clicked.setStatus(states.read.name());
                        notifications.set(position,clicked);
                        notificationListAdapter.notifyItemChanged(position);
                        // Tells the activity that started this screen that at least one
                        // notification changed state.
                        getActivity().setResult(Activity.RESULT_OK);
                    });
                }
            }

            @Override
            public void onLongClickListener(int position) {
            }
        });
        // Span count 1 in vertical orientation gives a single column of rows.
        StaggeredGridLayoutManager linearLayout = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        notificationListAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(notificationListAdapter);

    }

    /**
     * Rows with a null payload are not navigated. Otherwise NotificationUtils turns the payload
     * into the intent to start.
     */
    private void navigateTo(Notification clicked) {
        if (clicked.getPayload() != null){
            Intent notificationIntent = NotificationUtils.getIntentForNotification(clicked.getPayload(), myActivity());
            startActivity(notificationIntent);
        }
    }

    /**
     * Always asks for page "0". Every call adds another observer to the same view-model LiveData,
     * so repeated refreshes stack observers until the view is destroyed.
     */
    public void loadNotifications(){

        LiveData<Resource<NotificationsResponseModel>> notificationObservable = mViewModel.loadNotifications("0");
        notificationObservable.observe(getViewLifecycleOwner(), resource -> {
            setStatus(resource.message, resource.status);
            // Loading and error resources carry null data, so the previous list stays on screen
            // and is passed to the adapter again.
            if (resource.data != null){
                notifications = resource.data.getData();
            }
            refreshList();
        });
    }

    /**
     * The constant names are compared with, and written into, Notification status strings.
     */
    public enum states{
       read,unread
    }
}
