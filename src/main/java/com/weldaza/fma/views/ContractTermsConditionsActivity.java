/*
 * Shows a cart package's contract terms as HTML, with the package name in the header. When Next is
 * tapped it hands the same package to ContractSignatureActivity. The package travels as an
 * encoded, serialized string under the same key name the signature screen uses. onCreate rejects
 * it if it lacks a contract template.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.encoding.StringCodec;

public class ContractTermsConditionsActivity extends FMAActionBarActivity {
    private static final String BUNDLE_KEY_CART_CONTRACT = "BUNDLE_KEY_CART_CONTRACT";

    private CartPackage cartPackage;

    private TextView headerText;
    private WebView contractTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contract_terms_conditions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        headerText = (TextView) findViewById(R.id.activity_contract_terms_header);
        contractTextView = (WebView) findViewById(R.id.activity_contract_terms_contract_text);
        View nextButton = findViewById(R.id.activity_contract_terms_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignature();
            }
        });

        // Saved state wins over the intent extra, so a recreated screen keeps the package it
        // saved.
        CartPackage cartPackage = null;
        if (savedInstanceState != null) {
            cartPackage = EventSerializer.deserialize(StringCodec.decode(savedInstanceState.getString(BUNDLE_KEY_CART_CONTRACT)), CartPackage.class);
        } else if (getIntent().hasExtra(BUNDLE_KEY_CART_CONTRACT)) {
            cartPackage = EventSerializer.deserialize(StringCodec.decode(getIntent().getStringExtra(BUNDLE_KEY_CART_CONTRACT)), CartPackage.class);
        }

        // A package without catalog data or a contract template cannot be shown, so the screen
        // refuses to start rather than fail later in bindCartPackage.
        if (cartPackage == null || cartPackage.getCatalogPackage() == null
                || cartPackage.getCatalogPackage().getContractTemplate() == null) {
            throw new IllegalArgumentException("You must pass a valid cart package to the intent");
        }

        // Must follow the view lookups above because it writes into the header text and the web
        // view.
        bindCartPackage(cartPackage);
    }

    private void openSignature() {
        startActivity(ContractSignatureActivity.newIntent(ContractTermsConditionsActivity.this, cartPackage));
        // Finishing here keeps the terms screen off the back stack, so backing out of the
        // signature screen does not return to it.
        finish();
    }

    public void bindCartPackage(CartPackage cartPackage) {
        this.cartPackage = cartPackage;

        ContractItemMetadataTemplate contractTemplate = cartPackage.getCatalogPackage().getContractTemplate();

        headerText.setText(getString(R.string.contract_tos_header, cartPackage.getCatalogPackage().getName()));
        // The template's HTML is loaded as data with an explicit UTF-8 encoding rather than from a
        // URL.
        contractTextView.loadData(contractTemplate.getContractTextHtml(), "text/html", "UTF-8");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_KEY_CART_CONTRACT, StringCodec.encode(EventSerializer.serialize(cartPackage)));
        super.onSaveInstanceState(outState);
    }

    /**
     * Encodes the package the same way onCreate and onSaveInstanceState expect to decode it.
     */
    public static Intent newIntent(Context context, CartPackage cartPackage) {
        Intent intent = new Intent(context, ContractTermsConditionsActivity.class);
        intent.putExtra(BUNDLE_KEY_CART_CONTRACT, StringCodec.encode(EventSerializer.serialize(cartPackage)));

        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                ContractTermsConditionsActivity.this.onBackPressed();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }
}
