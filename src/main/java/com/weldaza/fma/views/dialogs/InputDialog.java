/*
 * Shows a dialog whose custom view is an EditText, with a hint, an optional input type and a
 * listener that is told about every edit. Setters called before the view exists only store values
 * in fields, and onViewCreated applies them. setPositiveListener attaches its watcher at once if
 * the EditText already exists, and otherwise onViewCreated attaches it. The resolved hint text and
 * the input type are written in onSaveInstanceState and read back in restoreState, so they survive
 * recreation.
 */
package com.weldaza.fma.views.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.weldaza.realfc.R;

public final class InputDialog extends BaseDialogFragment<InputDialog> {

    /**
     * Despite its name, this key saves the text field, which holds the hint string after
     * bindButtonListeners has resolved it.
     */
    private static final String KEY_HINT = TAG + ".SIS_HINT";
    private static final String KEY_INPUT_TYPE = TAG + ".SIS_INPUT_TYPE";
    @Nullable
    private String text;
    @StringRes
    private int hintRes;
    @Nullable
    private OnTextChangedListener listener;
    /**
     * Zero means no input type was set, and the layout's own input type is kept.
     */
    private int inputType;
    private EditText editText;
    private TextWatcher textWatcher;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The layout is chosen before the super call, and customView is then cast to EditText, so
        // this layout's custom view must be an EditText.
        setCustomLayoutRes(R.layout.dialog_material_input);
        super.onViewCreated(view, savedInstanceState);
        editText = (EditText) customView;
        bindButtonListeners();
        // This attaches a listener that was stored before the view existed; a non-null textWatcher
        // means one is already attached.
        if (textWatcher == null && listener != null) {
            setPositiveListener(listener);
        }

        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        // visibility comes from the base class; a visible dialog focuses the field and asks for
        // the soft keyboard.
        if (visibility == View.VISIBLE) {
            editText.requestFocus();
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_HINT, text);
        outState.putInt(KEY_INPUT_TYPE, inputType);
    }

    @Override
    protected void restoreState(@Nullable Bundle savedInstanceState) {
        // A null bundle leaves every field as the setters left it, including those the base class
        // restores.
        if (savedInstanceState != null) {
            super.restoreState(savedInstanceState);
            text = savedInstanceState.getString(KEY_HINT);
            inputType = savedInstanceState.getInt(KEY_INPUT_TYPE);
        }
    }

    /**
     * This resolves the hint: saved or given text wins, and otherwise the string resource is used.
     * For example, null text with hintRes set gives that resource's string, and text "Name" gives
     * "Name". Writing the result back into text keeps it for the next save.
     */
    private void bindButtonListeners() {
        final String value;
        if (TextUtils.isEmpty(text) && hintRes != 0) {
            value = getString(hintRes);
        } else {
            value = text;
        }
        editText.setHint(value);
        text = value;
    }

    public InputDialog setHintRes(@StringRes int hintRes) {
        this.hintRes = hintRes;
        return this;
    }

    public void setPositiveListener(@Nullable OnTextChangedListener listener) {
        this.listener = listener;
        if (editText != null) {
            // Inside the watcher, listener is the parameter of this call, not the field, so a
            // later call with null does not silence this watcher.
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        listener.onTextChanged(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            editText.addTextChangedListener(textWatcher);
        }
    }

    public InputDialog setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    /**
     * Returns the current input, or null before the view has been created.
     */
    @Nullable
    public String applyTexts() {
        return editText != null ? editText.getText().toString() : null;
    }

    /**
     * Does nothing before the view exists; the value is not stored for later.
     */
    public void setText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    public interface OnTextChangedListener {
        /**
         * Sends back the changed text
         *
         * @param text the current text of the input
         */
        void onTextChanged(String text);
    }
}
