/*
 * Builds requests with KKHVolleyClient and recomputes both signatures with MessageDigest for
 * comparison.
 */
package com.alvitra.patient.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvitra.patient.MyApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signing rules, checked against a computation of their own: sign2 is the upper-case SHA-1 of
 * the sorted key=value pairs of the parameters with nounce, path and secret (values as sent); SIG
 * is md5(md5(sorted "key=value&" pairs + the signing secret)).
 */
@RunWith(RobolectricTestRunner.class)
public class KKHVolleyClientTest {

    @Test
    public void sign2CoversTheParametersThePathAndTheSecret() throws Exception {
        KKHVolleyClient client = KKHVolleyClient.newConnection("patients/42/logout/");
        client.addParameter("name", "Li Lei&Han=Mei").addParameter("page", 2);

        client.encryptByRandomNounce();

        // The nonce is created by encryptByRandomNounce and read back from the parameters so that
        // the expected seed can include it.
        String nounce = client.params.get("nounce");
        assertTrue(nounce, nounce.matches("[a-z0-9]{8}"));
        // The keys sort as name, nounce, page, path, secret. Values are joined raw, so the name
        // value's own & and = stay in the seed as they are.
        String seed = "name=Li Lei&Han=Mei&nounce=" + nounce + "&page=2&path=patients/42/logout/&secret="
                + MyApplication.getInstance().secretKey;
        assertEquals(hex("SHA-1", seed).toUpperCase(), client.params.get("sign2"));
        // Signing leaves the sent parameters as they were and never adds the secret to them.
        assertEquals("Li Lei&Han=Mei", client.params.get("name"));
        assertFalse(client.params.containsKey("secret"));
    }

    @Test
    public void sigHeaderIsTwiceMd5OfTheSortedParameters() throws Exception {
        KKHVolleyClient client = KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/minview");
        client.addParameter("os", "android").addParameter("kkid", "k1");
        Map<String, String> headers = new HashMap<>();

        client.setHeaderExtra(headers);

        // The shop host type prefixes the shop host instead of the main one.
        assertEquals(MyApplication.getInstance().urlhostShop + "cart/minview", client.mUrl);
        // kkid sorts before os and each pair ends in &. The test's signing literal is appended,
        // then the lower-case hex of the inner MD5 is hashed again.
        assertEquals(hex("MD5", hex("MD5", "kkid=k1&os=android&YOUR_SIGNING_SECRET")), headers.get("SIG"));
    }

    /**
     * Lower-case hex, two digits per byte, of the digest of the UTF-8 text.
     */
    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
