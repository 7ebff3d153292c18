/*
 * Checks that once Robolectric has created the application, its singleton, both database sessions
 * and the release server settings are in place.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvitra.patient.domain.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void onCreateOpensBothDatabasesAndReadsSettings() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertTrue(app == MyApplication.getInstance());

        assertNotNull(app.getDaoSession().getConversationDao());
        assertNotNull(app.getCommonSession().getStepDao());
        // The per-patient database file name carries the current pk (patient_42.db for pk 42) and
        // sits beside the shared patient.db.
        assertTrue(app.getDatabasePath(String.format("patient_%d.db", Patient.getPK())).exists());
        assertTrue(app.getDatabasePath("patient.db").exists());

        // Each setting must equal its release resource, so this build reads the release values.
        assertEquals(app.getString(R.string.service_host_release_http), app.urlhost);
        assertEquals(app.getString(R.string.service_host_release_shop), app.urlhostShop);
        assertEquals(Integer.parseInt(app.getString(R.string.port_release_https)), app.urlPort);
        assertEquals(app.getString(R.string.secret_key_release), app.secretKey);
    }
}
