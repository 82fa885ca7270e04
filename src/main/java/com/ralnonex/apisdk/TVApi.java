package com.ralnonex.apisdk;

import com.ralnonex.apisdk.data.TVTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

/**
 * Entry point of the library: {@link #init} once, then {@link #getInstance()} for every call.
 * Also keeps the device info and the open transaction that each request carries as headers.
 */
public class TVApi {

    /**
     * Every enqueued call. Requests are enqueued from several threads, and a request that could
     * not be built is recorded as null.
     */
    static final List<Call> sApiCalls = Collections.synchronizedList(new ArrayList<Call>());

    private static ApiService sInstance;
    private static IDeviceInfo sDeviceInfo;
    private static volatile String sTransactionId;
    private static volatile String sChannelId;

    /**
     * @param baseUrl {@link BuildConfig#TV_BASE_URL} for the real service
     */
    public static void init(String baseUrl, IAuthorizationProvider authorizationProvider, IDeviceInfo deviceInfo) {
        sDeviceInfo = deviceInfo;
        sInstance = new ApiServiceImpl(baseUrl, authorizationProvider);
    }

    public static ApiService getInstance() {
        return sInstance;
    }

    static IDeviceInfo getDeviceInfo() {
        return sDeviceInfo;
    }

    static String getTransactionId() {
        return sTransactionId;
    }

    static String getChannelId() {
        return sChannelId;
    }

    /**
     * Called with the transaction that was started, or with null once it has ended.
     */
    static void setTransaction(TVTransaction transaction) {
        sTransactionId = transaction == null ? null : transaction.getId();
        sChannelId = transaction == null ? null : transaction.getChannelId();
    }
}
