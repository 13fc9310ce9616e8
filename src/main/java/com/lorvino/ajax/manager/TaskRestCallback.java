/*
 * Extends RestCallback so a response is handled only while the RestManager still holds the id
 * registered for this task. Construction registers the task id with the manager and keeps the
 * returned number. onResponse checks that number before delegating, and clears the task
 * afterwards.
 */
package com.lorvino.ajax.manager;

import com.lorvino.util.DebugLog;

import retrofit2.Call;
import retrofit2.Response;

public abstract class TaskRestCallback<T, D> extends RestCallback<T, D> {


    private int apiTaskId;
    private String taskId;
    private RestManager restManager;

    /**
     * Private, so every instance must go through the public constructor, which performs the
     * registration.
     */
    private TaskRestCallback(String apiName, D data) {
        super(apiName, data);
    }

    public TaskRestCallback(RestManager restManager, String taskId, D data) {
        this(taskId, data);
        this.restManager = restManager;
        this.taskId = taskId;
        // A return value of zero or less turns off the staleness check in onResponse, so such
        // responses are always handled.
        this.apiTaskId = restManager.updateApiTaskID(taskId, true);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Drop the response when the manager no longer holds this task's id
        if (apiTaskId > 0 && restManager != null) {
            // When the manager no longer holds this id, the response is dropped and the task id is
            // not cleared. This leaves any newer registration under the same task in place.
            boolean flag = restManager.containsApiTaskID(taskId, apiTaskId);
            if (!flag) {
                DebugLog.info("MLSRWebCallback", "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                return;
            }
        }
        super.onResponse(call, response);
        // Cleared only after a response has been handled. onFailure is not overridden, so
        // transport failures leave the task id registered.
        if (restManager != null) {
            restManager.clearApiTaskID(taskId);
        }
    }
}
