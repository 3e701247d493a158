/*
 * Base for the account form fields. The constructor builds a vertical label-and-widget pair, with
 * the widget made by the subclass. setInfo binds the field definition that supplies the label, the
 * hint and the place values are written to. Subclasses report edits through onValueChanged.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.realfc.R;

/**
 * One account form field: a label above an input widget. What the user enters is written back
 * into the field's {@link CreateAccountFieldInfo} as a string value.
 */
public abstract class CreateAccountFieldView<T extends View> extends LinearLayout {

    protected final TextView labelView;
    protected final T widget;
    private CreateAccountFieldInfo info;

    public CreateAccountFieldView(Context context) {
        this(context, null);
    }

    public CreateAccountFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8 dp of top padding, for example 24 px at density 3.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, 0);
        labelView = new TextView(context);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.grey_1));
        addView(labelView);
        // Runs inside this constructor, before the subclass's own field initialisers, so
        // createWidget must not rely on subclass fields that are initialised in their
        // declarations.
        widget = createWidget(context);
        addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createWidget(Context context);

    /** Shows the value, given in the form the field stores (e.g. "yyyy-MM-dd", "true"). */
    public abstract void setWidgetValue(String value);

    public void setInfo(CreateAccountFieldInfo info) {
        this.info = info;
        // 0 means no resource, so the label keeps whatever text it had.
        if (info.getLabel() != 0) {
            labelView.setText(info.getLabel());
        }
        if (info.getHint() != 0) {
            applyHint(info.getHint());
        }
    }

    protected void applyHint(int hintRes) {
    }

    protected void onValueChanged(String value) {
        // Values reported before setInfo are dropped.
        if (info != null) {
            info.setValue(value);
        }
    }

    public void setFieldViewAsInvalid(boolean invalid) {
        // Only the label colour marks the field as invalid; the value is untouched.
        labelView.setTextColor(ContextCompat.getColor(getContext(), invalid ? R.color.create_account_invalid : R.color.grey_1));
    }

    public T getWidget() {
        return widget;
    }
}
