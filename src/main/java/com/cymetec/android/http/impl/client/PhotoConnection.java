/*
 * Uploads one photo file, with an id and a category, to FirebaseConfig.getPhotoUploadUrl() through
 * HttpConnection. Unlike the other connections, it posts with the flag false. A KAuthException
 * from post is printed and passed to handler.onFailure with status 0.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

import java.io.File;

public class PhotoConnection extends HttpConnection {

	public PhotoConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void upload(String id, String category, String path, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("id", new HttpValues(id));
		params.put("category", new HttpValues(category));
		// Uses HttpParams' File overload. The File is built from path without checking that it
		// exists or is readable.
		params.put("photo", new File(path));

		final String rel = FirebaseConfig.getPhotoUploadUrl();			
		try {
			// Passes false where the other connections pass true. What the flag controls is
			// decided inside HttpConnection.post.
			post(rel, params, false, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}
