/*
 * Sends service log records to the server as form parameters: create, update and delete. Create
 * and update also attach the log's line items. Each item's fields are flattened into indexed keys
 * so they fit in a single flat HttpParams. Every method builds its parameters, appends a fixed
 * path to FirebaseConfig.getApiUrl(), and calls the inherited post with the third argument set to
 * true. A KAuthException is reported through the same handler. Nothing besides the tokens held by
 * HttpConnection is kept between calls.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.ServiceItem;
import com.cymetec.android.model.ServiceLog;
import com.cymetec.android.util.FirebaseConfig;

import java.util.ArrayList;

public class ServiceLogConnection extends HttpConnection {
    public ServiceLogConnection(KAuthToken consumerToken, KAuthToken authToken) {
        super(consumerToken, authToken);
    }

    public void add(ServiceLog serviceLog, ArrayList<ServiceItem> items, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // The ten log-level keys are written before any item keys. This includes schedule_id,
        // which ties the new log to a schedule.
        params.put("vehicle_id", new HttpValues(serviceLog.vehicleId));
        params.put("type_id", new HttpValues(serviceLog.typeId));
        params.put("location_id", new HttpValues(serviceLog.locationId));
        // The key is performer_id while the model field is performId. Renaming either side alone
        // would break the mapping.
        params.put("performer_id", new HttpValues(serviceLog.performId));
        params.put("schedule_id", new HttpValues(serviceLog.scheduleId));
        params.put("odometer", new HttpValues(serviceLog.odometer));
        params.put("total", new HttpValues(serviceLog.total));
        params.put("date", new HttpValues(serviceLog.date));
        params.put("notes", new HttpValues(serviceLog.notes));
        params.put("invoice", new HttpValues(serviceLog.invoice));

        // A null list sends no item keys at all, and an empty list does the same. Either way the
        // request carries only the log fields.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ServiceItem item = items.get(i);
                // Every item gets five keys sharing its list index. For example, two items produce
                // item_action_id[0] through item_total[0] and then item_action_id[1] through
                // item_total[1]. The server must pair keys by that index, so the list order sets
                // the item order.
                params.put("item_action_id[" + String.valueOf(i) + "]", new HttpValues(item.actionId));
                params.put("item_part_id[" + String.valueOf(i) + "]", new HttpValues(item.partId));
                params.put("item_part_name[" + String.valueOf(i) + "]", new HttpValues(item.partName));
                params.put("item_name[" + String.valueOf(i) + "]", new HttpValues(item.name));
                params.put("item_total[" + String.valueOf(i) + "]", new HttpValues(item.total));
            }
        }

        String url = FirebaseConfig.getApiUrl() + "/servicelog/add.json";
        try {
            // A KAuthException is printed and reported to responseHandler as a failure.
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void edit(ServiceLog serviceLog, ArrayList<ServiceItem> items, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // The id selects the log to update. Unlike add, this request sends no schedule_id, so an
        // edit cannot move a log to another schedule.
        params.put("id", new HttpValues(serviceLog.id));
        params.put("vehicle_id", new HttpValues(serviceLog.vehicleId));
        params.put("type_id", new HttpValues(serviceLog.typeId));
        params.put("location_id", new HttpValues(serviceLog.locationId));
        params.put("performer_id", new HttpValues(serviceLog.performId));
        params.put("odometer", new HttpValues(serviceLog.odometer));
        params.put("total", new HttpValues(serviceLog.total));
        params.put("date", new HttpValues(serviceLog.date));
        params.put("notes", new HttpValues(serviceLog.notes));
        params.put("invoice", new HttpValues(serviceLog.invoice));

        // Items are encoded exactly as in add. The full item list is resent, so the caller passes
        // every item that should remain, not only new ones.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ServiceItem item = items.get(i);
                params.put("item_action_id[" + String.valueOf(i) + "]", new HttpValues(item.actionId));
                params.put("item_part_id[" + String.valueOf(i) + "]", new HttpValues(item.partId));
                params.put("item_part_name[" + String.valueOf(i) + "]", new HttpValues(item.partName));
                params.put("item_name[" + String.valueOf(i) + "]", new HttpValues(item.name));
                params.put("item_total[" + String.valueOf(i) + "]", new HttpValues(item.total));
            }
        }

        String url = FirebaseConfig.getApiUrl() + "/servicelog/edit.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            // Status 0 with null headers and body tells the handler the failure happened locally,
            // before any response.
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void delete(String logId, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // Only the id is sent. Items are not listed here.
        params.put("id", new HttpValues(logId));

        String url = FirebaseConfig.getApiUrl() + "/servicelog/delete.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }
}
