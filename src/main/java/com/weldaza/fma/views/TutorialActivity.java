/*
 * Shows a tutorial overlay inside the base activity's content container, tinted with the tutorial
 * color passed through withAlpha with 0.8. Any tap on it records that the tutorial was shown and
 * closes the activity.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.realfc.R;

public class TutorialActivity extends FMAActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_tutorial, getContentContainer());
        final View tutorialView = findViewById(R.id.tutorial_view);
        tutorialView.setBackgroundColor(ColorUtils.withAlpha(ContextCompat.getColor(this, R.color.tutorialBackground), .8f));
        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().markTutorialShown();
                finish();
            }
        });
    }

}
