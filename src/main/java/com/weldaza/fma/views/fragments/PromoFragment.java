package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.model.Promo;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ImageDownloadListener;
import com.weldaza.fma.util.ObservableNetworkImageView;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.http.api.ApiManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment is used for showing the content of a single promo.  It should be used by
 * a view pager adapter to show a list of promo images.
 */
public class PromoFragment extends BaseFragment {

    /**
     * Argument key; the promo is stored as a Serializable.
     */
    private static final String PROMO = "PromoFragment.ARGS_PROMO";

    private Promo promo;

    private ObservableNetworkImageView image;

    private TextView caption;

    private ProgressBar loadingIndicator;

    /**
     * static method for generating and initializing fragment
     */
    public static Fragment newInstance(Promo promo) {
        // The promo travels in the arguments, so it is still there when the pager adapter
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable(PROMO, promo);

        Fragment fragment = new PromoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * empty constructor for fragment
     */
    public PromoFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promo, container, false);
        caption = (TextView)rootView.findViewById(R.id.promo_caption);
        image = (ObservableNetworkImageView) rootView.findViewById(R.id.promo_image);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading);

        Bundle args = getArguments();
        // Without arguments, promo stays null and onResume leaves the page empty.
        if(args != null) {
            promo = (Promo) args.get(PROMO);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The click listener, caption and image load are set up on every resume, so the image
        // reloads each time.
        if(promo != null) {
            // set up click listener
            image.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink();
                        }
                    });

            // set up text
            if(promo.getTitle() != null && !promo.getTitle().isEmpty()) {
                caption.setVisibility(View.VISIBLE);
                caption.setText(promo.getTitle());
            } else {
                caption.setVisibility(View.GONE);
            }

            // start loading the image
            loadImage();

        }
    }

    /**
     * Starts and monitors load of image via {@link ObservableNetworkImageView}
     */
    private void loadImage() {
        // get the url of the image
        String imageUrl = promo.getUrl();

        // show spinner
        loadingIndicator.setVisibility(View.VISIBLE);

        // hide the spinner once the image has loaded
        image.setResponseListener(
                new ImageDownloadListener() {
                    @Override
                    public void onImageLoaded() {
                        // Only success hides the spinner; after a failed load it stays visible.
                        loadingIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onImageFailed() {

                    }
                });

        // load the image
        image.setImageUrl(imageUrl, ApiManager.getInstance().getImageLoader());
    }

    /**
     * Opens the promo's link, if it has one, and logs the tap.
     */
    private void openLink() {
        String link = promo.getLink();

        // A null or empty link makes the tap do nothing, and no analytics are logged.
        if (link != null && !"".equals(link)) {
            Map<String, String> analytics = new HashMap<String, String>();
            String flurryIdentifier = promo.getFlurryIdentifier();
            // The identifier is added only when present; the event is logged even with an empty
            // map.
            if (flurryIdentifier != null && !"".equals(flurryIdentifier)) {
                analytics.put("Identifier", flurryIdentifier);
            }
            AnalyticsTracker.getInstance().trackEventWithParams("PromoClick", analytics);
            // The cast requires the host activity to be a MainNavigationActivity.
            MainNavigationActivity activity = (MainNavigationActivity)getActivity();
            activity.replaceContent(BrowserFragment.newInstance(link));
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Promos) | Promo tapped");
        }
    }
}
