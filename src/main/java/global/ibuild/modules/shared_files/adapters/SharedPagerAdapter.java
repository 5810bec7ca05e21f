/*
 * Builds the fragment for each tab of a shared pager. The constructor resolves the activity key
 * once into an ActivityName, and getItem picks the fragment from that name. Names outside a fixed
 * set of multi-tab screens map to one fragment type and ignore the position. Names inside that set
 * are handled in a second branch where the position chooses the tab. The tab count and titles come
 * from the header list given to the constructor, so that list's length sets which positions
 * getItem is asked for. instantiateItem and destroyItem keep a position-indexed table of weak
 * references, so getFragment can return the live fragment for a tab.
 */
package global.ibuild.modules.shared_files.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.modules.jobs_module.fragments.ApprovedWorkersClockinALllFragment;
import global.ibuild.modules.jobs_module.fragments.ApprovedWorkersFragment;
import global.ibuild.modules.jobs_module.fragments.JobApplicationsFragment;
import global.ibuild.modules.jobs_module.fragments.JobTimesheetFragment;
import global.ibuild.modules.jobs_module.fragments.JobWorkersFragment;
import global.ibuild.modules.jobs_module.fragments.PostJobFragment;
import global.ibuild.modules.jobs_module.fragments.WorkerTimesheetValidationFragment;
import global.ibuild.modules.jobs_module.fragments.WorkersListFragment;
import global.ibuild.modules.main_files.forms.LocationForm;
import global.ibuild.modules.main_files.general.EmergencyContactsFragment;
import global.ibuild.modules.payments_module.fragments.ExistingLoanFragment;
import global.ibuild.modules.payments_module.fragments.JobStatementFragment;
import global.ibuild.modules.payments_module.fragments.MyWalletsFragment;
import global.ibuild.modules.payments_module.fragments.PaymentGatewaysFragment;
import global.ibuild.modules.payments_module.fragments.ProcessingPaymentFragmentMPESA;
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess;
import global.ibuild.modules.projects_module.fragments.BusinessesInvolvedInAProjectFragment;
import global.ibuild.modules.projects_module.fragments.ContractorsFragment;
import global.ibuild.modules.projects_module.fragments.MilestoneValidationFragment;
import global.ibuild.modules.projects_module.fragments.MilestonesALLMainFragment;
import global.ibuild.modules.projects_module.fragments.MilestonesDetailsMainFragment;
import global.ibuild.modules.projects_module.fragments.MilestonesFragment;
import global.ibuild.modules.projects_module.fragments.ProjectDocumentsFragment;
import global.ibuild.modules.projects_module.fragments.ProjectGalleryImagesFragment;
import global.ibuild.modules.projects_module.fragments.ProjectGalleryVideosFragment;
import global.ibuild.modules.projects_module.fragments.ProjectMilestoneImagesFragment;
import global.ibuild.modules.projects_module.fragments.RequestQuotationsFragment;
import global.ibuild.modules.projects_module.fragments.UploadMediaToGalleryFragment;
import global.ibuild.modules.projects_module.fragments.UploadMediaToMilestoneGalleryFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectDocumentsFragmentPostingBid;
import global.ibuild.modules.projects_module.fragments.project_details.UploadIdeasMediaFragmentAtProjectCreations;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.new_messaging.ChatBOXFragment;
import global.ibuild.modules.support_modules.messages.new_messaging.OngoingChatsFragment;
import global.ibuild.modules.support_modules.reviews.ReviewsFragment;
import global.ibuild.modules.users_locations.fragments.AddStaffFragment;
import global.ibuild.modules.users_locations.fragments.AllStaffListFragment;
import global.ibuild.modules.users_locations.fragments.BusinessCurrentProfileFragment;
import global.ibuild.modules.users_locations.fragments.ContractorVerificationsFragment;
import global.ibuild.modules.users_locations.fragments.UpdateBusinessDetailsFragment;
import global.ibuild.modules.users_locations.fragments.UserAccountsSwitchingFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SharedPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Tab titles. The size is the page count, and the element at a position is that page's title,
     * so every position getItem receives lies within this list.
     */
    private ArrayList<String> mTabHeader;
    /**
     * Only the five-argument constructor sets this; with the four-argument one it stays null.
     * WalletSuccess, ProcessingPaymentFragmentMPESA and MyWalletsFragment receive it as-is through
     * setArguments. No copy is made, so they share the caller's Bundle.
     */
    private Bundle arguments;

    /**
     * Shared session from SessionManager.session(). getItem uses it for
     * AllStaffListFragment.ensureId and to store the quotation request type.
     */
    private SessionManager session;


    /**
     * Resolved once in the constructor and never changed, so one adapter always builds pages for a
     * single screen. getItem compares it with ==. If ActivityName.get yields null, it matches none
     * of the multi-tab names, falls through every case in the first branch and is reported as
     * unmatched.
     */
    private ActivityName name;


    /**
     * Position to fragment, held weakly so this table never keeps alive a fragment the
     * FragmentManager has let go. Entries are added in instantiateItem and removed in destroyItem.
     */
    private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<>();

    /**
     * Leaves arguments null, so argument-taking pages built by this adapter get no arguments.
     */
    public SharedPagerAdapter(FragmentManager fm, ArrayList<String> headerName, Context mContext, String activityKey) {
        super(fm);
        mTabHeader = headerName;
        this.session = SessionManager.session();
        name = ActivityName.get(activityKey);
    }

    /**
     * Same as the four-argument constructor, but it also keeps the Bundle that argument-taking
     * pages receive.
     */
    public SharedPagerAdapter(FragmentManager fm, ArrayList<String> headerName, Context mContext, String activityKey, Bundle arguments) {
        super(fm);
        mTabHeader = headerName;
        session = SessionManager.session();
        name = ActivityName.get(activityKey);
        this.arguments = arguments;
    }



    /**
     * The pager calls this only when it has no existing fragment for the position. Any session
     * write in a branch therefore happens when the page is first built, not each time it is shown.
     */
    @Override
    public Fragment getItem(int position) {
        // The names listed here are the multi-tab screens, and they skip to the else branch where
        // the position matters. Any other name is matched in the chain below, and the position is
        // not read there.
        if (name != ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME
                && name != ActivityName.BIDS_VIEW_ACTIVITY_NAME
                && name != ActivityName.MAIN_LOANS_PAGE
                && name != ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME
                && name != ActivityName.PLANS_VIEW_ACTIVITY_NAME
                && name != ActivityName.GALLERY_VIEW_ACTIVITY_NAME
                && name != ActivityName.BUY_PLANS_VIEW_ACTIVITY_NAME
                && name != ActivityName.WORKERS_VIEW_ACTIVITY_NAME
                && name != ActivityName.REQUEST_LOANS_DOUBLE_PAGE
                && name != ActivityName.CART_VIEW_ACTIVITY_NAME
                && name != ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR
        ) {
            if (name == ActivityName.OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME) {
                return new EmergencyContactsFragment();
            } else if (name == ActivityName.FUNDER_ID_PAGE) {
                return new ExistingLoanFragment();
            } else if (name == ActivityName.USER_PROFILE_PAGE) {
                return null;
            } else if (name == ActivityName.ADD_STAFF_ACTIVITY_NAME) {
                return new AddStaffFragment();
            } else if (name == ActivityName.SUCCESS_PAGE) {
                // The arguments Bundle is attached before return, so the page can read it from its
                // first lifecycle callback.
                WalletSuccess page = new WalletSuccess();
                page.setArguments(arguments);
                return page;
            } else if (name == ActivityName.ALL_STAFF_ACTIVITY_NAME) {
                // Ensure ID is set before using
                ID id = AllStaffListFragment.ensureId(session);
                // When ensureId yields null, the error is reported through ExceptionHandler and an
                // empty page is shown.
                if (id != null) {
                    // The ID is only checked for null here. It is not handed to the fragment.
                    AllStaffListFragment fragment = new AllStaffListFragment();
                    return fragment;
                } else {
                    ExceptionHandler.handleAndContinue(new IllegalStateException("Missing ID for AllStaffListFragment"), null);
                    return new Fragment();
                }
            } else if (name == ActivityName.HIRE_WORKERS_VIEW_ACTIVITY_NAME) {
                return new WorkersListFragment();
            } else if (name == ActivityName.ALL_STAFF_ACTIVITY_NAME) {
                return new AllStaffListFragment();
            } else if (name == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                return new ProjectGalleryImagesFragment();
            } else if (name == ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME) {
                return new ProjectDocumentsFragment();
            } else if (name == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                return new WorkersListFragment();
            } else if (name == ActivityName.CONTRACTORS_VIEW_ACTIVITY_NAME) {
                return new ContractorsFragment();
            } else if(name == ActivityName.MILESTONES_VIEW_ACTIVITY_NAME){
                return new MilestonesFragment();
            }  else if (name == ActivityName.ADD_GALLERY_PAGE) {
                return new UploadMediaToGalleryFragment();
            } else if (name == ActivityName.ADD_DOCUMENTS_PAGE) {
                // ADD_GALLERY_PAGE, ADD_DOCUMENTS_PAGE and ADD_VIDEO_PAGE all build the same
                // fragment, and nothing set here tells them apart.
                return new UploadMediaToGalleryFragment();
            } else if (name == ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME) {
                // ADD_BIDS_VIEW_ACTIVITY_NAME and REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE
                // build the same fragment class. The only difference made here is the session
                // value, "bid" or "quote_request", and it is written just before the fragment is
                // created.
                session.setQuotationRequestTypeBeingSent("bid");
                return new RequestQuotationsFragment();
            } else if (name == ActivityName.ADD_VIDEO_PAGE) {
                return new UploadMediaToGalleryFragment();
            } else if (name == ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE) {
                session.setQuotationRequestTypeBeingSent("quote_request");
                return new RequestQuotationsFragment();
            } else if (name == ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME) {
                return new UploadIdeasMediaFragmentAtProjectCreations();
            } else if (name == ActivityName.BUSINESSES_INVOLVED_ACTIVITY_NAME_MAIN) {
                return new BusinessesInvolvedInAProjectFragment();
            } else if (name == ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME) {
                return new UserAccountsSwitchingFragment();
            } else if (name == ActivityName.PARTIES_INVOLVED_ACTIVITY_NAME) {
                // Shares BusinessesInvolvedInAProjectFragment with
                // BUSINESSES_INVOLVED_ACTIVITY_NAME_MAIN.
                return new BusinessesInvolvedInAProjectFragment();
            } else if (name == ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME) {
                return new PostJobFragment();
            } else if (name == ActivityName.JOB_APPLICATIONS_VIEW_ACTIVITY_NAME) {
                return new JobApplicationsFragment();
            } else if (name == ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME) {
                return new JobTimesheetFragment();
            } else if (name == ActivityName.PAYMENT_GATEWAYS_ACTIVITY_NAME) {
                return new PaymentGatewaysFragment();
            } else if (name == ActivityName.PROCESSING_PAYMENT_ACTIVITY_NAME) {
                // Like WalletSuccess, this page gets the constructor's Bundle, which is null when
                // the four-argument constructor was used.
                ProcessingPaymentFragmentMPESA page = new ProcessingPaymentFragmentMPESA();
                page.setArguments(arguments);
                return page;
            } else if (name == ActivityName.WALLET_ACTIVITY_NAME) {
                MyWalletsFragment fragment = new MyWalletsFragment();
                fragment.setArguments(arguments);
                return fragment;
            } else if (name == ActivityName.JOB_WORKERS_VIEW_ACTIVITY_NAME) {
                return new JobWorkersFragment();
            } else if (name == ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME) {
                return new MilestoneValidationFragment();
            }else if (name == ActivityName.VALIDATE_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR) {
                return new WorkerTimesheetValidationFragment();
            } else if (name == ActivityName.JOB_STATEMENT_VIEW_ACTIVITY_NAME) {
                return new JobStatementFragment();
            } else if (name == ActivityName.MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL) {
                return new MilestonesDetailsMainFragment();
            } else if (name == ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME) {
                return new OngoingChatsFragment();
            } else if (name == ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC) {
                return new ChatBOXFragment();
            } else if (name == ActivityName.UPLOAD_MILESTONE_IMAGES_ACTIVITY_NAME_MAIN) {
                return new UploadMediaToMilestoneGalleryFragment();
            } else if (name == ActivityName.MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN) {
                return new ProjectMilestoneImagesFragment();
            } else if (name == ActivityName.REVIEWS_VIEW_ACTIVITY_NAME) {
                return new ReviewsFragment();
            } else if (name == ActivityName.PLANS_IMAGES_ACTIVITY_NAME) {
                return new ProjectDocumentsFragmentPostingBid();
            } else if (name == ActivityName.ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME) {
                return new MilestonesALLMainFragment();
            } else if (name == ActivityName.ALL_TIMESHEETS_TODAY_VIEW_ACTIVITY_NAME) {
                return new ApprovedWorkersClockinALllFragment();
            }
            else if (name == ActivityName.UPDATE_BUSINESS_PROFILE_NAME) {
                // UPDATE_BUSINESS_PROFILE_NAME and CONTRACTOR_PROFILE_DETAILS both build
                // BusinessCurrentProfileFragment.
                return new BusinessCurrentProfileFragment();
            }
            else if (name == ActivityName.UPDATE_BUSINESS_PROFILE_NAME_TWO) {
                return new UpdateBusinessDetailsFragment();
            }
            else if (name == ActivityName.UPDATE_VERIFICATION_DETAILS) {
                return new ContractorVerificationsFragment();
            }
            else if (name == ActivityName.CONTRACTOR_PROFILE_DETAILS) {
                return new BusinessCurrentProfileFragment();
            }
            else if (name == ActivityName.LOCATION_PICKER) {
                return new LocationForm();
            }
            else {
                // Any name outside the multi-tab set without a case above lands here.
                // handleAndContinue is passed the name and this adapter along with the exception,
                // and the method then returns null instead of throwing.
                ExceptionHandler.handleAndContinue(new IllegalStateException("No match found for activity name " + name), name, this);
                return null;
            }
        } else {
            // Position-based dispatch for the multi-tab screens. For GALLERY_VIEW_ACTIVITY_NAME, a
            // two-entry header list gives positions 0 and 1, which build
            // ProjectGalleryImagesFragment and ProjectGalleryVideosFragment. A third header entry
            // would reach the null return for position 2. WORKERS_VIEW_ACTIVITY_NAME follows the
            // same pattern with approved workers and applications.
            if (name == ActivityName.MAIN_LOANS_PAGE) {
                return null;
            } else if (name == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME) {
                return null;
            } else if (name == ActivityName.PLANS_VIEW_ACTIVITY_NAME) {
                return null;
            } else if (name == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                if (position == 0) {
                    return new ProjectGalleryImagesFragment();
                } else if (position == 1) {
                    return new ProjectGalleryVideosFragment();
                } else {
                    return null;
                }
            } else if (name == ActivityName.BUY_PLANS_VIEW_ACTIVITY_NAME) {
                return null;
            } else if (name == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                if (position == 0) {
                    return new ApprovedWorkersFragment();
                } else if (position == 1) {
                    return new JobApplicationsFragment();
                } else {
                    return null;
                }
            } else if (name == ActivityName.REQUEST_LOANS_DOUBLE_PAGE) {
                return null;
            } else if (name == ActivityName.CART_VIEW_ACTIVITY_NAME) {
                return null;
            } else if (name == ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR) {
                // Only the second tab has a fragment here. Position 0 shows an empty page.
                if (position == 1) {
                    return new JobTimesheetFragment();
                } else {
                    return new Fragment();
                }
            }
        }
        // Reached by QUOTATIONS_VIEW_ACTIVITY_NAME and BIDS_VIEW_ACTIVITY_NAME. Both are in the
        // multi-tab set but have no case in the else branch.
        return null;
    }

    /**
     * Throws NullPointerException if the header list passed to the constructor was null.
     */
    @Override
    public int getCount() {
        return mTabHeader.size();
    }

    /**
     * The base class either returns a fragment the FragmentManager already holds, such as one
     * restored from saved state, or calls getItem. Recording the result here captures both cases,
     * so getFragment also works for restored pages that never went through getItem.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        instantiatedFragments.put(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The entry is dropped before the base class removes the fragment, so getFragment stops
        // returning a page that is being torn down.
        instantiatedFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null when the position was never instantiated, has been destroyed, or its fragment
     * has been garbage-collected. Callers have to handle null.
     */
    public Fragment getFragment(final int position) {
        final WeakReference<Fragment> wr = instantiatedFragments.get(position);
        if (wr != null) {
            return wr.get();
        } else {
            return null;
        }
    }


    /**
     * Reads the header list directly, so a position at or beyond its size throws
     * IndexOutOfBoundsException. The pager only asks for positions below getCount.
     */
    @Override
    public CharSequence getPageTitle(int position) {

        return mTabHeader.get(position);
    }
}
