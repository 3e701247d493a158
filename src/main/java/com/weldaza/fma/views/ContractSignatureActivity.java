/*
 * Captures a signature for a cart package's contract and uploads it as one image, with the
 * contract text rendered above the signed area. The package arrives as an encoded, serialized
 * string extra and is validated in onCreate. It is kept in a field that onSaveInstanceState writes
 * back under the same key. Choosing the menu item runs submitContract, which renders and uploads
 * on a worker thread and returns to the UI thread through runOnUiThread. On success it opens
 * POSCheckoutActivity for the package and finishes with RESULT_OK; on failure it clears the
 * signature and shows an error dialog.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.PaymentApi;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.encoding.StringCodec;
import com.mindbodyonline.android.views.BitmapUtils;
import com.mindbodyonline.connect.utils.ErrorCodeParser;

public class ContractSignatureActivity extends SignatureEntryActivity {
    /**
     * Key for the encoded package, used for both the intent extra and the saved state so either
     * source is decoded the same way.
     */
    private static final String BUNDLE_KEY_CART_CONTRACT = "BUNDLE_KEY_CART_CONTRACT";

    private DialogHelper dialogHelper;
    /**
     * Set by bindCartPackage from onCreate; submitContract and onSaveInstanceState read it.
     */
    private CartPackage cartPackage;

    /**
     * Serializes the package and encodes the result to a string so it fits in an intent extra;
     * onCreate reverses both steps.
     */
    public static Intent newIntent(Context context, CartPackage cartPackage) {
        Intent intent = new Intent(context, ContractSignatureActivity.class);
        intent.putExtra(BUNDLE_KEY_CART_CONTRACT, StringCodec.encode(EventSerializer.serialize(cartPackage)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(this);

        // Saved state is checked before the intent, so a recreated activity uses the package it
        // stored rather than the one it was launched with.
        CartPackage cartPackage = null;
        if (savedInstanceState != null) {
            cartPackage = EventSerializer.deserialize(StringCodec.decode(savedInstanceState.getString(BUNDLE_KEY_CART_CONTRACT)), CartPackage.class);
        } else if (getIntent().hasExtra(BUNDLE_KEY_CART_CONTRACT)) {
            cartPackage = EventSerializer.deserialize(StringCodec.decode(getIntent().getStringExtra(BUNDLE_KEY_CART_CONTRACT)), CartPackage.class);
        }

        // Fails fast when no package, catalog package or contract template was supplied, which
        // lets submitContract reach the contract template without further checks.
        if (cartPackage == null || cartPackage.getCatalogPackage() == null
                || cartPackage.getCatalogPackage().getContractTemplate() == null) {
            throw new IllegalArgumentException("You must pass a valid cart package to the intent");
        }

        bindCartPackage(cartPackage);

    }

    public void bindCartPackage(CartPackage cartPackage) {
        this.cartPackage = cartPackage;

        setHeaderText(getString(R.string.contract_signature_header));
    }

    /**
     * With an empty pad it only shows a snackbar. Otherwise it hides the submit item and shows the
     * loading dialog before starting the worker, so a second tap cannot start another upload.
     */
    private void submitContract() {
        if (getSignatureView().hasSignature()) {
            getSubmitMenuItem().setVisible(false);
            dialogHelper.showLoadingDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String contractText = cartPackage.getCatalogPackage().getContractTemplate().getContractText();

                    // Missing contract text is treated as empty so renderText is never given null.
                    if (contractText == null) {
                        contractText = "";
                    }

                    final Bitmap signatureBitmap = BitmapUtils.renderView(getSignatureParent(), 800, getSignatureView().getBitmapConfig());
                    // The margin scales with the rendered width; integer division means a
                    // 750-pixel-wide signature gets 25 pixels and an 800-pixel one gets 26.
                    int margin = signatureBitmap.getWidth() / 30;

                    // The text is drawn at the signature's width, with the pad's bitmap config, so
                    // both parts line up when stacked.
                    final Bitmap combined = BitmapUtils.renderText(contractText, ContextCompat.getColor(ContractSignatureActivity.this, R.color.white), ContextCompat.getColor(ContractSignatureActivity.this, R.color.black_2), signatureBitmap.getWidth(), margin, getSignatureView().getBitmapConfig());
                    final Bitmap combined2 = BitmapUtils.stackBitmaps(combined, signatureBitmap, getSignatureView().getBitmapConfig());
                    // Once stacked, the two source bitmaps are recycled at once; only combined2
                    // stays alive, and each upload callback recycles it.
                    combined.recycle();
                    signatureBitmap.recycle();

                    // Uploads the compressed image keyed by the session's site id and the package
                    // id; the listeners below run when the request completes.
                    PaymentApi.uploadContractSignature(Application.getInstance().getSessionManager().getSiteId(), cartPackage.getId(), BitmapUtils.compress(combined2, 100), new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            combined2.recycle();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checkout is started before this screen finishes so the user
                                    // moves straight on to paying for this package.
                                    startActivity(POSCheckoutActivity.createIntentForContract(ContractSignatureActivity.this, cartPackage));
                                    setResult(RESULT_OK);

                                    dialogHelper.dismissProgressDialog();

                                    finish();
                                }
                            });


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            combined2.recycle();
                            // The pad is reset and the hint shown again, so the user has to sign
                            // again before another submit.
                            getSignatureView().clearSignature();
                            getSignHereHint().setVisibility(View.VISIBLE);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogHelper.dismissProgressDialog();

                                    // Picks the most specific text available: the error's own
                                    // message, else the message parsed from the server response,
                                    // else a generic dialog built from the error alone.
                                    if (error.getMessage() != null) {
                                        dialogHelper.showErrorDialog(error.getMessage(), error.getCause());
                                    } else if (error.networkResponse != null) {
                                        dialogHelper.showErrorDialog(ErrorCodeParser.parse(error).Message, error.fillInStackTrace());
                                    } else {
                                        dialogHelper.showErrorDialog(error.fillInStackTrace());
                                    }
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            Snackbar.make(getSignatureView(), getString(R.string.required_signature), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the package in the same encoded form onCreate reads, so restoring after
        // recreation goes through the same decoding path.
        outState.putString(BUNDLE_KEY_CART_CONTRACT, StringCodec.encode(EventSerializer.serialize(cartPackage)));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base call inflates the menu and assigns the submit item, so the title can only be
        // changed after it.
        boolean bool = super.onCreateOptionsMenu(menu);
        getSubmitMenuItem().setTitle(getString(R.string.agree));
        return bool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            // The submit item starts the upload; everything else, including the up button, goes to
            // the base class, which cancels and finishes on home.
            case R.id.menu_item:
                submitContract();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }
}
