/*
 * Builds one Retrofit ApiServiceSmartMe per instance. An OkHttp interceptor stamps the same Basic
 * Authorization header on every request, Gson maps JSON bodies to model objects, and callbacks are
 * posted to the main looper. The base URL comes from a system property, so tests can aim the
 * client at a local server.
 */
package org.pelnovia.warped.smartplugs;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST service for the smart-me cloud. Every request carries HTTP Basic authentication
 * with the given username and password.
 */
class SmartMeClient {

    /**
     * Java system property that points the client at another server than the smart-me cloud.
     */
    public static final String PROPERTY_BASE_URL = "smartplugs.baseUrl";
    public static final String DEFAULT_BASE_URL = "https://smart-me.com/";

    private final ApiServiceSmartMe mApiService;

    public SmartMeClient(@NonNull String username, @NonNull String password) {
        // Encoded once per client, so new credentials need a new SmartMeClient.
        final String credentials = Credentials.basic(username, password);
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials)
                        .build()))
                .build();
        // Callbacks run on the main thread, where the bus posts of SmartPlugClient must happen.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The property is read only here, so it must be set before the client is built; Retrofit
        // rejects a base URL that does not end in a slash.
        mApiService = new Retrofit.Builder()
                .baseUrl(System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL))
                .client(httpClient)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiServiceSmartMe.class);
    }

    public ApiServiceSmartMe getApiService() {
        return mApiService;
    }
}
