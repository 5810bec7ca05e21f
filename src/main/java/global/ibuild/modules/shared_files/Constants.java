package global.ibuild.modules.shared_files;

import java.math.BigDecimal;

import global.ibuild.R;

/**
 * App-wide constants: the shared placeholder images, the page size of paged lists, and the
 * commission used when the server has sent no transaction charges.
 */
public class Constants {

    /**
     * Fraction of an amount charged on a transaction when no rate data is known (3%).
     */
    public static final BigDecimal DEFAULT_COMMISSION = new BigDecimal("0.03");

    private static final int ITEMS_LIMIT_PER_PAGE = 20;

    /**
     * What a screen does once its job is done, passed along in an intent.
     */
    public enum Task {
        OPEN_WORKER_ACTIVITY_AFTER_ADING_SKILLS,
        OPEN_CONTRACTOR_ACTIVITY_AFTER_ADING_CATEGORIES
    }

    /**
     * Which list of bids or interests a page shows.
     */
    public enum Page {
        CONTRACTOR_ALL_OUTGOING_BIDS_CREATED,
        CUSTOMER_PROJECTS_INCOMING_BIDs,
        CUSTOMER_REQUESTS_SPECIFIC_INCOMING_BIDs,
        CUSTOMER_ALL_INCOMING_BIDs
    }

    /**
     * Drawable shown for a person without a photo, while one loads and when loading fails.
     */
    public static int defaultAvatar() {
        return R.drawable.default_avatar;
    }

    /**
     * Drawable shown where a picture is missing or could not be loaded.
     */
    public static int imageNotFound() {
        return R.drawable.picture_notfound;
    }

    /**
     * Number of items asked for per page; a page that comes back full means more may follow.
     */
    public static int getItemsLimitPerPage() {
        return ITEMS_LIMIT_PER_PAGE;
    }
}
