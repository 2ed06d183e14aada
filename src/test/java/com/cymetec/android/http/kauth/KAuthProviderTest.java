/*
 * Rebuilds each expected signature from the query the provider actually emits and compares it with
 * the auth_signature it carries. query parses the signed URL into a key-sorted map. expected
 * rebuilds the base string from every parameter except the signature and signs it with the escaped
 * id and secret joined by '&'. The test covers a client-signed URL, a user-signed URL, and a
 * second signing by the same provider.
 */
package com.cymetec.android.http.kauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The signature KAuthProvider builds is an HMAC-SHA1 over METHOD&enc(url)&enc(sorted query). */
@RunWith(RobolectricTestRunner.class)
public class KAuthProviderTest {

    private static final String URL = "http://127.0.0.1:18089/v1/user/login.json";

    /**
     * Percent-encodes the listed reserved characters, newline and backslash, and any char above
     * 128, as uppercase hex of its UTF-8 bytes. Every other char passes through unchanged. For
     * example, "tok&1" becomes "tok%261", "ä" becomes "%C3%A4" and a space becomes "%20".
     */
    private static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 128 || c == '\n' || c == '\\' || " !*'();:@&=+$,/^?%#[]".indexOf(c) >= 0) {
                for (byte x : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) b.append(String.format("%%%02X", x));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String hmac(String key, String base) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Splits the part after '?' on '&' and URL-decodes each value. A literal '+' is first
     * rewritten to %2B so that decoding keeps it as a plus rather than a space. The TreeMap gives
     * the key-sorted order that the base string uses.
     */
    private static Map<String, String> query(String signedUrl) throws Exception {
        Map<String, String> q = new TreeMap<>();
        for (String kv : signedUrl.substring(signedUrl.indexOf('?') + 1).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p[1].replace("+", "%2B"), "UTF-8"));
        }
        return q;
    }

    /**
     * Only the values are escaped, not the keys. The joined query is then escaped once more as a
     * whole, so the '&' between pairs becomes %26 and each '%' from the first pass becomes %25.
     */
    private static String expected(Map<String, String> q, String key, String secret) throws Exception {
        StringBuilder sq = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("auth_signature")) continue;
            if (sq.length() > 0) sq.append('&');
            sq.append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        return hmac(enc(key) + "&" + enc(secret), "GET&" + enc(URL) + "&" + enc(sq.toString()));
    }

    @Test
    public void clientAndPrivateSignaturesMatchHmac() throws Exception {
        // The user token's '&' and '/' exercise the key escaping: its signing key is
        // "tok%261&s3cr%2Fet".
        KAuthToken client = new KAuthToken("ANDROID", "YOUR_CLIENT_SECRET");
        KAuthToken user = new KAuthToken("tok&1", "s3cr/et");

        KAuthProvider provider = new KAuthProvider(client, user, URL);
        provider.addParam("email", "budi+1@contoh.id");
        provider.addParam("name", "Budi Santoso (ä)");
        // With false the URL is signed with the client token and carries auth_client_id.
        Map<String, String> q = query(provider.getSignedUrl(false));
        assertEquals("ANDROID", q.get("auth_client_id"));
        assertEquals(expected(q, "ANDROID", "YOUR_CLIENT_SECRET"), q.get("auth_signature"));

        provider = new KAuthProvider(client, user, URL);
        provider.addParam("email", "budi+1@contoh.id");
        // With true the user token signs and its id is sent as auth_access_token.
        q = query(provider.getSignedUrl(true));
        assertEquals("tok&1", q.get("auth_access_token"));
        assertEquals(expected(q, "tok&1", "s3cr/et"), q.get("auth_signature"));
        assertNotEquals(expected(q, "ANDROID", "YOUR_CLIENT_SECRET"), q.get("auth_signature"));

        // Signed again by the same provider: a new nonce, no earlier access token.
        Map<String, String> again = query(provider.getSignedUrl(false));
        // The nonce must differ between signings, and the access token added by the user-signed
        // call must not carry over.
        assertNotEquals(q.get("auth_nonce"), again.get("auth_nonce"));
        assertNull(again.get("auth_access_token"));
        assertEquals(expected(again, "ANDROID", "YOUR_CLIENT_SECRET"), again.get("auth_signature"));
    }
}
