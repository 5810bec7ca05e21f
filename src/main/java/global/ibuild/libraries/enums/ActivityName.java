/*
 * Enumerates screen identifiers plus a catch-all __OTHER, and turns each into a display title.
 * localize picks a string resource for most constants and fixed text for a few, using the
 * application context when none is passed. get maps a stored constant name back to a value and
 * sends unknown names to __OTHER. The title mapping is written by hand for each constant, so
 * several titles do not echo the constant name. A new constant needs its own case in localize, or
 * that call throws.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.support_modules.helpers.AppController;

/**
 * Constant names are exactly what get parses, so renaming a constant changes which stored strings
 * resolve to it.
 */
public enum ActivityName {
    ADD_STAFF_ACTIVITY_NAME,
    PROCESSING_PAYMENT_ACTIVITY_NAME,
    PAYMENT_GATEWAYS_ACTIVITY_NAME,
    CART_VIEW_ACTIVITY_NAME,
    ADD_IDEAS_IMAGES_ACTIVITY_NAME,
    PLANS_IMAGES_ACTIVITY_NAME,
    PARTIES_INVOLVED_ACTIVITY_NAME,
    ALL_STAFF_ACTIVITY_NAME,
    SWITCH_USER_ACCOUNTS_ACTIVITY_NAME,
    GALLERY_VIEW_ACTIVITY_NAME,
    VALIDATE_MILESTONE_ACTIVITY_NAME,
    PLANS_VIEW_ACTIVITY_NAME,
    SUCCESS_PAGE,
    PROJECT_PLANS_VIEW_ACTIVITY_NAME,
    SUPPLIES_VIEW_ACTIVITY_NAME,
    CHAT_LIST_VIEW_ACTIVITY_NAME,
    CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC,
    WORKERS_VIEW_ACTIVITY_NAME,
    UPDATE_BUSINESS_PROFILE_NAME,
    UPDATE_VERIFICATION_DETAILS,
    CONTRACTOR_PROFILE_DETAILS,
    UPDATE_BUSINESS_PROFILE_NAME_TWO,
    OPEN_JOBS_VIEW_ACTIVITY_NAME,
    JOB_TIMESHEETS_VIEW_ACTIVITY_NAME,
    JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR,
    VALIDATE_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR,
    JOB_APPLICATIONS_VIEW_ACTIVITY_NAME,
    JOB_WORKERS_VIEW_ACTIVITY_NAME,
    INCOMING_APPLICATIONS_VIEW_ACTIVITY_NAME,
    CONTRACTORS_VIEW_ACTIVITY_NAME,
    DOCUMENTS_VIEW_ACTIVITY_NAME,
    MILESTONES_VIEW_ACTIVITY_NAME,
    QUOTATIONS_VIEW_ACTIVITY_NAME,
    HIRE_WORKERS_VIEW_ACTIVITY_NAME,
    REVIEWS_VIEW_ACTIVITY_NAME,
    ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME,
    REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME,
    REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE,
    BIDS_VIEW_ACTIVITY_NAME,
    MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL,
    JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL,
    ADD_BIDS_VIEW_ACTIVITY_NAME,
    ALL_TIMESHEETS_TODAY_VIEW_ACTIVITY_NAME,
    POST_NEW_JOB_VIEW_ACTIVITY_NAME,
    JOB_STATEMENT_VIEW_ACTIVITY_NAME,
    QUOTES_TO_SUPPLIES_VIEW_ACTIVITY_NAME,
    BUY_PLANS_VIEW_ACTIVITY_NAME,
    QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC,
    OPEN_FAQS_ACTIVITY_NAME,
    OPEN_NGOSS_ACTIVITY_NAME,
    OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME,
    THERAPYREQUESTS_ACTIVITY_NAME,
    THERAPYREQUESTS_ACTIVITY_NAME_ASSIGNED,
    UPLOAD_MILESTONE_IMAGES_ACTIVITY_NAME_MAIN,
    MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN,
    BUSINESSES_INVOLVED_ACTIVITY_NAME_MAIN,
    USER_PROFILE_PAGE,
    MAIN_LOANS_PAGE,
    REQUEST_LOANS_DOUBLE_PAGE,
    ADD_GALLERY_PAGE,
    ADD_VIDEO_PAGE,
    ADD_DOCUMENTS_PAGE,
    ADD_JOBS_PAGE,
    ADD_MILESTONES_PAGE,
    ADD_PLANS_PAGE,
    VIEW_WHOLE_STATEMENT_PAGE,
    FUNDER_ID_PAGE,
    WALLET_ACTIVITY_NAME,
    LOCATION_PICKER,

    /**
     * Fallback that get returns for any non-null name that matches no constant; localize gives it
     * the literal Other.
     */
    __OTHER;

    /**
     * Returns the title through a switch over this. Three constants, FUNDER_ID_PAGE,
     * WALLET_ACTIVITY_NAME and __OTHER, return fixed text that does not change with the context's
     * resources. Every other case reads a string resource, so its result follows the resources of
     * the context used.
     */
    public String localize(Context context) {
        // A null context is allowed here, unlike in the status enums, which throw. The application
        // context from AppController stands in, so a title can be resolved without an Activity.
        if (context == null) {
            context = AppController.getAppContext();
        }

        // The switch has no default branch. Each current constant has a case, and several
        // constants may share one string.
        switch (this) {
            case ADD_STAFF_ACTIVITY_NAME:
                return context.getString(R.string.add_staff);

            case PROCESSING_PAYMENT_ACTIVITY_NAME:
                return context.getString(R.string.processing_payment);

            case PAYMENT_GATEWAYS_ACTIVITY_NAME:
                return context.getString(R.string.select_option_);

            case CART_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.my_cart);

            case ADD_IDEAS_IMAGES_ACTIVITY_NAME:
                // Titles come from the case, not from the constant name:
                // ADD_IDEAS_IMAGES_ACTIVITY_NAME shows the request quotations string.
                return context.getString(R.string.request_quotations);

            case PLANS_IMAGES_ACTIVITY_NAME:
                return context.getString(R.string.add_drawings);

            case PARTIES_INVOLVED_ACTIVITY_NAME:
                return context.getString(R.string.parties_involved);

            case ALL_STAFF_ACTIVITY_NAME:
                return context.getString(R.string.all_staff);

            case SWITCH_USER_ACCOUNTS_ACTIVITY_NAME:
                return context.getString(R.string.select_account_);

            case GALLERY_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.gallery);

            case VALIDATE_MILESTONE_ACTIVITY_NAME:
                return context.getString(R.string.validate_milestone);

            case PLANS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.plans);

            // SUCCESS_PAGE has no body, so it falls through and shares the project plans title
            // with PROJECT_PLANS_VIEW_ACTIVITY_NAME.
            case SUCCESS_PAGE:
            case PROJECT_PLANS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.project_plans);


            case SUPPLIES_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.supplies);
            case CHAT_LIST_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.chats);
            case CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC:
                return context.getString(R.string.message_chats);

            case WORKERS_VIEW_ACTIVITY_NAME:
                // WORKERS_VIEW_ACTIVITY_NAME is titled with the jobs string, not a workers one.
                return context.getString(R.string.jobs);
            case UPDATE_BUSINESS_PROFILE_NAME:
                return context.getString(R.string.update_business_profile);
            case UPDATE_VERIFICATION_DETAILS:
                return context.getString(R.string.verification);

            case CONTRACTOR_PROFILE_DETAILS:
                return context.getString(R.string.contractor_profile_details);
            case UPDATE_BUSINESS_PROFILE_NAME_TWO:
                return context.getString(R.string.update_business_details);
            case OPEN_JOBS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.open_jobs);
            case LOCATION_PICKER:
                return context.getString(R.string.change_location);
            case JOB_TIMESHEETS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.timesheet);


            case JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR:
                return context.getString(R.string.worker_timesheet);

            case VALIDATE_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR:
                return context.getString(R.string.validate_timesheet);

            case JOB_APPLICATIONS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.applications);

            case JOB_WORKERS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.job_workers);

            case INCOMING_APPLICATIONS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.incoming_applications);

            case CONTRACTORS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.contractors);
            case DOCUMENTS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.documents);

            case MILESTONES_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.milestones);
            case QUOTATIONS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.quotations);

            case HIRE_WORKERS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.hire_workers);
            case REVIEWS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.reviews);
            case ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME:
                // ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME shows the update milestones string.
                return context.getString(R.string.update_milestones);
            case REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.select_contractor_);
            case REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE:
                return context.getString(R.string.send_quote_request);


            case BIDS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.open_bids);


            case MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL:
                return context.getString(R.string.milestone_view);


            case JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL:
                return context.getString(R.string.job_view);

            case ADD_BIDS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.post_bid);
            case ALL_TIMESHEETS_TODAY_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.today___timesheets);

            case POST_NEW_JOB_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.post_job);
            case JOB_STATEMENT_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.payments);
            case QUOTES_TO_SUPPLIES_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.get_quotes);
            case BUY_PLANS_VIEW_ACTIVITY_NAME:
                return context.getString(R.string.buy_plans);

            case QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC:
                return context.getString(R.string.quotations_for_request);
            case OPEN_FAQS_ACTIVITY_NAME:
                // OPEN_FAQS_ACTIVITY_NAME reads the about_prep resource rather than a FAQ-named
                // one.
                return context.getString(R.string.about_prep);
            case OPEN_NGOSS_ACTIVITY_NAME:
                return context.getString(R.string.organizations);
            case OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME:
                return context.getString(R.string.emergency_contacts);

            case THERAPYREQUESTS_ACTIVITY_NAME:
                return context.getString(R.string.therapy_requests);
            case THERAPYREQUESTS_ACTIVITY_NAME_ASSIGNED:
                return context.getString(R.string.sessions);

            case UPLOAD_MILESTONE_IMAGES_ACTIVITY_NAME_MAIN:
                return context.getString(R.string.upload_milestone_images);
            case MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN:
                return context.getString(R.string.milestone_images);
            case BUSINESSES_INVOLVED_ACTIVITY_NAME_MAIN:
                return context.getString(R.string.contractors_involved);
            case USER_PROFILE_PAGE:
                return context.getString(R.string.profile);
            case MAIN_LOANS_PAGE:
                return context.getString(R.string.loans);
            case REQUEST_LOANS_DOUBLE_PAGE:
                return context.getString(R.string.request_loan);
            case ADD_GALLERY_PAGE:
                return context.getString(R.string.add_gallery);
            case ADD_VIDEO_PAGE:
                return context.getString(R.string.add_video);
            case ADD_DOCUMENTS_PAGE:
                return context.getString(R.string.add_documents);
            case ADD_JOBS_PAGE:
                return context.getString(R.string.add_jobs);
            case ADD_MILESTONES_PAGE:
                return context.getString(R.string.add_milestone);
            case ADD_PLANS_PAGE:
                return context.getString(R.string.upload_plan);
            case VIEW_WHOLE_STATEMENT_PAGE:
                return context.getString(R.string.statement);
            // Returns the raw text funder_id instead of a resource, so it is the same in every
            // locale.
            case FUNDER_ID_PAGE:
                return "funder_id";
            // Also fixed English text, unaffected by the context's locale.
            case WALLET_ACTIVITY_NAME:
                return "My Wallet";

            // __OTHER gets the literal Other here, while the status enums read _OTHER_ENUM from
            // resources.
            case __OTHER:
                return "Other";
        }

        // Every constant is covered above, so this runs only for a constant that has no case. Java
        // also requires it, because the switch has no default and the method must return or throw.
        // An IllegalStateException naming the constant is passed, together with this, to
        // ExceptionHandler.except, and its result is thrown.
        throw ExceptionHandler.except(
                new IllegalStateException("Unhandled localisation: " + this), this);
    }

    /**
     * Parses a constant name back to a value by an exact, case-sensitive match through valueOf.
     * For example, CART_VIEW_ACTIVITY_NAME gives that constant, while cart_view_activity_name
     * gives __OTHER.
     */
    public static ActivityName get(String name) {
        // Null comes back as null, not as __OTHER, so callers must check for it.
        if (name == null)
            return null;
        // valueOf throws IllegalArgumentException for an unknown or empty name. The catch swallows
        // it, and control reaches the __OTHER return.
        try {
            return ActivityName.valueOf(name);
        } catch (Exception ignored) {
        }
        return __OTHER;
    }
}
