package com.ralnonex.apisdk;

import android.text.TextUtils;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVCardInfoRequest;
import com.ralnonex.apisdk.data.TVCardInfoResponse;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVIDSanityResponse;
import com.ralnonex.apisdk.data.TVIdTamperingResponse;
import com.ralnonex.apisdk.data.TVPollingCallback;
import com.ralnonex.apisdk.data.TVPollingResponse;
import com.ralnonex.apisdk.data.TVSelfieSanityResponse;
import com.ralnonex.apisdk.data.TVSyncCardInfoRequest;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVTransaction;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.apisdk.data.TVVerifyLivenessResponse;
import com.ralnonex.apisdk.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Every call is asynchronous and reports only through its callback. Paths are relative to the base
 * URL held by the helper, and each sync endpoint answers in one request with no polling.
 */
class ApiServiceImpl implements ApiService {

    private static final String PATH_SEPARATOR = "/";

    private static final String PATH_COMPARE_FACES = "/v1/compare_faces";
    private static final String PATH_UPLOAD_IMAGES = "/v1/images";
    private static final String PATH_VERIFY_LIVENESS = "/v1/verify_face_liveness";
    private static final String PATH_READ_ID_CARD_INFO = "/v1/read_id_card_info";
    private static final String PATH_CLIENT_SETTINGS = "/v1/client_settings";
    private static final String PATH_VERIFY_PORTRAIT_SANITY = "/v1/verify_portrait_sanity";
    private static final String PATH_VERIFY_ID_CARD_SANITY = "/v1/verify_id_card_sanity";
    private static final String PATH_VERIFY_LIVENESS_SYNC = "/v1/verify_face_liveness_sync";
    private static final String PATH_COMPARE_FACES_SYNC = "/v1/compare_faces_sync";
    private static final String PATH_VERIFY_ID_CARD_SANITY_SYNC = "/v1/verify_id_card_sanity_sync";
    private static final String PATH_VERIFY_PORTRAIT_SANITY_SYNC = "/v1/verify_portrait_sanity_sync";
    private static final String PATH_READ_ID_CARD_INFO_SYNC = "/v1/read_id_card_info_sync";
    private static final String PATH_DETECT_ID_TAMPERING_SYNC = "/v1/detect_id_card_tampering_sync";
    private static final String PATH_START_TRANSACTION = "/v1/transactions";
    /**
     * This is the same path as uploads. A GET with an id appended downloads, and a POST without an
     * id uploads.
     */
    private static final String PATH_DOWNLOAD_IMAGE = "/v1/images";

    private ApiServiceHelper apiHelper;

    /**
     * All request sending, authorization and polling go through this helper.
     */
    ApiServiceImpl(String baseUrl, IAuthorizationProvider authorizationProvider) {
        apiHelper = new ApiServiceHelper(baseUrl, authorizationProvider);
    }

    /**
     * Submit two selfies for comparison
     *
     * @param id1 The id of the first image
     * @param id2 The id of the second image
     * @return A {@link TVPollingResponse}
     */
    @Override
    public void compareFaces(String id1,
                             String id2,
                             final TVCallback<TVPollingResponse> callback) {
        Map<String, Object> textParams = new HashMap<>();
        // An empty or null id is left out of the body instead of being sent as an empty string.
        // With both ids empty, the body is an empty map.
        if (!TextUtils.isEmpty(id1)) {
            textParams.put("image1_id", id1);
        }
        if (!TextUtils.isEmpty(id2)) {
            textParams.put("image2_id", id2);
        }
        apiHelper.requestJSON(PATH_COMPARE_FACES, textParams, callback, TVPollingResponse.class);
    }

    /**
     * Polling for the results of compare_faces API
     *
     * @param requestId response from {@link #compareFaces(String, String, TVCallback)}
     * @return The comparison result with detailed score
     * @see TVCompareFaceResponse
     */
    @Override
    public void checkCompareFaces(String requestId, final TVCallback<TVCompareFaceResponse> callback) {
        // The id is appended without encoding, e.g. "abc" gives "/v1/compare_faces/abc", so it
        // must hold no characters that need escaping in a path.
        apiHelper.requestGet(PATH_COMPARE_FACES + PATH_SEPARATOR + requestId, callback, TVCompareFaceResponse.class);
    }

    @Override
    public void pollCompareFaces(String id1,
                                 String id2,
                                 final TVPollingCallback<TVCompareFaceResponse> callback) {
        // Polling starts only after the submit call succeeds. A submit failure goes straight to
        // the polling callback's onError, and no request id is polled.
        compareFaces(id1, id2, new TVCallback<TVPollingResponse>() {
            @Override
            public void onSuccess(TVPollingResponse result) {
                // Only the request id and base path are passed. Building the check path and
                // choosing the interval are left to the helper.
                apiHelper.doPolling(result.getRequestId(),
                        PATH_COMPARE_FACES,
                        callback,
                        TVCompareFaceResponse.class);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        });
    }

    /**
     * Send an image to our platform so that it can be reused later in other API
     *
     * @param imageData Bytes data of the image
     * @return Return an {@link TVUploadImageResponse} object
     */
    @Override
    public void uploadImage(byte[] imageData,
                            String label,
                            Map<String, String> metadata,
                            final TVCallback<TVUploadImageResponse> callback) {

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (!TextUtils.isEmpty(label)) {
            requestBodyBuilder.addFormDataPart("label", label);
        }
        // The millisecond prefix keeps file names distinct for uploads made at different times,
        // e.g. time 123 and label "selfie" give "123_selfie.jpg".
        String fileName = System.currentTimeMillis() + "_" + label + ".jpg";
        requestBodyBuilder.addFormDataPart("file", fileName,
                RequestBody.create(MediaType.get("image/jpg"), imageData));

        // include client device info
        Map<String, String> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put(IDeviceInfo.HEADER_PLATFORM, TVApi.getDeviceInfo().getPlatform());
        deviceInfoMap.put(IDeviceInfo.HEADER_OS_VERSION, TVApi.getDeviceInfo().getOSVersion());
        deviceInfoMap.put(IDeviceInfo.HEADER_SDK_VERSION, TVApi.getDeviceInfo().getSDKVersion());
        deviceInfoMap.put(IDeviceInfo.HEADER_DEVICE_MODEL, TVApi.getDeviceInfo().getDeviceModel());
        // Caller metadata is merged after the device fields, so a caller key equal to one of the
        // header names replaces that device value in the JSON.
        if (metadata != null) {
            deviceInfoMap.putAll(metadata);
        }
        String metadataJSON = GsonUtils.toJson(deviceInfoMap);
        requestBodyBuilder.addFormDataPart("metadata", metadataJSON);

        // This is sent as a multipart form with "label" (only when non-empty), "file" and
        // "metadata" parts, rather than as JSON.
        apiHelper.request("POST",
                PATH_UPLOAD_IMAGES,
                requestBodyBuilder.build(),
                callback,
                TVUploadImageResponse.class);
    }

    /**
     * Try to detect if the given images are the different pictures of the same person face
     *
     * @param imageIds A list of image ids
     * @return The generated {@link TVPollingResponse} of this request or an {@link TVApiError} if something went wrong
     */
    @Override
    public void verifyLiveness(List<String> imageIds, final TVCallback<TVPollingResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        // The list is stored as it is and serialized by the helper. The request is not held back
        // when the list is empty or null.
        mapParams.put("image_ids", imageIds);
        apiHelper.requestJSON(PATH_VERIFY_LIVENESS, mapParams, callback, TVPollingResponse.class);
    }

    /**
     * Call {@link #verifyLiveness(List, TVCallback)} then check the results at predefined interval
     * Note that you only need to call this function if you need to get the results from server
     * as this will burn some extra API calls.
     *
     * @param imageIds A list of image ids
     * @return The {@link TVVerifyLivenessResponse} of this request or an {@link TVApiError} if something went wrong
     */
    @Override
    public void pollVerifyLiveness(List<String> imageIds, final TVPollingCallback<TVVerifyLivenessResponse> callback) {
        verifyLiveness(imageIds, new TVCallback<TVPollingResponse>() {
            @Override
            public void onSuccess(TVPollingResponse result) {
                apiHelper.doPolling(result.getRequestId(),
                        PATH_VERIFY_LIVENESS,
                        callback,
                        TVVerifyLivenessResponse.class);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        });
    }

    /**
     * Check the status of the verifyLiveness() function once in a while
     *
     * @param requestId An API response from {@link #verifyLiveness(List, TVCallback)}
     * @return The current status of the AKA verification. See {@link TVVerifyLivenessResponse} for more details
     */
    @Override
    public void checkVerifyLiveness(final String requestId, final TVCallback<TVVerifyLivenessResponse> callback) {
        apiHelper.requestGet(PATH_VERIFY_LIVENESS + PATH_SEPARATOR + requestId, callback, TVVerifyLivenessResponse.class);
    }

    /**
     * Try to read information on the provided ID card of the user
     *
     * @param readIdCardInfoRequest {@link TVCardInfoRequest}
     * @return The generated {@link TVPollingResponse} of this request or an {@link TVApiError} if something went wrong
     */
    @Override
    public void readIdCardInfo(final TVCardInfoRequest readIdCardInfoRequest, final TVCallback<TVPollingResponse> callback) {
        // The request object itself is the JSON body, with no wrapping map.
        apiHelper.requestJSON(PATH_READ_ID_CARD_INFO, readIdCardInfoRequest, callback, TVPollingResponse.class);
    }

    /**
     * Check the status of the readIdCardInfo() function once in a while
     *
     * @param requestId An API response from {@link #readIdCardInfo(TVCardInfoRequest, TVCallback)}
     * @return The information extracted from the provided ID card. See {@link TVCardInfoResponse} for more details
     */
    @Override
    public void checkReadIdCardInfo(final String requestId, final TVCallback<TVCardInfoResponse> callback) {
        apiHelper.requestGet(PATH_READ_ID_CARD_INFO + PATH_SEPARATOR + requestId, callback, TVCardInfoResponse.class);
    }

    /**
     * Try to read information on the provided ID card of the user
     * Note that you only need to call this function if you need to get the results from server
     * as this will burn some extra API calls.
     *
     * @param readIdCardInfoRequest {@link TVCardInfoRequest}
     * @return The generated {@link TVPollingResponse} of this request or an {@link TVApiError} if something went wrong
     */
    @Override
    public void pollReadIdCardInfo(final TVCardInfoRequest readIdCardInfoRequest, final TVPollingCallback<TVCardInfoResponse> callback) {
        readIdCardInfo(readIdCardInfoRequest, new TVCallback<TVPollingResponse>() {
            @Override
            public void onSuccess(TVPollingResponse result) {
                apiHelper.doPolling(result.getRequestId(),
                        PATH_READ_ID_CARD_INFO,
                        callback,
                        TVCardInfoResponse.class);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        });
    }

    @Override
    public void getClientSettings(TVCallback<TVClientSettings> callback) {
        // This is a plain GET with no parameters or id.
        apiHelper.requestGet(PATH_CLIENT_SETTINGS, callback, TVClientSettings.class);
    }

    /**
     * Unlike liveness and card reading, this check has no separate submit or check method, so it
     * always submits and then polls.
     */
    @Override
    public void verifySelfieSanity(String imageId, final TVPollingCallback<TVSelfieSanityResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("image_id", imageId);
        apiHelper.requestJSON(PATH_VERIFY_PORTRAIT_SANITY, mapParams, new TVCallback<TVPollingResponse>() {
            @Override
            public void onSuccess(TVPollingResponse result) {
                apiHelper.doPolling(result.getRequestId(),
                        PATH_VERIFY_PORTRAIT_SANITY,
                        callback,
                        TVSelfieSanityResponse.class);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        }, TVPollingResponse.class);
    }

    @Override
    public void verifyIDSanity(String imageId, final TVPollingCallback<TVSelfieSanityResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("image_id", imageId);
        apiHelper.requestJSON(PATH_VERIFY_ID_CARD_SANITY, mapParams, new TVCallback<TVPollingResponse>() {
            @Override
            public void onSuccess(TVPollingResponse result) {
                apiHelper.doPolling(result.getRequestId(),
                        PATH_VERIFY_ID_CARD_SANITY,
                        callback,
                        TVSelfieSanityResponse.class);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        }, TVPollingResponse.class);
    }

    @Override
    public void syncVerifyLiveness(List<TVSyncImage> images, List<String> gestures, TVCallback<TVVerifyLivenessResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        // The images are converted through TVSyncImage.map before being stored. The gestures list
        // is stored as given.
        mapParams.put("images", TVSyncImage.map(images));
        mapParams.put("gestures", gestures);
        apiHelper.requestJSON(PATH_VERIFY_LIVENESS_SYNC, mapParams, callback, TVVerifyLivenessResponse.class);
    }

    @Override
    public void syncCompareFaces(TVSyncImage image1,
                                 TVSyncImage image2,
                                 TVCallback<TVCompareFaceResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        // Both images are required, because calling toJSONObject on a null image throws a
        // NullPointerException before any request is made.
        mapParams.put("image1", image1.toJSONObject());
        mapParams.put("image2", image2.toJSONObject());
        apiHelper.requestJSON(PATH_COMPARE_FACES_SYNC, mapParams, callback, TVCompareFaceResponse.class);
    }

    @Override
    public void syncVerifyIDSanity(TVSyncCardInfoRequest cardInfoRequest, TVCallback<TVIDSanityResponse> callback) {
        apiHelper.requestJSON(PATH_VERIFY_ID_CARD_SANITY_SYNC, cardInfoRequest, callback, TVIDSanityResponse.class);
    }

    @Override
    public void syncVerifySelfieSanity(TVSyncImage image, TVCallback<TVSelfieSanityResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("image", image.toJSONObject());
        apiHelper.requestJSON(PATH_VERIFY_PORTRAIT_SANITY_SYNC, mapParams, callback, TVSelfieSanityResponse.class);
    }

    @Override
    public void syncReadIdCardInfo(TVSyncCardInfoRequest cardInfoRequest, TVCallback<TVCardInfoResponse> callback) {
        apiHelper.requestJSON(PATH_READ_ID_CARD_INFO_SYNC, cardInfoRequest, callback, TVCardInfoResponse.class);
    }

    @Override
    public void syncDetectIdTampering(TVSyncImage image1, TVSyncImage image2,
                                      TVCallback<TVIdTamperingResponse> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        // The first image is sent under the key "image", not "image1". The second image is
        // optional and its key is left out when it is null.
        mapParams.put("image", image1.toJSONObject());
        if (image2 != null) {
            mapParams.put("image2", image2.toJSONObject());
        }
        apiHelper.requestJSON(PATH_DETECT_ID_TAMPERING_SYNC, mapParams, callback, TVIdTamperingResponse.class);
    }

    @Override
    public void startTransaction(String referenceId, String channelName, TVCallback<TVTransaction> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("reference_id", referenceId);
        mapParams.put("channel_name", channelName);
        apiHelper.requestJSON(PATH_START_TRANSACTION, mapParams, keepTransaction(true, callback), TVTransaction.class);
    }

    @Override
    public void endTransaction(String id, TVCallback<TVTransaction> callback) {
        Map<String, Object> mapParams = new HashMap<>();
        // An empty JSON map is sent as the body, e.g. id "t1" posts to
        // "/v1/transactions/t1/finish".
        apiHelper.requestJSON(PATH_START_TRANSACTION + PATH_SEPARATOR + id + PATH_SEPARATOR + "finish",
                mapParams, keepTransaction(false, callback), TVTransaction.class);
    }

    /**
     * Once a transaction has started, later requests carry its id and channel; once it has ended,
     * they don't.
     */
    private TVCallback<TVTransaction> keepTransaction(final boolean started, final TVCallback<TVTransaction> callback) {
        return new TVCallback<TVTransaction>() {
            @Override
            public void onSuccess(TVTransaction transaction) {
                TVApi.setTransaction(started ? transaction : null);
                callback.onSuccess(transaction);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                callback.onError(errors);
            }
        };
    }

    @Override
    public void downloadImage(String id, TVCallback<byte[]> callback) {
        apiHelper.requestGet(PATH_DOWNLOAD_IMAGE + PATH_SEPARATOR + id, callback, byte[].class);
    }
}
