/*
 * Wraps one lazily built Retrofit client over OkHttp, together with its config source, its Gson
 * instance and a table of task ids per API name. Callers set a base URL and optionally a Gson
 * converter, then call getRetrofit, which builds the client on first use and caches it until
 * setBaseUrl clears it. doOnCreate loads the ajax_config XML that getConfigParam reads.
 * updateApiTaskID issues ids under a lock, while containsApiTaskID and clearApiTaskID read and
 * remove entries in a concurrent map.
 */
package com.lorvino.ajax.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.ajax.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.ConfigRegistry;
import com.lorvino.util.ConfigSource;
import com.lorvino.util.manager.UnitManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestManager extends UnitManager {
    private static final String TAG = RestManager.class.getSimpleName();
    private ConfigSource m_Config;
    /**
     * Latest task id per API name; containsApiTaskID compares against it, and clear empties the
     * whole table.
     */
    private ConcurrentHashMap<String, Integer> m_TaskIDs;
    /**
     * Counter advanced only inside updateApiTaskID's lock; its values run from 1 to 32766.
     */
    private int m_NextTaskID;
    private String m_BaseUrl;
    private Retrofit m_Retrofit = null;
    private OkHttpClient m_Client;
    private java.util.concurrent.ExecutorService m_CallbackExecutor;
    private com.google.gson.Gson m_Gson;
    private GsonConverterFactory m_GsonConverterFactory;

    public RestManager() {
        m_NextTaskID = 0;
        m_TaskIDs = new ConcurrentHashMap<>();
    }

    /**
     * Stores the Gson for getGson and wraps it as a converter; a Retrofit that is already built
     * keeps its old converters until setBaseUrl drops it.
     */
    public void addGsonConverterFactory(com.google.gson.Gson gson) {
        m_Gson = gson;
        m_GsonConverterFactory = GsonConverterFactory.create(gson);
    }

    @Override
    public void clear() {
        m_TaskIDs.clear();
    }

    void clearApiTaskID(String api) {
        if (api == null) {
            return;
        }
        m_TaskIDs.remove(api);
    }

    /**
     * True only when taskID equals the id currently stored for api; an api with no entry gives
     * false.
     */
    boolean containsApiTaskID(String api, int taskID) {
        Integer num = m_TaskIDs.get(api);
        if (num != null && num == taskID) {
            return true;
        }
        return false;
    }

    @Override
    protected void doOnCreate() {
        m_Config = ConfigRegistry.register(R.xml.ajax_config, BaseApplication.getInstance().getResources().getXml(R.xml.ajax_config));
    }

    /**
     * Returns an empty string until doOnCreate has loaded the config.
     */
    public String getConfigParam(String key) {
        return m_Config == null ? "" : m_Config.getValue(key);
    }

    public Gson getGson() {
        return m_Gson;
    }

    /**
     * Builds the client on the first call and reuses it afterwards; m_BaseUrl must be set first,
     * because Retrofit rejects a missing base URL.
     */
    Retrofit getRetrofit() throws NullPointerException {
        if (m_Retrofit == null) {
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            // Adds JSON Content-Type and Accept headers to every request, rebuilding it with the
            // same method and body.
            b.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    Request.Builder requestBuilder = request.newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .addHeader("Accept", "application/json")
                            .method(request.method(), request.body());
                    request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
            if (m_Gson == null) {
                m_Gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            }
            // The OkHttp client and the single-thread callback executor below survive base URL
            // changes, so rebuilt Retrofit instances share connections and callbacks still run one
            // at a time off the calling thread.
            if (m_Client == null) {
                m_Client = b.retryOnConnectionFailure(false).build();
                m_Client.dispatcher().setMaxRequestsPerHost(30);
            }
            OkHttpClient client = m_Client;
            Retrofit.Builder builder = new Retrofit.Builder();
            if (m_CallbackExecutor == null) {
                m_CallbackExecutor = Executors.newSingleThreadExecutor();
            }
            builder.callbackExecutor(m_CallbackExecutor);
            builder.baseUrl(m_BaseUrl);
            // Scalars is registered before Gson so that String bodies, as the AccountApi calls
            // return, are read as raw text; Retrofit uses the first converter that accepts a type,
            // and Gson accepts every type.
            builder.addConverterFactory(ScalarsConverterFactory.create());
            builder.client(client);
            if (m_GsonConverterFactory != null) {
                builder.addConverterFactory(m_GsonConverterFactory);
            }
            m_Retrofit = builder.build();
        }
        return m_Retrofit;
    }

    /**
     * Drops the cached Retrofit so the next getRetrofit call builds one with the new URL.
     */
    void setBaseUrl(String baseUrl) {
        if (m_Retrofit != null) {
            m_Retrofit = null;
        }
        m_BaseUrl = baseUrl;
    }

    /**
     * Advances the counter, wrapping to 1 when it would reach 32767, so 32766 is followed by 1.
     * With isSubscribe false and an id already stored for api, that id is returned negated and
     * left in place, so a stored 5 gives -5; otherwise the new counter value is stored for api and
     * returned.
     */
    int updateApiTaskID(String api, boolean isSubscribe) {
        synchronized (this) {
            if (++m_NextTaskID >= 32767) {
                m_NextTaskID = 1;
            }
            if (!isSubscribe) {
                Integer curId = m_TaskIDs.get(api);
                if (curId != null) {
                    return -curId;
                }
            }
            m_TaskIDs.put(api, m_NextTaskID);
            return m_NextTaskID;
        }
    }
}
