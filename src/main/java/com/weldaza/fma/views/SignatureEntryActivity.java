/*
 * Abstract base for screens that capture a finger-drawn signature. It builds the shared layout,
 * shows the signed-in user's full name and today's date, and wires a clear button and a submit
 * menu item. The submit item is visible only while the pad holds a signature: the first stroke
 * shows it and clearing hides it. Subclasses set the header and use the getters to reach the pad,
 * its parent layout, the hint and the submit item when they render and upload the result.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.android.views.SignatureView;
import com.mindbodyonline.data.services.UserSession;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class SignatureEntryActivity extends FMAActionBarActivity {
    private TextView headerText;
    private TextView userNameText;
    private TextView dateText;
    private View clearButton;
    private View signHereHint;
    private SignatureView signatureView;
    private RelativeLayout signatureParent;
    /**
     * Assigned in onCreateOptionsMenu; the clear and stroke listeners use it, so they rely on the
     * menu having been created.
     */
    private MenuItem submitMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        signHereHint = findViewById(R.id.signature_view_sign_here_hint);
        headerText = (TextView) findViewById(R.id.signature_view_header_text);

        userNameText = (TextView) findViewById(R.id.signature_view_user_name);
        userNameText.setText(UserSession.getUser().getFullName());

        dateText = (TextView) findViewById(R.id.signature_view_date);
        // Medium date style in the device locale, formatted once when the screen is created.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateText.setText(dateFormat.format(new Date()));

        clearButton = findViewById(R.id.signature_view_clear_button);
        signatureView = (SignatureView) findViewById(R.id.signature_view_signature);
        signatureParent = (RelativeLayout) findViewById(R.id.signature_parent);

        // Clearing restores the hint and hides submit, returning the screen to its empty state.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clearSignature();
                signHereHint.setVisibility(View.VISIBLE);
                submitMenuItem.setVisible(false);
            }
        });

        // Fires when a stroke begins, hiding the hint and revealing submit.
        signatureView.setSignatureStartedCallback(new TaskCallback<MotionEvent>() {
            @Override
            public void onTaskComplete(MotionEvent info) {
                signHereHint.setVisibility(View.GONE);
                submitMenuItem.setVisible(true);
            }
        });
    }

    public void setHeaderText(String headerText) {
        this.headerText.setText(headerText);
    }

    /**
     * Subclasses render this layout, not just the pad, into the signature image.
     */
    public RelativeLayout getSignatureParent() {
        return signatureParent;
    }

    public SignatureView getSignatureView() {
        return signatureView;
    }

    public MenuItem getSubmitMenuItem() {
        return submitMenuItem;
    }

    public View getSignHereHint() {
        return signHereHint;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.one_action_menu, menu);

        submitMenuItem = menu.findItem(R.id.menu_item);
        submitMenuItem.setTitle(getResources().getString(R.string.submit));
        // Visibility follows the pad's current content, so a menu rebuilt while a signature exists
        // still shows submit.
        submitMenuItem.setVisible(signatureView != null && signatureView.hasSignature());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up cancels: the caller gets RESULT_CANCELED before the screen finishes.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
