/*
 * Checks the reviews list that a business profile leads to, hosted in SharedMainActivity. The
 * first test seeds reviews and a rating summary through call. It then opens
 * ContractorProfileActivity for one business, clicks the reviews button and launches the started
 * intent. Finally it lays the RecyclerView out by hand to read the rows. The second test opens the
 * list directly, with the business put in the session as the one being viewed, and expects the
 * empty message. Log-ins replace the session one after another, so each business id is read
 * straight after its owner logs in.
 */
package global.ibuild.modules.support_modules.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

/** A contractor's profile opens the reviews list of the business (ReviewsFragment in SharedMainActivity). */
public class ReviewsTest extends AppTest {

    /** The review texts the list shows, laid out as the screen shows them. */
    private static Set<String> shown(RecyclerView list) {
        // Measures and lays the list out at a fixed 1080 by 1920 so the adapter binds rows into
        // child views. Only rows that fit that height become children and are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.spine_content)).getText()));
        return texts;
    }

    @Test
    public void aContractorsProfileListsTheReviewsOfTheBusiness() throws Exception {
        logIn(AppConfig.contractor, "Kamau");
        // Read now, because the next logIn replaces the session's business.
        long business = SessionManager.session().getBusinessLoggedInId().val();
        // The owner's token is kept for the PATCH below, since token then holds the customer's.
        String contractorToken = token;
        logIn(AppConfig.contractor, "Otieno");
        long otherBusiness = SessionManager.session().getBusinessLoggedInId().val();
        logIn(AppConfig.customer, "Amina");
        // Two milestone reviews of the business (and one of another), and its rating summary as the backend keeps it.
        call("POST", "reviews", new JSONObject().put("business_id", otherBusiness).put("type", "milestone")
                .put("professionalism", 2).put("quality", 2).put("speed", 2).put("review", "Left early"), token);
        // This review and the next belong to the business under test. The one before is for the
        // other business, and leaving it out is why the list count below is 2 of 3.
        call("POST", "reviews", new JSONObject().put("business_id", business).put("type", "milestone")
                .put("professionalism", 4).put("quality", 5).put("speed", 4).put("review", "Walls done on time"), token);
        call("POST", "reviews", new JSONObject().put("business_id", business).put("type", "milestone")
                .put("professionalism", 5).put("quality", 4).put("speed", 5).put("review", "Clean site"), token);
        // The averages match the two reviews: professionalism (4+5)/2 = 4.5, quality (5+4)/2 =
        // 4.5, speed (4+5)/2 = 4.5, count 2. They are sent with the owner's token.
        call("PATCH", "businesses/" + business, new JSONObject().put("ratings", new JSONObject().put("milestone", new JSONObject()
                .put("avg_professionalism", 4.5).put("avg_quality", 4.5).put("avg_speed", 4.5).put("rating_count", 2))), contractorToken);

        // As a job's business link (JobsListAdapter) opens its profile.
        ContractorProfileActivity profile = launch(ContractorProfileActivity.class,
                Utils.Intent(RuntimeEnvironment.getApplication(), ContractorProfileActivity.class)
                        .putExtra(ExtrasTag.business_id.name(), business).putExtra(ExtrasTag.business_name.name(), "Kamau Builders"));
        View reviewsButton = profile.findViewById(R.id.viewReviewsButton);
        // The click is made only once the button shows.
        assertTrue(waitFor(() -> reviewsButton.getVisibility() == View.VISIBLE));
        reviewsButton.performClick();

        Intent next = nextStarted(profile);
        assertEquals(SharedMainActivity.class.getName(), next.getComponent().getClassName());
        // SharedMainActivity hosts several screens, and the ExtrasTag.name extra is what selects
        // the reviews one.
        assertEquals(ActivityName.REVIEWS_VIEW_ACTIVITY_NAME, Utils.getIntentActivityName(next, ExtrasTag.name));
        SharedMainActivity reviews = launch(SharedMainActivity.class, next);
        RecyclerView list = reviews.findViewById(R.id.my_recycler_view);
        // Two, not three: only this business's reviews are listed.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        assertEquals(Set.of("Walls done on time", "Clean site"), shown(list));
    }

    @Test
    public void aBusinessWithoutReviewsListsNone() throws Exception {
        logIn(AppConfig.contractor, "Kamau");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        logIn(AppConfig.customer, "Amina");
        // As ContractorDetailsFragment's link opens the list of the business it shows.
        SessionManager.session().setBusinessBeingViewedId(ID.Business.wrap(business));
        SessionManager.session().setUserTypeCurrentlyBeingViewed("business");
        Intent open = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(open, ExtrasTag.name, ActivityName.REVIEWS_VIEW_ACTIVITY_NAME);
        SharedMainActivity reviews = launch(SharedMainActivity.class, open);
        TextView info = reviews.findViewById(R.id.fragment_list_inf);
        assertTrue(waitFor(() -> "No reviews found".contentEquals(info.getText())));
        // With no reviews, the refresh layout still shows alongside the empty message.
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.fragment_list_refresh).getVisibility());
    }
}
