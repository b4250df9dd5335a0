/*
 * Shared OkHttp client for asynchronous GET requests whose results reach the main thread. fetch
 * lazily creates the single instance, builds the request and enqueues it. The OkHttp callback
 * reads the body, converts it with Gson to the callback's type and posts onSuccess or onFailure
 * through a main-looper Handler. ResultCallback learns that type from the generic superclass of
 * its anonymous subclass.
 */
package com.ixtazo.mn.core;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

/**
 * HTTP网络请求工具类（单例模式）
 */
public class HttpHelper {

    private static HttpHelper instance;
    private OkHttpClient httpClient;
    private Gson gson;
    private Handler mainHandler;

    private HttpHelper() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
        gson = new Gson();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so concurrent first calls to fetch still share one instance.
     */
    private static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    private void enqueueRequest(final ResultCallback callback, Request request) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp calls onResponse for any HTTP status, so an error body is parsed too; a
                // read or Gson failure goes to onFailure. A null callback makes the responseType
                // read throw, and notifyError's null check then drops the error.
                try {
                    String responseBody = response.body().string();
                    if (callback.responseType == String.class) {
                        // 直接返回字符串结果
                        notifySuccess(callback, responseBody);
                    } else {
                        // 解析JSON为对象再返回
                        Object result = gson.fromJson(responseBody, callback.responseType);
                        notifySuccess(callback, result);
                    }
                } catch (Exception e) {
                    notifyError(callback, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(callback, e);
            }
        });
    }

    /**
     * Called from OkHttp's worker thread, so both notify methods post to the main looper before
     * touching the callback.
     */
    private void notifyError(final ResultCallback callback, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    private void notifySuccess(final ResultCallback callback, final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * GET请求方法
     *
     * @param url      请求URL
     * @param callback 结果回调处理器
     */
    public static void fetch(String url, ResultCallback callback) {
        getInstance().executeGet(url, callback);
    }

    private void executeGet(String url, ResultCallback callback) {
        Request request = new Request.Builder().url(url).build();
        enqueueRequest(callback, request);
    }

    /**
     * 网络请求结果回调接口
     *
     * @param <T> 返回数据的类型
     */
    public static abstract class ResultCallback<T> {
        /**
         * Set once in the constructor; String.class means the body is passed on unparsed.
         */
        Type responseType;

        public ResultCallback() {
            responseType = resolveResponseType(getClass());
        }

        /**
         * E.g. new ResultCallback<List<User>>(){} yields List<User>, while a raw subclass has a
         * plain Class superclass and throws. canonicalize turns the type into Gson's own Type form
         * for fromJson.
         */
        static Type resolveResponseType(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            if (superclass instanceof Class) {
                throw new RuntimeException("Missing type parameter.");
            }
            ParameterizedType parameterized = (ParameterizedType) superclass;
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }

        /**
         * 请求成功回调
         *
         * @param response 返回的结果数据
         */
        public abstract void onSuccess(T response);

        /**
         * 请求失败回调
         *
         * @param e 异常信息
         */
        public abstract void onFailure(Exception e);
    }
}
