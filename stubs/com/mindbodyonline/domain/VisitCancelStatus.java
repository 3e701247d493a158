/*
 * Stand-in: whether a visit can be cancelled (outside SDK, not available); the order is the
 * server's numbering (VisitCancelModel.isCancellable).
 */
package com.mindbodyonline.domain;

public enum VisitCancelStatus {
    CANCELLABLE, CANCELLABLE_LATE, NON_CANCELLABLE
}
