/*
 * Sends HTTP requests through one AsyncHttpClient, signing them with a KAuthProvider built from
 * the client token and the current private token. A new provider is made per call, so a token set
 * with setPrivateToken applies to every later request. get puts the signed parameters into the
 * URL, while both post methods send them in the request body.
 */
package com.cymetec.android.http.client;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthProvider;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.util.Debug;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

public class HttpConnection
{
	private AsyncHttpClient mHttpClient = new AsyncHttpClient();
	private KAuthToken mClientToken;
	private KAuthToken mPrivateToken;
	
	public HttpConnection(KAuthToken clientToken, KAuthToken privateToken)
	{
		// Older Android versions get a client built with explicit HTTP and HTTPS ports
		if (Build.VERSION.SDK_INT <= 23)
			mHttpClient = new AsyncHttpClient(false, 80, 443);
		else
			mHttpClient = new AsyncHttpClient();
		// 30000 ms, i.e. 30 seconds, applies to every request made by this client.
		mHttpClient.setTimeout(30000);
		
		mClientToken = clientToken;
		mPrivateToken = privateToken;
	}
	
	public void setPrivateToken(KAuthToken privateToken)
	{
		mPrivateToken = privateToken;
	}
	
	public KAuthToken getClientToken()
	{
		return mClientToken;
	}
	
	public KAuthToken getPrivateToken()
	{
		return mPrivateToken;
	}
	
	/**
	 * Sends the URL exactly as given, with no parameters or signing.
	 */
	public void get(String url, AsyncHttpResponseHandler responseHandler)
	{
		mHttpClient.get(url, responseHandler);			
	}
	
	/**
	 * If signing fails, the KAuthException reaches the caller and no request is sent.
	 */
	public void get(String url, HttpParams params, boolean authenticate, AsyncHttpResponseHandler responseHandler) throws KAuthException
	{
		KAuthProvider kAuthProvider = new KAuthProvider(mClientToken, mPrivateToken, url);
		kAuthProvider.setParam(params);
		
		try
		{
			String requestUrl = kAuthProvider.getSignedUrl(authenticate);

			Debug.i("GET " + requestUrl);
			mHttpClient.get(requestUrl, responseHandler);			
		}
		catch(KAuthException e)
		{
			throw e;
		}
		
	}
	
	/**
	 * The body is the signed query string, sent as form-urlencoded text.
	 */
	public void post(Context context, String url, HttpParams params, boolean authenticate, AsyncHttpResponseHandler responseHandler) throws KAuthException
	{
		try
		{
			KAuthProvider kAuthProvider = new KAuthProvider(mClientToken, mPrivateToken, url);
			kAuthProvider.setParam(params);
			
			String requestData = kAuthProvider.getSignedQuery(authenticate);

			StringEntity entity = new StringEntity(requestData);
			Debug.i("POST " + url);
			Debug.i("DATA " + requestData);
			mHttpClient.post(context, url, entity, "application/x-www-form-urlencoded", responseHandler);			
		}
		catch (UnsupportedEncodingException e)
		{
			// Encoding failures are rethrown as KAuthException so callers handle a single
			// exception type.
			throw new KAuthException(e.getMessage());
		}
		catch(KAuthException e)
		{
			throw e;
		}
	}
	
	public void post(String url, HttpParams params, boolean authenticate, AsyncHttpResponseHandler responseHandler) throws KAuthException
	{
		KAuthProvider kAuthProvider = new KAuthProvider(mClientToken, mPrivateToken, url);
		kAuthProvider.setParam(params);
		
		// This signature is computed only for logging; the request carries the parameters returned
		// by getSignedParams.
		String signature = kAuthProvider.getSignature(authenticate);

		Debug.i("POST " + url);
		Debug.i("DATA " + params.getQueryString());
		Debug.i("SIGNATURE " + signature);
		
		mHttpClient.post(url, kAuthProvider.getSignedParams(authenticate).toRequestParam(), responseHandler);
	}
	
	public void cancelAllRequest(boolean mayInterruptIfRunning)
	{
		// Cancels every request started through this client, passing the interrupt flag through
		// unchanged.
		mHttpClient.cancelAllRequests(mayInterruptIfRunning);
	}
}
