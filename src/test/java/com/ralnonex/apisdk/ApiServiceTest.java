/*
 * Runs each ApiService job end to end against a VerificationServer on a free local port. setUp
 * starts a fresh server and re-inits TVApi before every test, so images, jobs and transactions
 * never carry over between tests. Every call gets a Result as its callback, and the test blocks in
 * get or error until it answers. The expected verdicts follow the server's byte rules: for
 * example, faces match only when their bytes are equal.
 */
package com.ralnonex.apisdk;

import static com.ralnonex.apisdk.data.TVPollingStatusResponse.Status.PROCESSING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCardInfoRequest;
import com.ralnonex.apisdk.data.TVCardInfoResponse;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVIDSanityResponse;
import com.ralnonex.apisdk.data.TVIdTamperingResponse;
import com.ralnonex.apisdk.data.TVPollingResponse;
import com.ralnonex.apisdk.data.TVSelfieSanityResponse;
import com.ralnonex.apisdk.data.TVSyncCardInfoRequest;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVTransaction;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.apisdk.data.TVVerifyLivenessResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import stubs.VerificationServer;

/**
 * Each job as an app runs it, through TVApi against the stand-in service, then the error rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private static final String KEY_ID = "key-1";
    private static final String SECRET = "secret-1";
    /**
     * Both start with 0xFF 0xD8, which the server's sanity rule judges good. They differ in their
     * last three bytes, so they neither match each other nor count as duplicates for liveness.
     */
    private static final byte[] FACE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    private static final byte[] OTHER_FACE = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6};
    /**
     * The server reads these "key: value" lines back as card information, name to Jane Doe and
     * number to 0123. The text does not start with 0xFF 0xD8, so it fails sanity.
     */
    private static final byte[] CARD = "name: Jane Doe\nnumber: 0123\n".getBytes(StandardCharsets.UTF_8);

    private VerificationServer mServer;
    private ApiService mApi;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port. The key id and secret must equal those given to
        // TestAuthorizationProvider, or signatures fail and bodies do not decrypt.
        mServer = new VerificationServer(0, KEY_ID, SECRET);
        init(new TestAuthorizationProvider(KEY_ID, SECRET));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * TVApi keeps one shared service, so each init replaces it, and mApi is read again right after
     * so the test uses the service just built.
     */
    private void init(IAuthorizationProvider authorizationProvider) {
        TVApi.init("http://127.0.0.1:" + mServer.getPort(), authorizationProvider, new IDeviceInfo() {
            @Override
            public String getPlatform() {
                return "android";
            }

            @Override
            public String getOSVersion() {
                return "15";
            }

            @Override
            public String getSDKVersion() {
                return BuildConfig.VERSION_NAME;
            }

            @Override
            public String getDeviceModel() {
                return "test-device";
            }
        });
        mApi = TVApi.getInstance();
    }

    /**
     * The server names each upload "img-" plus a counter that it shares with request and
     * transaction ids.
     */
    private String upload(byte[] image) throws InterruptedException {
        Result<TVUploadImageResponse> uploaded = new Result<>();
        mApi.uploadImage(image, "selfie", null, uploaded);
        return uploaded.get().getImageId();
    }

    /**
     * NO_WRAP keeps the base64 on one line; the server's basic java.util.Base64 decoder rejects
     * line breaks, which would come back as a 400 invalid_input.
     */
    private static TVSyncImage inline(byte[] image) {
        return TVSyncImage.createByBase64(Base64.encodeToString(image, Base64.NO_WRAP), "selfie", null);
    }

    /**
     * Only the front image is set, so the server reads the card from one side and treats image2 as
     * absent.
     */
    private static TVSyncCardInfoRequest cardRequest(TVSyncImage front) {
        TVSyncCardInfoRequest request = new TVSyncCardInfoRequest();
        request.setCardType("national_id");
        request.setImage1(front);
        return request;
    }

    private TVClientSettings settings() throws InterruptedException {
        Result<TVClientSettings> settings = new Result<>();
        mApi.getClientSettings(settings);
        return settings.get();
    }

    @Test
    public void uploadedImageDownloadsWithItsBytes() throws Exception {
        Result<byte[]> downloaded = new Result<>();
        mApi.downloadImage(upload(FACE), downloaded);
        assertArrayEquals(FACE, downloaded.get());
    }

    /**
     * The first job compares different bytes. The server answers the first check of any job with
     * "processing", which is what the assertion sees here.
     */
    @Test
    public void compareFacesSubmitsChecksAndPolls() throws Exception {
        String face = upload(FACE);
        Result<TVPollingResponse> submitted = new Result<>();
        mApi.compareFaces(face, upload(OTHER_FACE), submitted);
        Result<TVCompareFaceResponse> checked = new Result<>();
        mApi.checkCompareFaces(submitted.get().getRequestId(), checked);
        assertEquals(PROCESSING, checked.get().getStatus());

        Result<TVCompareFaceResponse> polled = new Result<>();
        // Two separate uploads of FACE get different ids but hold equal bytes, so the polled job
        // reports a match.
        mApi.pollCompareFaces(face, upload(FACE), polled);
        assertTrue(polled.get().getIsMatched());
        // Set by onReceiveRequestId, which proves the poll passed on the submitted job's id before
        // the final answer.
        assertNotNull(polled.mRequestId);
        // Waits up to 5 seconds for any thread named Pooling_thread, so the test fails if a
        // finished poll leaves its thread alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Pooling_thread")) {
                thread.join(5000);
                assertFalse("polling thread left running", thread.isAlive());
            }
        }
    }

    @Test
    public void readIdCardInfoSubmitsChecksAndPolls() throws Exception {
        TVCardInfoRequest request = new TVCardInfoRequest();
        request.setCardType("national_id");
        request.setImage1Id(upload(CARD));
        Result<TVPollingResponse> submitted = new Result<>();
        mApi.readIdCardInfo(request, submitted);
        Result<TVCardInfoResponse> checked = new Result<>();
        mApi.checkReadIdCardInfo(submitted.get().getRequestId(), checked);
        assertEquals(PROCESSING, checked.get().getStatus());

        Result<TVCardInfoResponse> polled = new Result<>();
        // Polling submits the same request again as a new job and follows it to its result, which
        // holds the name line of CARD.
        mApi.pollReadIdCardInfo(request, polled);
        assertEquals("Jane Doe", polled.get().getCardInformation().get("name"));
    }

    @Test
    public void verifyLivenessSubmitsChecksAndPolls() throws Exception {
        List<String> imageIds = Arrays.asList(upload(FACE), upload(OTHER_FACE));
        Result<TVPollingResponse> submitted = new Result<>();
        mApi.verifyLiveness(imageIds, submitted);
        Result<TVVerifyLivenessResponse> checked = new Result<>();
        mApi.checkVerifyLiveness(submitted.get().getRequestId(), checked);
        assertEquals(PROCESSING, checked.get().getStatus());

        Result<TVVerifyLivenessResponse> polled = new Result<>();
        // The same two ids, with different bytes, give a live result.
        mApi.pollVerifyLiveness(imageIds, polled);
        assertTrue(polled.get().getIsLive());
    }

    @Test
    public void clientSettingsAreThoseOfTheCallingKey() throws Exception {
        // The server answers settings as a map holding the calling key id, so this shows the map
        // reaches the caller intact.
        assertEquals(KEY_ID, settings().getSettings().get("api_key_id"));
    }

    @Test
    public void selfieSanityIsPolled() throws Exception {
        Result<TVSelfieSanityResponse> sanity = new Result<>();
        mApi.verifySelfieSanity(upload(FACE), sanity);
        assertTrue(sanity.get().getSanity().getIsGood());
    }

    @Test
    public void idCardSanityIsPolled() throws Exception {
        Result<TVSelfieSanityResponse> sanity = new Result<>();
        // On the polled path the server answers id card sanity under "portrait_sanity" too, which
        // is why it is read as a selfie sanity response. CARD lacks the JPEG marker, so it is not
        // good.
        mApi.verifyIDSanity(upload(CARD), sanity);
        assertFalse(sanity.get().getSanity().getIsGood());
    }

    @Test
    public void syncVerifyLivenessTakesInlineAndUploadedImages() throws Exception {
        Result<TVVerifyLivenessResponse> liveness = new Result<>();
        // One image is sent inline as base64 and one by id. The server resolves both to bytes,
        // which differ, so the result is live.
        mApi.syncVerifyLiveness(Arrays.asList(inline(FACE), TVSyncImage.createById(upload(OTHER_FACE))), null, liveness);
        assertTrue(liveness.get().getIsLive());
    }

    @Test
    public void syncCompareFaces() throws Exception {
        Result<TVCompareFaceResponse> compared = new Result<>();
        // An uploaded FACE and an inline FACE have equal bytes, so they match even though they are
        // given differently.
        mApi.syncCompareFaces(TVSyncImage.createById(upload(FACE)), inline(FACE), compared);
        assertTrue(compared.get().getIsMatched());
    }

    @Test
    public void syncVerifyIDSanity() throws Exception {
        Result<TVIDSanityResponse> sanity = new Result<>();
        // FACE as the card's front carries the JPEG marker, so the server's sanity answer is good.
        mApi.syncVerifyIDSanity(cardRequest(inline(FACE)), sanity);
        assertTrue(sanity.get().getSanity().getIsGood());
    }

    @Test
    public void syncVerifySelfieSanity() throws Exception {
        Result<TVSelfieSanityResponse> sanity = new Result<>();
        mApi.syncVerifySelfieSanity(inline(CARD), sanity);
        assertFalse(sanity.get().getSanity().getIsGood());
    }

    @Test
    public void syncReadIdCardInfo() throws Exception {
        Result<TVCardInfoResponse> card = new Result<>();
        mApi.syncReadIdCardInfo(cardRequest(inline(CARD)), card);
        assertEquals("0123", card.get().getCardInformation().get("number"));
        // The first 16 base64 characters encode the first 12 bytes of CARD. Neither they nor the
        // card number may appear in any Robolectric log message, so neither the image data nor the
        // read fields are logged.
        String image = Base64.encodeToString(CARD, Base64.NO_WRAP).substring(0, 16);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("0123") || item.msg.contains(image));
        }
    }

    @Test
    public void syncDetectIdTampering() throws Exception {
        Result<TVIdTamperingResponse> tampering = new Result<>();
        mApi.syncDetectIdTampering(inline(CARD), inline(CARD), tampering);
        // The server reports tampering when the second image equals the first, as both are CARD
        // here.
        assertTrue(tampering.get().getIsTampered());
    }

    @Test
    public void requestsCarryTheTransactionUntilItEnds() throws Exception {
        Result<TVTransaction> started = new Result<>();
        mApi.startTransaction("user-1", "mobile", started);
        TVTransaction transaction = started.get();
        // settings() is the latest request the server answered, so getLastLine shows its
        // lowercased X-TV-* headers with their first values.
        settings();
        assertTrue(mServer.getLastLine().contains("x-tv-transaction=" + transaction.getId()));
        assertTrue(mServer.getLastLine().contains("x-tv-channel=" + transaction.getChannelId()));

        Result<TVTransaction> ended = new Result<>();
        mApi.endTransaction(transaction.getId(), ended);
        assertEquals(transaction.getId(), ended.get().getId());
        // After the transaction ends, the same request must carry neither header.
        settings();
        assertFalse(mServer.getLastLine().contains("x-tv-transaction"));
        assertFalse(mServer.getLastLine().contains("x-tv-channel"));
    }

    @Test
    public void serverErrorsReachOnErrorWithCodeAndDetail() throws Exception {
        Result<byte[]> download = new Result<>();
        // The server answers a missing image with 404 image_not_found and the detail object
        // {"image_id": "img-missing"}.
        mApi.downloadImage("img-missing", download);
        TVApiError error = download.error();
        assertEquals("image_not_found", error.getCode());
        assertTrue(error.getDetail().contains("img-missing"));

        Result<TVCompareFaceResponse> compared = new Result<>();
        // Here the error comes at submit time, since the server resolves both image ids before it
        // creates the job; no polling follows.
        mApi.pollCompareFaces(upload(FACE), "img-missing", compared);
        error = compared.error();
        assertEquals("image_not_found", error.getCode());
        assertTrue(error.getDetail().contains("img-missing"));
    }

    @Test
    public void wrongSignatureIsUnauthorized() throws Exception {
        // The signature is right, but the server compares the whole Authorization value against
        // one built from key-1, so a different key id gets 401 unauthorized.
        init(new TestAuthorizationProvider("other-key", SECRET));
        Result<TVClientSettings> settings = new Result<>();
        mApi.getClientSettings(settings);
        assertEquals("unauthorized", settings.error().getCode());
    }

    @Test
    public void transportFailuresAreNetworkErrors() throws Exception {
        // The server signs and encrypts with SECRET and rejects the signature. The error body
        // cannot be read, because the client keys decryption from other-secret, so the failure is
        // expected as network_error with no detail instead of unauthorized.
        init(new TestAuthorizationProvider(KEY_ID, "other-secret"));
        Result<TVClientSettings> undecryptable = new Result<>();
        mApi.getClientSettings(undecryptable);
        assertEquals("network_error", undecryptable.error().getCode());
        assertNull(undecryptable.error().getDetail());

        init(new TestAuthorizationProvider(KEY_ID, SECRET));
        // With the listener closed, the connection itself fails, which is also expected as
        // network_error.
        mServer.stop();
        Result<TVClientSettings> unreachable = new Result<>();
        mApi.getClientSettings(unreachable);
        assertEquals("network_error", unreachable.error().getCode());
    }

    @Test
    public void failedJobEndsInTimeoutError() throws Exception {
        Result<TVSelfieSanityResponse> sanity = new Result<>();
        // An empty upload is stored as zero bytes, so the server gives the job a plain "failure"
        // status. After the first "processing" check, the test expects the library to report
        // timeout_error.
        mApi.verifySelfieSanity(upload(new byte[0]), sanity);
        assertEquals("timeout_error", sanity.error().getCode());
    }
}
