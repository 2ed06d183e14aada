/*
 * Sends schedule records to the server as form parameters, covering create, update, delete and
 * completion of a schedule. Each method follows the same path: it fills an HttpParams, appends a
 * fixed path to FirebaseConfig.getApiUrl(), and calls the inherited post with the third argument
 * set to true. Any KAuthException thrown by post is turned into an onFailure call on the same
 * handler. Only the two tokens passed to HttpConnection are shared between calls, so the methods
 * can be called in any order. Results reach the caller only through the handler.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.model.Schedule;
import com.cymetec.android.util.FirebaseConfig;

public class ScheduleConnection extends HttpConnection {
    /**
     * Both tokens go straight to HttpConnection, and every request made by this class is sent with
     * them.
     */
    public ScheduleConnection(KAuthToken consumerToken, KAuthToken authToken) {
        super(consumerToken, authToken);
    }

    /**
     * Sends ten keys, one per Schedule field, and no id. Each value is wrapped in HttpValues
     * whatever its Java type, so the caller must fill every field it wants stored.
     */
    public void add(Schedule schedule, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("vehicle_id", new HttpValues(schedule.vehicleId));
        params.put("expense_type_id", new HttpValues(schedule.expenseTypeId));
        params.put("service_type_id", new HttpValues(schedule.serviceTypeId));
        params.put("on_km", new HttpValues(schedule.onKm));
        params.put("on_date", new HttpValues(schedule.onDate));
        params.put("repeat_km", new HttpValues(schedule.repeatKm));
        params.put("repeat_time", new HttpValues(schedule.repeatTime));
        params.put("reminder_km", new HttpValues(schedule.reminderKm));
        params.put("reminder_date", new HttpValues(schedule.reminderDate));
        params.put("notes", new HttpValues(schedule.notes));

        // The base URL is read on every call rather than kept in a field, so a changed base takes
        // effect from the next request.
        String url = FirebaseConfig.getApiUrl() + "/schedule/add.json";
        // On KAuthException the trace is printed and responseHandler gets onFailure.
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            // A status of 0 and null headers and body mark a failure raised before any response
            // existed. Handlers must cope with these nulls.
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void edit(Schedule schedule, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // The id comes first and selects the record to change. The remaining ten keys match add
        // exactly, so the whole schedule is resent, not just the changed fields.
        params.put("id", new HttpValues(schedule.id));
        params.put("vehicle_id", new HttpValues(schedule.vehicleId));
        params.put("expense_type_id", new HttpValues(schedule.expenseTypeId));
        params.put("service_type_id", new HttpValues(schedule.serviceTypeId));
        params.put("on_km", new HttpValues(schedule.onKm));
        params.put("on_date", new HttpValues(schedule.onDate));
        params.put("repeat_km", new HttpValues(schedule.repeatKm));
        params.put("repeat_time", new HttpValues(schedule.repeatTime));
        params.put("reminder_km", new HttpValues(schedule.reminderKm));
        params.put("reminder_date", new HttpValues(schedule.reminderDate));
        params.put("notes", new HttpValues(schedule.notes));

        String url = FirebaseConfig.getApiUrl() + "/schedule/edit.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    /**
     * Only the id is sent. No other field is needed to remove the record.
     */
    public void delete(String scheduleId, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("id", new HttpValues(scheduleId));

        String url = FirebaseConfig.getApiUrl() + "/schedule/delete.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void complete(String scheduleId, int status, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("id", new HttpValues(scheduleId));
        // status is wrapped through the int form of HttpValues. Its allowed values are not checked
        // here and are left to the server.
        params.put("status", new HttpValues(status));

        String url = FirebaseConfig.getApiUrl() + "/schedule/complete.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }
}
