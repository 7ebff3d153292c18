/*
 * Checks how the logged-in patient's pk is kept and forgotten, and which preference flags survive
 * logoff.
 */
package com.alvitra.patient.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.config.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatientLogoffTest {

    @Test
    public void thePkIsRememberedAfterLoginAndForgotten() throws Exception {
        Patient.currentPatient().login(new JSONObject("{\"patient\":{\"pk\":42,\"mobile\":\"13900000042\"}}"));
        // Resetting the current patient before reading shows that the pk 42 from login outlives
        // that object.
        Patient.reset();
        assertEquals(42, Patient.getPK());

        Patient.forgetPK();

        assertEquals(0, Patient.getPK());
        // The value kept under patient_pk is cleared as well, not only the value in memory.
        assertEquals(0, Preference.getLong("patient_pk"));
    }

    @Test
    public void logoffClearsTheFlagsButTheForumGuide() throws Exception {
        Patient.currentPatient().login(new JSONObject("{\"patient\":{\"pk\":7,\"mobile\":\"13900000007\"}}"));
        Preference.setFlag("tag_show_forum_guide");
        Preference.setFlag("PREFERENCE_IS_CLEAN_CACHE");

        MyApplication.getInstance().logoff();

        // The forum guide flag must survive logoff while the other flag is cleared.
        assertTrue(Preference.isFlag("tag_show_forum_guide"));
        assertFalse(Preference.isFlag("PREFERENCE_IS_CLEAN_CACHE"));
        assertEquals(0, Patient.getPK());
    }
}
