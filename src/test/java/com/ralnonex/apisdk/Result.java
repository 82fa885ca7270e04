/*
 * Test callback that blocks the test thread until the first onSuccess or onError arrives, through
 * a latch of one. A later answer overwrites the stored fields but releases nothing new. It serves
 * both plain and polling calls, and records the request id a poll reports first.
 */
package com.ralnonex.apisdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVPollingCallback;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for a callback's answer, moving Robolectric's clock meanwhile so that polling goes on.
 */
class Result<T> implements TVCallback<T>, TVPollingCallback<T> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    /**
     * Written on the callback thread and read on the test thread, hence volatile.
     */
    private volatile T mResponse;
    private volatile List<TVApiError> mErrors;
    /**
     * Set without releasing the latch, since a request id comes before the final answer. Tests
     * read it directly.
     */
    volatile String mRequestId;

    @Override
    public void onSuccess(T response) {
        mResponse = response;
        mDone.countDown();
    }

    @Override
    public void onError(List<TVApiError> errors) {
        mErrors = errors;
        mDone.countDown();
    }

    @Override
    public void onReceiveRequestId(String requestId) {
        mRequestId = requestId;
    }

    T get() throws InterruptedException {
        await();
        if (mErrors != null) {
            // Fails with the first error's code and message, so a failed call shows why instead of
            // returning null.
            fail("errors: " + mErrors.get(0).getCode() + " " + mErrors.get(0).getMessage());
        }
        return mResponse;
    }

    TVApiError error() throws InterruptedException {
        await();
        assertNotNull("expected an error", mErrors);
        return mErrors.get(0);
    }

    private void await() throws InterruptedException {
        // At most 400 rounds. Each round waits 50 ms of real time and, if still unanswered, moves
        // Robolectric's clock 1 s, so about 20 s real and 400 s simulated before giving up.
        for (int i = 0; i < 400 && !mDone.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        assertTrue("no answer", mDone.getCount() == 0);
    }
}
