/*
 * Declares the asynchronous client surface of the SDK: every method returns void and delivers its
 * outcome through a callback. Face comparison, card reading and liveness each come in three forms
 * by signature: a start call that yields a TVPollingResponse, a check call that takes a request
 * id, and a poll call that takes a TVPollingCallback. The sync-prefixed methods take TVSyncImage
 * inputs and hand back the final response type directly.
 */
package com.ralnonex.apisdk;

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

import java.util.List;
import java.util.Map;

public interface ApiService {
    void uploadImage(byte[] image, String label, Map<String, String> metadata, TVCallback<TVUploadImageResponse> callback);

    /**
     * Hands back only a TVPollingResponse; the TVCompareFaceResponse comes from checkCompareFaces
     * with a request id, or through the TVPollingCallback of pollCompareFaces.
     */
    void compareFaces(String imageId1, String imageId2, TVCallback<TVPollingResponse> callback);

    void checkCompareFaces(String requestId, TVCallback<TVCompareFaceResponse> callback);

    void pollCompareFaces(String imageId1, String imageId2, TVPollingCallback<TVCompareFaceResponse> callback);

    void readIdCardInfo(TVCardInfoRequest request, TVCallback<TVPollingResponse> callback);

    void checkReadIdCardInfo(String requestId, TVCallback<TVCardInfoResponse> callback);

    void pollReadIdCardInfo(TVCardInfoRequest request, TVPollingCallback<TVCardInfoResponse> callback);

    void verifyLiveness(List<String> imageIds, TVCallback<TVPollingResponse> callback);

    void checkVerifyLiveness(String requestId, TVCallback<TVVerifyLivenessResponse> callback);

    void pollVerifyLiveness(List<String> imageIds, TVPollingCallback<TVVerifyLivenessResponse> callback);

    void getClientSettings(TVCallback<TVClientSettings> callback);

    /**
     * Unlike the other poll methods, verifySelfieSanity and verifyIDSanity have no matching start
     * or check method here, and both report a TVSelfieSanityResponse.
     */
    void verifySelfieSanity(String imageId, TVPollingCallback<TVSelfieSanityResponse> callback);

    void verifyIDSanity(String imageId, TVPollingCallback<TVSelfieSanityResponse> callback);

    /**
     * Takes both TVSyncImage images and a list of image ids in the same call.
     */
    void syncVerifyLiveness(List<TVSyncImage> images, List<String> imageIds, TVCallback<TVVerifyLivenessResponse> callback);

    void syncCompareFaces(TVSyncImage face, TVSyncImage idCard, TVCallback<TVCompareFaceResponse> callback);

    void syncVerifyIDSanity(TVSyncCardInfoRequest request, TVCallback<TVIDSanityResponse> callback);

    void syncVerifySelfieSanity(TVSyncImage selfie, TVCallback<TVSelfieSanityResponse> callback);

    void syncReadIdCardInfo(TVSyncCardInfoRequest request, TVCallback<TVCardInfoResponse> callback);

    void syncDetectIdTampering(TVSyncImage idCard, TVSyncImage selfie, TVCallback<TVIdTamperingResponse> callback);

    /**
     * startTransaction and endTransaction both report a TVTransaction; endTransaction identifies
     * the transaction by its id, not by the reference id given at start.
     */
    void startTransaction(String referenceId, String channelName, TVCallback<TVTransaction> callback);

    void endTransaction(String transactionId, TVCallback<TVTransaction> callback);

    /**
     * The only method whose callback carries raw bytes instead of a response object.
     */
    void downloadImage(String imageId, TVCallback<byte[]> callback);
}
