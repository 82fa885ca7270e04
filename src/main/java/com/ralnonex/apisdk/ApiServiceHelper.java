/*
 * Sends signed HTTP requests for the SDK and turns the responses into typed callbacks. Each call
 * first asks the authorization provider for a signature over its method and path. It then builds
 * an OkHttp request with auth, timestamp, device, transaction and channel headers, enqueues it,
 * and records the Call in TVApi.sApiCalls. Responses are parsed from a TVResponseData envelope, or
 * passed on as raw bytes for byte[] requests. doPolling builds on requestGet, re-issuing a GET for
 * a request id on its own handler thread until the status leaves PROCESSING or the attempt budget
 * runs out.
 */
package com.ralnonex.apisdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVPollingCallback;
import com.ralnonex.apisdk.data.TVPollingStatusResponse;
import com.ralnonex.apisdk.data.TVResponseData;
import com.ralnonex.apisdk.utils.DecryptiontInterceptor;
import com.ralnonex.apisdk.utils.GsonUtils;
import com.ralnonex.apisdk.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class ApiServiceHelper {
  private static final String TAG = ApiServiceImpl.class.getSimpleName();
  /**
   * Not a wall-clock limit: doPolling adds PULLING_THRESHOLD to a per-request counter after each
   * PROCESSING reply and gives up once the counter reaches this value.
   */
  private static final int PULLING_TIMEOUT = 30 * 1000;
  private static final int PULLING_THRESHOLD = 1000;

  private final String baseUrl;
  private final OkHttpClient mClient;
  /**
   * Per-request poll counters keyed by request id, synchronized because OkHttp callbacks update it
   * from their own threads. A second poll started with the same id resets the entry and shares it.
   */
  private Map<String, Integer> pullingMap = Collections.synchronizedMap(new HashMap<String, Integer>());
  private IAuthorizationProvider authorizationProvider;

  ApiServiceHelper(String baseUrl, IAuthorizationProvider authorizationProvider) {
    this.baseUrl = baseUrl;
    this.authorizationProvider = authorizationProvider;

    // Any failure here, including one from getSecretKey, is rethrown unchecked, so construction
    // either yields a ready client or fails outright.
    try {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.writeTimeout(60, TimeUnit.SECONDS);
      builder.readTimeout(60, TimeUnit.SECONDS);

      //Decrypt response
      builder.addInterceptor(new DecryptiontInterceptor(authorizationProvider.getSecretKey()));

      mClient = builder.build();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  <T> void requestJSON(final String path, Object o, final TVCallback<T> callback, Class<T> clazz) {
    RequestBody body = RequestBody.create(Utils.JSON, GsonUtils.toJson(o));
    Log.e(TAG, "request: " + path);
    request("POST", path, body, callback, clazz);
  }

  <T> void requestJSON(final String path, Map<String, Object> params, final TVCallback<T> callback, Class<T> clazz) {
    JSONObject jsonObject = new JSONObject(params);
    RequestBody body = RequestBody.create(Utils.JSON, jsonObject.toString());
    Log.e(TAG, "request: " + path);
    request("POST", path, body, callback, clazz);
  }

  <T> void requestGet(final String path, final TVCallback<T> callback, Class<T> clazz) {
    request("GET", path, null, callback, clazz);
  }

  <T> void request(final String method, final String path, final RequestBody requestBody, final TVCallback<T> callback, final Class<T> clazz) {
    // Authorization is fetched for every call; the HTTP call is built only once it arrives. An
    // authorization error goes straight to the caller's callback, and no request is sent.
    authorizationProvider.getAuthorization(method, path, new TVCallback<TVAuthorization>() {
      @Override
      public void onSuccess(TVAuthorization authorization) {
        TVApi.sApiCalls.add(doRequest(method, path, requestBody, authorization, callback, clazz));
      }

      @Override
      public void onError(List<TVApiError> errors) {
        callback.onError(errors);
      }
    });
  }

  private <T> Call doRequest(final String method, final String path, final RequestBody requestBody, final TVAuthorization authorization
                             , final TVCallback<T> callback, final Class<T> clazz) {
    try {
      Request request = buildRequest(method, path, requestBody, authorization);

      Call call = mClient.newCall(request);
      call.enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Log.e(TAG, "onFailure");
          callback.onError(Collections.singletonList(TVApiError.networkError()));
        }

        @Override
        public void onResponse(Call call, Response response) {
          Log.e(TAG, "onResponse: " + call.request().url());
          try {
            // Requests typed byte[] get the raw body on success; every other type is parsed as a
            // JSON envelope.
            if (clazz == byte[].class) {
              //noinspection unchecked
              handleDownloadResult(response, (TVCallback<byte[]>) callback);
            } else {
              handleResponse(response, callback, clazz);
            }
          } catch (Exception e) {
            // Parsing or callback failures inside the response handler become a single internal
            // error, so the caller still gets an answer.
            callback.onError(Collections.singletonList(TVApiError.internalError()));
            Log.e(TAG, e.getMessage(), e);
          }
        }
      });
      return call;
    } catch (Exception e) {
      // A failure while building or enqueuing reports an internal error carrying the exception
      // message and returns no Call.
      callback.onError(Collections.singletonList(new TVApiError("internal_error", e.getMessage())));
      return null;
    }
  }

  private void handleDownloadResult(Response response, TVCallback<byte[]> callback) throws Exception {
    if (response.isSuccessful()) {
      callback.onSuccess(response.body().bytes());
    } else {
      String res = response.body().string().trim();
      Log.e(TAG, "response: " + res);

      // On a non-2xx download the body is read as the same error envelope that JSON calls use.
      TVResponseData responseData = GsonUtils.fromJson(res, TVResponseData.class);
      callback.onError(responseData.getErrors());
    }
  }

  private <T> void handleResponse(Response response, TVCallback<T> callback, Class<T> clazz) throws Exception {
    String res = response.body().string().trim();
    Log.e(TAG, "response: " + response.code());

    TVResponseData<T> responseData = GsonUtils.fromJson(res, GsonUtils.getType(TVResponseData.class, clazz));
    // Success needs all three: a 2xx status, no errors list and non-null data. A 2xx reply with
    // null data still goes to onError with the envelope's errors.
    if (response.isSuccessful() && responseData.getErrors() == null && responseData.getData() != null) {
      callback.onSuccess(responseData.getData());
    } else{
      callback.onError(responseData.getErrors());
      Log.e(TAG, GsonUtils.getInstance().toJson(responseData));
    }
  }

  private Request buildRequest(final String method, final String path, final RequestBody requestBody, final TVAuthorization authorization) {
    // For example, key id k1 and signature s1 give the header value "TV k1:s1".
    final String authorizationHeader = "TV " + authorization.getApiKeyId() + ":" + authorization.getSignature();
    Log.e(TAG, "Timestamp: " + authorization.getTimestamp());

    // The path is appended to baseUrl as is, so the separating slash must come from one of the
    // two.
    Request.Builder requestBuilder = new Request.Builder()
      .url(baseUrl + path)
      .method(method, requestBody)
      .addHeader("Authorization", authorizationHeader)
      .addHeader("X-TV-Timestamp", authorization.getTimestamp());

      // Device headers are sent only when TVApi has device info set.
      IDeviceInfo deviceInfo = TVApi.getDeviceInfo();
      if(deviceInfo != null) {
          requestBuilder.addHeader("X-TV-OS-Platform", deviceInfo.getPlatform());
          requestBuilder.addHeader("X-TV-OS-Version", deviceInfo.getOSVersion());
          requestBuilder.addHeader("X-TV-SDK-Version", deviceInfo.getSDKVersion());
          requestBuilder.addHeader("X-TV-Device-Model", deviceInfo.getDeviceModel());
      }

      String transactionId = TVApi.getTransactionId();
      // Transaction and channel headers are added only when those values are non-empty.
      if(!Utils.isEmptyString(transactionId)){
          requestBuilder.addHeader("X-TV-Transaction", transactionId);
      }

      String channelId = TVApi.getChannelId();
      if(!Utils.isEmptyString(channelId)){
          requestBuilder.addHeader("X-TV-Channel", channelId);
      }

      return requestBuilder.build();
  }

  <T extends TVPollingStatusResponse> void doPolling(final String requestId, final String apiPath, final TVPollingCallback<T> callback, Class<T> clazz) {
    // The caller receives the request id before the first poll is sent.
    callback.onReceiveRequestId(requestId);

    // Each polling job runs on its own handler thread, which quits when the job ends.
    final HandlerThread handlerThread = new HandlerThread("Pooling_thread");
    handlerThread.start();
    final Handler handler = new Handler(handlerThread.getLooper());
    pullingMap.put(requestId, 0);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final Runnable thisRunnable = this;
        // Runs on the handler thread, but the result arrives on an OkHttp thread; the next attempt
        // is posted back to the handler.
        requestGet(apiPath + "/" + requestId, new TVCallback<T>() {
          @Override
          public void onSuccess(T response) {
            if (response.getStatus() == TVPollingStatusResponse.Status.PROCESSING) {
              Integer currentPullTime = pullingMap.get(requestId);
              // Worked example: PROCESSING replies 1 to 29 raise the counter to 1000 through
              // 29000, each below 30000, so another poll follows. The 30th brings it to 30000 and
              // ends with a timeout error, so at most 30 GETs are made, at least one second apart.
              Integer newPullingTime = currentPullTime + PULLING_THRESHOLD;
              pullingMap.put(requestId, newPullingTime);

              if (newPullingTime < PULLING_TIMEOUT) {
                //Inorder to add pull interval time between two consecutive times
                handler.postDelayed(thisRunnable, PULLING_THRESHOLD);
              } else {
                handlerThread.quitSafely();
                pullingMap.remove(requestId);
                callback.onError(Collections.singletonList(TVApiError.timeoutError()));
              }
            } else {
              // Every terminal path quits the thread and removes the counter before notifying, so
              // no further poll runs.
              handlerThread.quitSafely();
              pullingMap.remove(requestId);
              // A FAILURE status is reported through onError as a timeout error; any other
              // finished status goes to onSuccess.
              if (response.getStatus() == TVPollingStatusResponse.Status.FAILURE) {
                callback.onError(Collections.singletonList(TVApiError.timeoutError()));
              } else {
                callback.onSuccess(response);
              }
            }
          }

          @Override
          public void onError(List<TVApiError> errors) {
              // A network, auth or envelope error from a single poll ends the whole job, with no
              // retry.
              handlerThread.quitSafely();
              pullingMap.remove(requestId);
              callback.onError(errors);
          }
        }, clazz);
      }
    };

    //Inorder to add pull interval time before first times
    handler.postDelayed(runnable, PULLING_THRESHOLD);
  }
}
