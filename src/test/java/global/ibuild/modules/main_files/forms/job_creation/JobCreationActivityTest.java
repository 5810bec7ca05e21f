/*
 * Checks that a logged-in contractor can fill the job-creation form page by page, from title to
 * location, and that the job the fake server stores carries each answer. The skill, its level and
 * the county data are seeded on the server before the form opens, so its pickers have something to
 * offer.
 */
package global.ibuild.modules.main_files.forms.job_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** A contractor posts a job from the home tile (NavListener 1004). */
public class JobCreationActivityTest extends FormSteps {

    @Test
    public void contractorPostsJob() throws Exception {
        logIn(AppConfig.contractor, "Amani");
        // The new skill's id comes back under "data" and is compared with the job's skill_id at
        // the end.
        JSONObject skill = call("POST", "skills", new JSONObject().put("name", "Masonry"));
        // The picker shows the localized name "Expert", but the job is expected to store the plain
        // name "expert".
        call("POST", "skilllevels", new JSONObject().put("name", "expert").put("localized_name", "Expert")
                .put("sort_order", 1).put("required_hours", 2000));
        // Seeds the county and sub-county that pickLocation chooses on the location page.
        countyAndSubCounty("Nairobi", "Westlands");

        JobCreationActivity form = launch(JobCreationActivity.class, new Intent(RuntimeEnvironment.getApplication(), JobCreationActivity.class));
        type(page(form).requireView(), R.id.input_view, "Wall for the site office");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Build a 20 m block wall");
        next(form);
        tap(page(form).requireView(), form.getString(R.string.skilled_labor));
        next(form);
        View skills = page(form).requireView();
        // Waits until the skill field is clickable before choosing from it.
        assertTrue(waitFor(() -> skills.findViewById(R.id.input_view).hasOnClickListeners()));
        choose(skills.findViewById(R.id.input_view), "Masonry");
        // The level field is checked separately because it may become clickable later than the
        // skill field.
        assertTrue(waitFor(() -> skills.findViewById(R.id.skill_level).hasOnClickListeners()));
        choose(skills.findViewById(R.id.skill_level), "Expert");
        next(form);
        // The payment scheme is chosen before the amount is typed, both on the same page.
        choose(page(form).requireView().findViewById(R.id.paymentScheme), form.getString(R.string.daily));
        type(page(form).requireView(), R.id.compensation, "1500");
        next(form);
        next(form); // extras: workers, hours, supervisors as they are
        tapDates(page(form).requireView(), LocalDate.now().plusDays(3), LocalDate.now().plusDays(10));
        next(form);
        pickLocation(form, "Nairobi", "Westlands", -1.2676, 36.8108);
        next(form);

        // The success layout turning visible is the sign that the submit round trip has finished.
        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        Map<String, Object> job = server.records("jobs").get(0);
        assertEquals("Wall for the site office", job.get("title"));
        assertEquals("Build a 20 m block wall", job.get("description"));
        assertEquals("standard", job.get("type"));
        assertEquals(String.valueOf(skill.getLong("data")), String.valueOf(job.get("skill_id")));
        assertEquals("expert", job.get("skill_level"));
        assertEquals("daily", job.get("payment_scheme"));
        // The 1500 typed with the daily scheme is expected under rate_per_hour.
        assertEquals("1500", job.get("rate_per_hour"));
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time part the
        // server adds is ignored.
        assertEquals(LocalDate.now().plusDays(3).toString(), String.valueOf(job.get("start_date")).substring(0, 10));
        // Checked by prefix, so any extra digits stored after -1.2676 still pass.
        assertTrue(String.valueOf(job.get("location_latitude")).startsWith("-1.2676"));
    }
}
