/*
 * Adapts Retrofit's Callback into two abstract outcomes, onSuccess and onError, and passes each
 * the data object given at construction. apiName is used only to label log lines. onResponse sends
 * a 200 with a non-null body to onSuccess, and sends other 2xx codes and non-2xx error bodies to
 * onError. Any exception thrown while handling a response, including one thrown by a subclass
 * callback, is rerouted to onFailure. onFailure always reports the fixed message "network timeout
 * retry" and discards the real cause.
 */
package com.lorvino.ajax.manager;

import com.lorvino.util.DebugLog;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RestCallback<T, D> implements Callback<T> {


    private String apiName;
    private D data;

    public RestCallback(String apiName, D data) {
        this.apiName = apiName;
        this.data = data;
    }

    // Hook for subclasses; the returned value is not used by onResponse
    protected T processBody(T body) {
        return body;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        int code = response.code();
        try {
            if (response.isSuccessful()) {
                // Other 2xx statuses, such as 204, are treated as errors. Their message comes from
                // the HTTP status line, or the code itself (e.g. "204") when that is null.
                if (code == 200) {
                    T body = response.body();
                    DebugLog.info("REST-API", "[onSuccess] [" + apiName + "] response = " + body);
                    processBody(body);
                    // A 200 with a null body triggers neither onSuccess nor onError, so the caller
                    // gets no callback at all.
                    if (body != null) {
                        onSuccess(body, data);
                    }
                } else {
                    String error = response.message();
                    DebugLog.info("REST-API", "[onError] [" + apiName + "] error = " + error);
                    if (error == null) {
                        error = "" + code;
                    }
                    onError(new Throwable(error), data);
                }
            } else {

                // The error body is expected to be a JSON object. If it is not, JSONObject throws
                // and the catch below routes to onFailure. A missing "message" key produces an
                // empty string, not null.
                String error = response.errorBody().string();
                DebugLog.info("REST-API", "[onError] [" + apiName + "] error = " + error);

                JSONObject o = new JSONObject(error);
                error = o.optString("message");
                onError(new Throwable(error), data);
            }
        } catch (Exception e) {
            try {
                // The nested try keeps a second exception, such as one thrown by the subclass's
                // onError, from escaping into Retrofit.
                onFailure(call, new Throwable(e.getMessage() + ""));
            } catch (Exception err) {

            }
        }

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        DebugLog.info("REST-API", "[onFailure] [" + apiName + "] error = " + t);
        try {
            // The original throwable is only logged. Callers receive this fixed text and can
            // compare against it to recognize transport failures.
            onError(new Exception("network timeout retry"), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void onSuccess(T responsePacket, D data);

    public abstract void onError(Throwable error, D data);
}
