/*
 * Pairs requests, keyed by an int, with callbacks that receive either a result or a timeout,
 * whichever comes first. register stores the callback and schedules a timeout on a background
 * thread. complete removes the callback and delivers the data, and the timeout task removes it
 * only if it is still the same registration.
 */
package com.lorvino.core.service;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.ConcurrentHashMap;

public class ResponseWaiter<T> {

    protected ConcurrentHashMap<Integer, ResponseCallback<T>> callbacks;
    private long timeoutMillis;
    private Handler handler;

    /**
     * Each instance starts its own handler thread, so onTimeout runs there rather than on the
     * caller's thread.
     */
    public ResponseWaiter(long timeoutMillis) {

        HandlerThread handlerThread = new HandlerThread("WaitForWorkResponse");
        handlerThread.start();
        this.timeoutMillis = timeoutMillis;
        handler = new Handler(handlerThread.getLooper());
        callbacks = new ConcurrentHashMap<>();
    }

    public boolean register(int requestKey, ResponseCallback<T> responseCallback) {

        // A key still pending makes this return false without scheduling anything; the waiter
        // itself is the post token.
        if (callbacks.putIfAbsent(requestKey, responseCallback) == null){
            HandlerCompat.postDelayed(handler, new TimeoutTask(requestKey, responseCallback), ResponseWaiter.this, timeoutMillis);
            return true;
        }else
            return false;

    }

    public void complete(int requestKey, T data) {

        // Unknown or already timed-out keys are ignored; onResult runs on the caller's thread.
        ResponseCallback<T> responseCallback = callbacks.remove(requestKey);
        if (responseCallback != null) {
            responseCallback.onResult(data);
        }
    }

    public interface ResponseCallback<T> {
        void onResult(T data);
        void onTimeout();
    }

    class TimeoutTask implements Runnable {

        private final int requestKey;
        private final ResponseCallback<T> expected;

        TimeoutTask(int requestKey, ResponseCallback<T> expected) {
            this.requestKey = requestKey;
            this.expected = expected;
        }

        @Override
        public void run() {

            // Finds nothing if complete already ran for this registration, so nothing is reported
            // twice, and a later registration under the same key is left alone.
            if (callbacks.remove(requestKey, expected)) {
                expected.onTimeout();
            }
        }
    }
}
