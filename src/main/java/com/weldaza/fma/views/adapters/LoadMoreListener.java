/*
 * One boolean switch: true while a next page loads, false once it has arrived.
 */
package com.weldaza.fma.views.adapters;

/**
 * Implemented by list adapters that show a "loading more" row while the next page loads.
 */
public interface LoadMoreListener {
    void setLoadingMore(boolean loadingMore);
}
