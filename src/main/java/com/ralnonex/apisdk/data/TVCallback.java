/*
 * Receives either a parsed response of type T or a list of API errors.
 */
package com.ralnonex.apisdk.data;

import java.util.List;

public interface TVCallback<T> {

    void onSuccess(final T response);

    void onError(final List<TVApiError> errors);
}
