package com.valderia.core.config.info;

/**
 * The result of an SDK call: success with its value, or failure with the error.
 */
public interface BranelinCoreCallback<T> {

    void success(T result);

    void failure(BranelinCoreError error);
}
