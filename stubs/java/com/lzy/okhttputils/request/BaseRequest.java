/*
 * Stand-in for okhttputils' request builder: collects params and a tag, then runs the call on
 * okhttp and hands the result to the callback on the main thread.
 */
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.AbsCallback;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest<R>> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final String url;
    protected final Map<String, Object> params = new LinkedHashMap<>();
    protected Object tag;

    protected BaseRequest(String url) {
        this.url = url;
    }

    private R put(String key, Object value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, String value) {
        return put(key, value);
    }

    public R params(String key, int value) {
        return put(key, value);
    }

    public R params(String key, long value) {
        return put(key, value);
    }

    public R params(String key, float value) {
        return put(key, value);
    }

    public R params(String key, double value) {
        return put(key, value);
    }

    public R params(String key, boolean value) {
        return put(key, value);
    }

    public R params(String key, File file) {
        return put(key, file);
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** The URL with scheme, host and port taken from "bus.server" where it is set. */
    protected HttpUrl target() {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("bus.server");
        if (server == null || server.isEmpty()) {
            return httpUrl;
        }
        HttpUrl base = HttpUrl.get(server);
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    protected abstract Request build();

    /**
     * Sends the call straight through the shared client with no cache step, so onCacheError is
     * never called here, unlike okhttputils, whose cache modes can report a cache failure through
     * it.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        OkHttpUtils.getInstance().getOkHttpClient().newCall(build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result, call, response);
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, response, e);
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }
}
