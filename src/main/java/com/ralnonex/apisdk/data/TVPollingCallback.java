/*
 * Delivers a response or a list of errors, and separately a request id string.
 */
package com.ralnonex.apisdk.data;

import java.util.List;

public interface TVPollingCallback<T> {

    void onSuccess(final T response);

    void onError(final List<TVApiError> errors);

    void onReceiveRequestId(final String requestId);
}
