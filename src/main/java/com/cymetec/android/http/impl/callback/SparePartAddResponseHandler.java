/*
 * Turns the OK response of a spare-part add into a Sync holding one SparePart, built from
 * top-level fields of resp, and hands it to onSuccess.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.SparePart;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SparePartAddResponseHandler extends BukuServisResponseHandler 
{	

	public abstract void onSuccess(Sync sync, String lastUpdate);

	@Override
	public void onZeroResult(String lastUpdate) {
		
	}

	@Override
	public final void onOkResult(JSONObject resp, JSONArray data, String msg, String lu) {	
		Sync sync = new Sync();
		sync.spareParts = new ArrayList<SparePart>();
		SparePart sparePart = new SparePart();
		sparePart.id = getString(resp, "id");
		sparePart.userId = getString(resp, "userId");
		sparePart.name = getString(resp, "name");
		sparePart.status = getString(resp, "status");
		sparePart.lastUpdate = getString(resp, "lastUpdate");
		sync.spareParts.add(sparePart);
		// The msg argument, not lu, is what onSuccess receives as its lastUpdate parameter.
		onSuccess(sync, msg);
	}
	
}
