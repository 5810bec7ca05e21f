/*
 * Steps a worker through the add-certification form, then checks what the server stored and the
 * success prompt. The form has one text page each for name, authority and description, followed by
 * two location pages. The participant's name and phone travel as launch extras, and the phone
 * reappears on the stored row as participant_phone. A second test checks that a whitespace-only
 * name keeps the next button disabled and sends nothing.
 */
package global.ibuild.modules.main_files.forms.worker_qualifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** A worker adds a certification from the profile's "add certification" (WorkerProfileFragment). */
public class AddCertificationActivityTest extends FormSteps {

    /**
     * Builds the launch intent with the participant's name and phone as extras. The phone given
     * here is what the first test expects as participant_phone.
     */
    private AddCertificationActivity open(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCertificationActivity.class);
        intent.putExtra(ExtrasTag.name.name(), "Amani Otieno");
        intent.putExtra(ExtrasTag.phone.name(), phone);
        return launch(AddCertificationActivity.class, intent);
    }

    @Test
    public void workerAddsCertification() throws Exception {
        long me = logIn(AppConfig.worker, "Amani");
        AddCertificationActivity form = open(phone);
        type(page(form).requireView(), R.id.input_view, "Welding Grade 1");
        next(form);
        type(page(form).requireView(), R.id.input_view, "National Industrial Training Authority");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Arc welding of steel frames");
        next(form);
        // Two location pages follow each other, and both get the same coordinates before moving
        // on.
        locate(page(form), -1.29, 36.82);
        next(form);
        locate(page(form), -1.29, 36.82);
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        Map<String, Object> stored = server.records("certifications").get(0);
        assertEquals("Welding Grade 1", stored.get("certification_name"));
        assertEquals("National Industrial Training Authority", stored.get("certifying_authority"));
        assertEquals("Arc welding of steel frames", stored.get("description"));
        assertEquals(phone, stored.get("participant_phone"));
        // user_id must equal the id logIn returned, so the record belongs to the logged-in worker
        // even though the participant's phone is stored beside it.
        assertEquals(me, stored.get("user_id"));
        assertEquals(form.getString(R.string.certification_submitted_message, "Welding Grade 1"),
                ((TextView) form.findViewById(R.id.successPrompt)).getText().toString());
    }

    @Test
    public void blankNameKeepsNextOff() throws Exception {
        logIn(AppConfig.worker, "Amani");
        AddCertificationActivity form = open(phone);
        // Three spaces count as blank, so the button stays off until text with a non-space
        // character is typed.
        type(page(form).requireView(), R.id.input_view, "   ");
        assertFalse(form.findViewById(R.id.btn_next).isEnabled());
        type(page(form).requireView(), R.id.input_view, "Welding Grade 1");
        assertTrue(form.findViewById(R.id.btn_next).isEnabled());
        // next was never pressed, so typing alone must not have created a record.
        assertTrue(server.records("certifications").isEmpty());
    }
}
