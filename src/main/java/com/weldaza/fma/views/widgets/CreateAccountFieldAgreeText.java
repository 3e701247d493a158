/*
 * The caller supplies the HTML agreement text and the handler that leads to signing, then reports
 * the outcome back through setWidgetValue.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;

/**
 * Agreement (liability release) field: the agreement text and a button that opens the signature
 * screen. Once signed the value is "true" and the button shows that it is signed.
 */
public class CreateAccountFieldAgreeText extends CreateAccountFieldView<LinearLayout> {

    /**
     * Assigned inside createWidget, which runs from the superclass constructor; these fields must
     * keep no initialiser, or it would reset them to null afterwards.
     */
    private TextView agreementView;
    private Button signButton;

    public CreateAccountFieldAgreeText(Context context) {
        super(context);
    }

    @Override
    protected LinearLayout createWidget(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        agreementView = new TextView(context);
        signButton = new Button(context);
        signButton.setText(R.string.agreement_sign);
        layout.addView(agreementView);
        layout.addView(signButton);
        return layout;
    }

    public void setAgreementText(String text) {
        // The agreement is parsed as HTML so its markup renders; null clears the text.
        agreementView.setText(text != null ? Html.fromHtml(text) : null);
    }

    public void setSignatureOnClickListener(View.OnClickListener listener) {
        signButton.setOnClickListener(listener);
    }

    @Override
    public void setWidgetValue(String value) {
        boolean signed = Boolean.parseBoolean(value);
        signButton.setText(signed ? R.string.agreement_signed : R.string.agreement_sign);
        // Disabling the button once signed keeps the signature from being taken twice; null or any
        // value but "true" re-enables it.
        signButton.setEnabled(!signed);
    }
}
