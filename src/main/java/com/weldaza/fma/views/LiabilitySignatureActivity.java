/*
 * Captures a liability waiver signature for one site and uploads it as an image file, with the
 * waiver's plain text rendered above the signed area. The site id and the release come from intent
 * extras, and the site name comes from the selected gym. onCreate shows an error snackbar and
 * finishes when any of them is missing. submitWaiver renders and saves the image on a worker
 * thread, then uploads the file. On either outcome it deletes the file, updates the UI through
 * runOnUiThread and records an analytics event.
 */
package com.weldaza.fma.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.views.BitmapUtils;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.LiabilityRelease;

import java.io.File;
import java.util.Date;

public class LiabilitySignatureActivity extends SignatureEntryActivity {
    private DialogHelper dialogHelper;
    /**
     * Zero stands for a missing site id and makes onCreate finish with an error.
     */
    private int siteId = 0;
    private String siteName = "";
    private LiabilityRelease liabilityRelease;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            siteId = bundle.getInt("KEY_BUNDLE_SITEID", 0);
            // The release must be passed as a Parcelable; without it the screen shows an error and
            // finishes.
            liabilityRelease = bundle.getParcelable("KEY_BUNDLE_LIABILITY_RELEASE");

            if (liabilityRelease == null) {
                Snackbar.make(getSignatureView(), this.getString(R.string.liability_waiver_error_message), Snackbar.LENGTH_SHORT).show();
                finish();
            }
        }

        // The site name feeds both the header and the success toast.
        siteName = getApp().getSelectedGym().getName();

        if (siteName == null || siteName.isEmpty() || siteId == 0) {
            Snackbar.make(getSignatureView(), this.getString(R.string.liability_waiver_error_message), Snackbar.LENGTH_SHORT).show();
            finish();
        }

        dialogHelper = new DialogHelper(this);

        setHeaderText(getString(R.string.liability_signature_header, siteName));
    }

    /**
     * With an empty pad it only shows a snackbar. Otherwise it hides submit and shows the loading
     * dialog before starting the worker, so a second tap cannot start another upload while this
     * one runs.
     */
    private void submitWaiver() {
        if (getSignatureView().hasSignature()) {
            getSubmitMenuItem().setVisible(false);
            dialogHelper.showLoadingDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The release text is converted to plain form before it is rendered onto the
                    // image.
                    String liabilityText = StringUtils.toPlainText(liabilityRelease.getText());
                    final Bitmap signatureBitmap = BitmapUtils.renderView(getSignatureParent(), 800, getSignatureView().getBitmapConfig());
                    // Same margin rule as the contract screen, one thirtieth of the width; a
                    // 600-pixel bitmap gets 20 pixels.
                    int margin = signatureBitmap.getWidth() / 30;
                    final Bitmap combined = BitmapUtils.renderText(liabilityText, ContextCompat.getColor(LiabilitySignatureActivity.this, R.color.white), ContextCompat.getColor(LiabilitySignatureActivity.this, R.color.black_2), signatureBitmap.getWidth(), margin, getSignatureView().getBitmapConfig());
                    final Bitmap combined2 = BitmapUtils.stackBitmaps(combined, signatureBitmap, getSignatureView().getBitmapConfig());
                    combined.recycle();
                    signatureBitmap.recycle();
                    // The image is written to the app's files directory under a
                    // millisecond-timestamp name, and the upload sends this file rather than raw
                    // bytes.
                    final File signatureFile = BitmapUtils.saveToFile("signature_" + new Date().getTime() + ".png", getFilesDir(), combined2, false, 80);
                    // upload the signatureFile
                    ApiManager.getInstance().getLiabilityReleaseApi().uploadSignature(signatureFile, siteId, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The bitmap and file are released before the UI work is posted, so
                            // neither outlives the request.
                            combined2.recycle();
                            signatureFile.delete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast uses the application context, so it can stay
                                    // visible after the activity finishes.
                                    Toast.makeText(LiabilitySignatureActivity.this.getApplicationContext(), siteName + " " + getString(R.string.liability_successfully_sent), Toast.LENGTH_LONG).show();
                                    setResult(RESULT_OK);

                                    dialogHelper.dismissProgressDialog();

                                    finish();
                                }
                            });

                            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Liability waiver signed", "Error", false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Cleanup mirrors the success path: the bitmap is recycled and the
                            // temporary file removed.
                            combined2.recycle();
                            signatureFile.delete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Submit is shown again and the drawn signature kept, so the
                                    // user can retry without signing again.
                                    getSubmitMenuItem().setVisible(true);

                                    dialogHelper.dismissProgressDialog();

                                    new BaseDialogFragment<>()
                                            .setMessageRes(R.string.liability_upload_failed)
                                            .setPositiveButtonTextRes(android.R.string.ok)
                                            .show(getSupportFragmentManager(), "LiabilityErrorDialog");
                                }
                            });

                            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Info) | Liability waiver signed", "Error", true);
                        }
                    });
                }
            }).start();
        } else {
            Snackbar.make(getSignatureView(), getString(R.string.required_signature), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Hides submit after the base setup, whatever the pad holds; the base class's stroke callback
     * shows it again once drawing begins.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bool = super.onCreateOptionsMenu(menu);
        getSubmitMenuItem().setTitle(getResources().getString(R.string.submit));
        getSubmitMenuItem().setVisible(false);
        return bool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles submit, then always passes the item to the base class as well, which covers the
        // up button.
        switch (item.getItemId()) {
            case R.id.menu_item:
                submitWaiver();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
