/*
 * Gives presenters empty lifecycle hooks to override. Only onDestroy has behavior: it routes to
 * cancelPending, so a subclass that adds its requests there has them cancelled when the host is
 * destroyed.
 */
package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the presenters. The hosting fragment or activity forwards its lifecycle here; subclasses
 * override the steps they need. reset() detaches whatever the presenter reports to.
 */
public abstract class ViewDomain {

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Ends the presenter's work: whatever is still in flight is cancelled. */
    public void onDestroy() {
        // A subclass that overrides onDestroy must call super, or its requests stay in flight.
        cancelPending();
    }

    /** Cancels the requests in flight; subclasses add theirs. */
    public void cancelPending() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void reset() {
    }
}
