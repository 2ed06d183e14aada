package com.cymetec.android.http.kauth;

import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;

/**
 * Signs request parameters. Every signing method puts the auth fields into mParams itself, so an
 * HttpParams passed to setParam is changed by the call.
 */
public class KAuthProvider {

    private KAuthToken mClientToken = null;
    private KAuthToken mPrivateToken = null;
    private HttpParams mParams = null;
    private String mRequestUri = null;

    /**
     * @param clientToken the client token
     * @param privateToken the private token
     * @param requestUri the request URI
     */
    public KAuthProvider(KAuthToken clientToken, KAuthToken privateToken, String requestUri) {
        mClientToken = clientToken;
        mPrivateToken = privateToken;
        mRequestUri = requestUri;
        mParams = new HttpParams();
    }

    /**
     * @param param the param
     * @param value the value
     */
    public void addParam(String param, String value) {
        mParams.put(param, new HttpValues(value));
    }

    /**
     * @param params the REST request parameters
     */
    public void setParam(HttpParams params) {
        // Keeps the caller's object, not a copy; later signing writes into it.
        mParams = params;
    }

    /**
     * Drops the auth fields that an earlier signing left in mParams. HttpParams keeps the first
     * value put under a key, so without this a second signing would keep the old nonce,
     * timestamp and access token and sign over the old signature.
     */
    private void clearAuthParams() {
        for (String key : new String[] {"auth_nonce", "auth_timestamp", "auth_client_id", "auth_access_token", "auth_signature"}) {
            mParams.remove(key);
        }
    }

    /**
     * @param relation true to sign with the private token and send its key
     *            as the access token
     * @return the signed request URI
     * @throws KAuthException the KAuth exception
     */
    public String getSignedUrl(boolean relation) throws KAuthException {
        // A null client token, or a null private token with relation true, throws
        // NullPointerException before the try, so it is not wrapped.
        String signature = "";
        // The auth fields go in before the query string is built, so the signature covers them.
        clearAuthParams();
        mParams.put("auth_nonce", new HttpValues(KAuthUtil.createNonce()));
        mParams.put("auth_timestamp", new HttpValues(KAuthUtil.getTimeStamp()));
        // auth_client_id stays the client key even when relation selects the private token for
        // signing.
        mParams.put("auth_client_id", new HttpValues(mClientToken.getKey()));

        String authkey = mClientToken.getKey();
        String authsecret = mClientToken.getSecret();

        // With relation true, the private token's key and secret replace the client ones for
        // signing.
        if (relation) {
        	mParams.put("auth_access_token", new HttpValues(mPrivateToken.getKey()));
            authkey = mPrivateToken.getKey();
            authsecret = mPrivateToken.getSecret();
        }
        try {
            // Signed as GET, while the other methods sign as POST; the server must rebuild the
            // base string with the method actually used.
            String baseStr = KAuthSignature.createBaseString("GET", mRequestUri, mParams.getQueryString());
            signature = KAuthSignature.create(baseStr, authkey, authsecret);
            // The signature is appended already encoded by KAuthSignature.create.
            return mRequestUri + "?" + mParams.getQueryString() + "&auth_signature=" + signature;
        } catch (KAuthException e) {
            // Only KAuthException is caught here; any other exception passes out unwrapped, unlike
            // the methods below.
            throw e;
        }
    }

    /**
     * @param relation true to sign with the private token and send its key
     *            as the access token
     * @return the signed query string
     * @throws KAuthException the KAuth exception
     */
    public String getSignedQuery(boolean relation) throws KAuthException {
        String signature = "";
        clearAuthParams();
        mParams.put("auth_nonce", new HttpValues(KAuthUtil.createNonce()));
        mParams.put("auth_timestamp", new HttpValues(KAuthUtil.getTimeStamp()));
        mParams.put("auth_client_id", new HttpValues(mClientToken.getKey()));

        String authkey = mClientToken.getKey();
        String authsecret = mClientToken.getSecret();

        if (relation) {
        	mParams.put("auth_access_token", new HttpValues(mPrivateToken.getKey()));
            authkey = mPrivateToken.getKey();
            authsecret = mPrivateToken.getSecret();
        }

        try {
            String baseStr = KAuthSignature.createBaseString("POST", mRequestUri, mParams.getQueryString());
            signature = KAuthSignature.create(baseStr, authkey, authsecret);
            return mParams.getQueryString() + "&auth_signature=" + signature;
        } catch (Exception e) {
            // Any failure, runtime ones included, becomes a KAuthException holding only the
            // message.
            throw new KAuthException(e.getMessage());
        }
    }

    /**
     * @param relation true to sign with the private token and send its key
     *            as the access token
     * @return the signature
     * @throws KAuthException the KAuth exception
     */
    public String getSignature(boolean relation) throws KAuthException {
        String signature = "";
        clearAuthParams();
        mParams.put("auth_nonce", new HttpValues(KAuthUtil.createNonce()));
        mParams.put("auth_timestamp", new HttpValues(KAuthUtil.getTimeStamp()));
        mParams.put("auth_client_id", new HttpValues(mClientToken.getKey()));

        String authkey = mClientToken.getKey();
        String authsecret = mClientToken.getSecret();

        if (relation) {
            mParams.put("auth_access_token", new HttpValues(mPrivateToken.getKey()));
            authkey = mPrivateToken.getKey();
            authsecret = mPrivateToken.getSecret();
        }

        try {
            String baseStr = KAuthSignature.createBaseString("POST", mRequestUri, mParams.getQueryString());
            signature = KAuthSignature.create(baseStr, authkey, authsecret);
            return signature;
        } catch (Exception e) {
            throw new KAuthException(e.getMessage());
        }
    }

    /**
     * @param relation true to sign with the private token and send its key
     *            as the access token
     * @return the signed REST request parameters
     * @throws KAuthException the KAuth exception
     */
    public HttpParams getSignedParams(boolean relation) throws KAuthException {
        String signature = "";
        clearAuthParams();
        mParams.put("auth_nonce", new HttpValues(KAuthUtil.createNonce()));
        mParams.put("auth_timestamp", new HttpValues(KAuthUtil.getTimeStamp()));
        mParams.put("auth_client_id", new HttpValues(mClientToken.getKey()));

        String authkey = mClientToken.getKey();
        String authsecret = mClientToken.getSecret();

        if (relation) {
        	mParams.put("auth_access_token", new HttpValues(mPrivateToken.getKey()));
            authkey = mPrivateToken.getKey();
            authsecret = mPrivateToken.getSecret();
        }

        try {
            String baseStr = KAuthSignature.createBaseString("POST", mRequestUri, mParams.getQueryString());
            signature = KAuthSignature.create(baseStr, authkey, authsecret);
            // auth_signature is added after signing, so it is not part of the signed string.
            mParams.put("auth_signature", new HttpValues(signature));
            return mParams;
        } catch (Exception e) {
            throw new KAuthException(e.getMessage());
        }
    }
}
