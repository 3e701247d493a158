package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.interfaces.ActionBarCustomViewHost;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * A fragment that displays a WebView with a header of contextual
 * navigation.
 */
public class BrowserFragment extends BaseFragment {

    private WebView webView;

    /**
     * Modal view shown while a page is loading
     */
    private View modalView;

    /**
     * Loading progress bar
     */
    private ProgressBar progressBar;

    /**
     * Handler used to show modal vew/progress bar when page is loading
     */
    protected Handler handler = new Handler();

    /**
     * Creates and returns a new instance of the BrowserFragment class.
     * Must pass in a valid url that will be loaded into the webview.
     *
     * @param url The url to navigate to when the fragment opens.
     * @return The newly created BrowserFragment.
     */
    public static BaseFragment newInstance(String url) {
        BaseFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        // loadUrlFromArguments and the share button read this same key, so all three places must
        // use the same string.
        args.putString("BrowserActivity.EXTRA_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_browser, container, false);

        webView = (WebView)view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        modalView = view.findViewById(R.id.modal);
        // The overlay is the frost menu colour at 80% opacity, so the page stays faintly visible
        // while it loads.
        modalView.setBackgroundColor(ColorUtils.withAlpha(ContextCompat.getColor(getContext(), R.color.menuBackgroundFrost), 0.8f));

        Bundle args = getArguments();

        // The clients come from overridable factory methods. They are attached before
        // loadUrlFromArguments so that the first page's start and finish callbacks already drive
        // the overlay.
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        ViewCompat.setNestedScrollingEnabled(webView, true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // The load comes last so the first page already gets zoom, JavaScript and wide-viewport
        // settings.
        loadUrlFromArguments(args);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle arguments = getArguments();

        // This assumes the hosting activity implements ActionBarCustomViewHost; any other host
        // fails here with ClassCastException.
        final ActionBarCustomViewHost activity = (ActionBarCustomViewHost) getActivity();
        // The custom view must be installed before getActionBarCustomView is searched for the
        // share button.
        activity.setActionBarCustomViewRes(R.layout.schedule_detail_custom_navigation);

        final IconTextView shareBtn = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareBtn.setText("{" + FontAwesomeIcons.fa_external_link.key() + "}");
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String baseUrl;
                // This opens the url passed in the arguments, not the page currently shown.
                if (arguments != null && arguments.containsKey("BrowserActivity.EXTRA_URL")) {
                    baseUrl = arguments.getString("BrowserActivity.EXTRA_URL");
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
                    // Starting only when some activity resolves the intent avoids
                    // ActivityNotFoundException. With no handler, the tap does nothing.
                    boolean pkgExists = !getActivity().getPackageManager().queryIntentActivities(sendIntent, 0).isEmpty();
                    if (pkgExists) {
                        getActivity().startActivity(sendIntent);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        final ActionBarCustomViewHost activity = (ActionBarCustomViewHost) getActivity();
        // This removes the custom action bar view installed in onResume, so it does not stay
        // behind on the next screen.
        activity.setActionBarCustomView(null);
    }

    /**
     * Asks the webview to load the page specified in the arguments.
     * Override this method to specify a different url resolution
     * strategy.
     *
     * @param args The arguments passed to the fragment. This is
     *             guaranteed to be non-null only after having called
     *             setArguments somewhere, but the arguments themselves
     *             could be empty.
     */
    protected void loadUrlFromArguments(Bundle args) {
        // Without a url the WebView is left empty.
        if (args != null && args.containsKey("BrowserActivity.EXTRA_URL")) {
            String url = args.getString("BrowserActivity.EXTRA_URL");
            webView.loadUrl(url);
        }
    }

    /**
     * Inside MainNavigationActivity this pops back to the previous screen; any other host activity
     * is finished.
     */
    protected void closeBrowser() {
        if (getActivity() instanceof MainNavigationActivity) {
            MainNavigationActivity mainNavigationActivity = (MainNavigationActivity) getActivity();
            mainNavigationActivity.popBackStackAndRefresh();
        } else {
            getActivity().finish();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Creates a new webview client. Override this in subclasses
     * to provide a different kind of webview client.
     *
     * @return The new client to use in the WebView.
     */
    protected WebViewClient createWebViewClient() {
        return new BrowserWebViewClient();
    }

    protected WebChromeClient createWebChromeClient() {
        return new ProgressChromeClient();
    }

    protected class BrowserWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Posting through the handler keeps the overlay changes in the same queue as the ones
            // posted by onPageFinished, so they run in the order the callbacks fired.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    modalView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Progress restarts at 0 for every page start, including redirects and links
                    // followed inside the view.
                    progressBar.setProgress(0);
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this WebView rather than handed to another app. Returning
            // true reports that the load was already started here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    modalView.setVisibility(View.GONE);
                }
            });
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress as 0 to 100.
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
