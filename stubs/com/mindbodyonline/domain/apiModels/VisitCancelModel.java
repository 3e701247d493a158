/*
 * Stand-in: the SDK's cancel rules of a visit (outside SDK, not available): isCancellable is the
 * ordinal of VisitCancelStatus.
 */
package com.mindbodyonline.domain.apiModels;

public class VisitCancelModel {
    public int isCancellable;
}
