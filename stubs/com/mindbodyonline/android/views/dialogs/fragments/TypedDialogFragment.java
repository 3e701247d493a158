/*
 * Stand-in: the SDK's custom dialog typed by its own subclass (outside SDK, not available), so
 * that the subclass's setters can be chained.
 */
package com.mindbodyonline.android.views.dialogs.fragments;

public class TypedDialogFragment<T extends TypedDialogFragment> extends CustomDialogFragment {
}
