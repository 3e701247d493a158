/*
 * Stand-in: the SDK's generic completion callback (outside SDK, not available).
 */
package com.mindbodyonline.contracts.interfaces;

public interface TaskCallback<T> {
    void onTaskComplete(T result);
}
