// Stand-in for a Facebook Graph API response: the raw JSON text of the stand-in's answer.
package com.facebook;

public class GraphResponse {

    private final String mRawResponse;

    GraphResponse(String rawResponse) {
        mRawResponse = rawResponse;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
