/*
 * Computes an HMAC-SHA1 request signature. createBaseString joins the HTTP method, the encoded URI
 * and the encoded query string with &. create signs that string with a key built from the encoded
 * consumer key and secret, and returns the Base64 result passed through EncodeUtil.encode.
 */
package com.cymetec.android.http.kauth;

import com.cymetec.android.http.util.EncodeUtil;
import com.cymetec.android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KAuthSignature {

    public static final String MAC_NAME = "HmacSHA1";

    public static String createBaseString(String httpMethod, String requestUri, String queryString) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(httpMethod);
        buffer.append("&").append(EncodeUtil.encode(requestUri));
        buffer.append("&").append(EncodeUtil.encode(queryString));
        return buffer.toString();
    }

    public static String create(String baseString, String consumerKey, String consumerSecret)
            throws KAuthException {

        try {
            String encKey = EncodeUtil.encode(consumerKey);
            String encSecret = EncodeUtil.encode(consumerSecret);
            String secString = encKey + "&" + encSecret;
            byte[] secret = secString.getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(secret, MAC_NAME);
            Mac mac = Mac.getInstance(MAC_NAME);
            mac.init(keySpec);
            byte[] text = baseString.getBytes("UTF-8");
            byte[] sign = mac.doFinal(text);
            // trim drops any whitespace at the ends of the Base64 text before the final encoding.
            String signature = Base64.encodeBytes(sign).trim();
            return EncodeUtil.encode(signature);

        } catch (GeneralSecurityException e) {
            // Both checked failures become a KAuthException with a fixed message and no cause, so
            // callers see only that message.
            throw new KAuthException("General security exception");
        } catch (UnsupportedEncodingException e) {
            throw new KAuthException("Unsupported encoding exception");
        }
    }

}
