/*
 * Runs the real client over HTTP against StandInServer. askCode registers a mobile so the server
 * issues a code, which the test reads from the server's store before logging in with it. send
 * pumps the main looper because volley delivers its answers on the main thread.
 */
package com.alvitra.patient.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.BaseVolleyClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.start.WithStandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The app's own KKHVolleyClient against the running stand-in server: a verification code is
 * asked for, then the login by mobile and code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAgainstServerTest extends WithStandInServer {

    @Test
    public void theIssuedCodeLogsInAndAnswersThePatientsPk() throws Exception {
        String code = askCode("13912340001");

        Answer login = send(KKHVolleyClient.newConnection("patients/verpwd/")
                .addParameter("phone_num", "13912340001").addParameter("pwd", code), new Answer());

        assertNotNull(login.body);
        // Feeding the login answer to the current patient sets the pk that the server row is then
        // looked up by.
        Patient.currentPatient().login(login.body);
        long pk = Patient.getPK();
        assertTrue(pk > 0);
        assertEquals("13912340001", StandInServer.store().find("patients", pk).get("mobile").getAsString());
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        String code = askCode("13912340002");
        // Taking the next number mod 10000 in four digits always differs from the code: 9999 gives
        // 0000, and 0042 gives 0043.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

        Answer login = send(KKHVolleyClient.newConnection("patients/verpwd/")
                .addParameter("phone_num", "13912340002").addParameter("pwd", wrong), new Answer());

        assertEquals(null, login.body);
        // A refused code arrives through failure with status 401 and the server's message for the
        // user, and body stays null.
        assertEquals(401, login.errorCode);
        assertEquals("验证码或密码错误", login.errorMsgToUser);
    }

    private static String askCode(String mobile) throws Exception {
        // The add call must succeed before the store holds a code for the mobile.
        Answer add = send(KKHVolleyClient.newConnection("patients/add/").addParameter("phone_num", mobile), new Answer());
        assertNotNull(add.body);
        return StandInServer.store().codeFor(mobile);
    }

    /** Posts and runs the main looper until volley delivers the answer. */
    private static Answer send(BaseVolleyClient client, Answer answer) throws Exception {
        client.doPost(answer);
        // Polls for up to 10 s, idling the main looper and sleeping 10 ms each round so volley's
        // worker threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (!answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the stand-in server", answer.done);
        return answer;
    }

    static class Answer extends KKHIOAgent {
        boolean done;
        JSONObject body;
        int errorCode;
        String errorMsgToUser;

        @Override
        public void success(JSONObject obj) {
            body = obj;
            // done is set last in both callbacks because send stops waiting on it.
            done = true;
        }

        @Override
        public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject results) {
            // super.failure runs first so that its own handling still happens.
            super.failure(timeout, errorCode, errorMsgToUser, results);
            this.errorCode = errorCode;
            this.errorMsgToUser = errorMsgToUser;
            done = true;
        }
    }
}
