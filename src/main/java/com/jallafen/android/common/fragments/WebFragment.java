/*
 * Hosts a WebView for a URL taken from the fragment arguments, with zoom, JavaScript and cookies
 * enabled. For the first web view under the site's base URL it appends the logged-in user's auth
 * token once. Its WebViewClient intercepts three kinds of link: a RunKeeper callback, app links
 * and PDF links. The RunKeeper code is swapped for an access token and then the user's RunKeeper
 * id on background threads, and both go to a SettingsFragment found by tag. App links are routed
 * to in-app screens, and PDFs are downloaded and offered to a share chooser.
 */
package com.jallafen.android.common.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.pdf.PDFHttpDownloader;
import com.jallafen.android.common.providers.PDFProvider;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.ParseUrlUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebFragment extends AppFragment {
    private static final String TAG = "WebFragment";

    @PIView
    private WebView webView;
    /**
     * Read from the "Url" argument; setupWebView may append the auth token to it.
     */
    @PIArg(argName = "Url")
    private String url;

    /**
     * When true, the auth-token step is skipped and RunKeeper callback URLs are intercepted.
     */
    @PIArg(argName = "RunKeeper")
    private boolean isRunKeeper = false;

    /**
     * Skips appending the auth token even for the site's base URL.
     */
    @PIArg
    private boolean isFitness = false;

    /**
     * Set true on a worker thread once the RunKeeper user lookup succeeds; from then on
     * onBackPressed stops consuming back presses.
     */
    private boolean gotAuthToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while AppFragment's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_web;
    }

    /**
     * Called by PowerInflater with the bound WebView; it configures the view and then starts
     * loading url.
     */
    @PIMethod
    private void setupWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        // Zoom the web view out
        webSettings.setLoadWithOverviewMode(true);
        // A wide viewport plus overview mode lays the page out at full width and scales it to fit
        // the screen.
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // CookieSyncManager.getInstance needs createInstance to have been called first.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        // The token is added only for a non-RunKeeper page under RequestHelper.WEB_BASE_URL while
        // the first-webview preference is unset. The preference is then set even when no token was
        // added (not logged in, or isFitness), so this happens at most once. Example: base + "/x"
        // becomes base + "/x?auth_token=" followed by the token.
        if (!isRunKeeper
                && url.startsWith(RequestHelper.WEB_BASE_URL)
                && !StaticPrefs.getBool(getString(R.string.pref_first_webview),
                false)) {
            String authToken = null;

            if (UserInfoCache.isLoggedIn() && !isFitness) {
                authToken = "?auth_token="
                        + UserInfoCache.getSharedInstance().getData()
                        .getAuth_token();
            }
            if (authToken != null) {
                url += authToken;
            }

            StaticPrefs.putBoolean(getString(R.string.pref_first_webview),
                    true);
        }

        // The client is installed before loadUrl so that links and redirects from the first page
        // already reach shouldOverrideUrlLoading.
        webView.setWebViewClient(new AppWebViewClient());
        // The loader stays up until onPageFinished or one of the intercepting handlers hides it.
        setShowLoad(true);
        webView.loadUrl(url);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        // webviewToAsync here is paired with asyncToWebview in onResume.
        webView.onPause();
        FuzzyCookieMonster.webviewToAsync();
    }

    @Override
    public void onResume() {
        webView.onResume();
        getMainActivity().hideBottomBar();
        FuzzyCookieMonster.asyncToWebview();
        super.onResume();

        TagManager.getInstance(getContext())
                .getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", "WebFragment"));
        Crashlytics.log(TAG);
    }

    @Override
    public void onDestroy() {
        // Destroyed and nulled here, so no WebView method may be called after onDestroy.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the caller, either after a RunKeeper login or
        // when the web history is empty; otherwise one history step is taken.
        if (gotAuthToken || !webView.canGoBack()) {
            return false;
        }
        webView.goBack();
        return true;
    }

    /**
     * Swaps the callback code for an access token on a background thread, then starts
     * authorizeUser on another thread. A failure at this step shows the RunKeeper error, as one
     * in authorizeUser does.
     */
    private void getAccessToken(String code) {

        // The code and the client values from resources are filled into the %s slots before the
        // thread starts, so getString runs on the calling thread.
        final String url = String.format(getString(R.string.url_runkeeper_token) + "?grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s",
                code, getString(R.string.RUNKEEPER_CLIENT_ID),
                getString(R.string.RUNKEEPER_CLIENT_SECRET), getString(R.string.RUNKEEPER_CALLBACK_URL));

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    setShowLoad(true);

                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    org.apache.http.HttpResponse response = client.execute(httpPost);

                    String json = EntityUtils.toString(response.getEntity());
                    com.alibaba.fastjson.JSONObject object = JSON.parseObject(json);
                    String access_token = object.getString("access_token");

                    // If no SettingsFragment is found by tag, the access token is not stored, yet
                    // the user lookup still runs.
                    SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().
                            findFragmentByTag(getString(R.string.tag_settings));
                    if (settingsFragment != null) settingsFragment.setRKAccessToken(access_token);

                    // Starts a second thread for the user lookup; this thread ends after the call.
                    authorizeUser(access_token);

                } catch (Exception e) {
                    FZLog.e(TAG, e.getMessage());

                    // The error dialog is posted through the inherited handler and is skipped once
                    // the fragment has no activity.
                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setShowLoad(false);
                                getMainActivity()
                                        .getDialogModule()
                                        .makeDialog(getString(R.string.alert_runkeeper_error),
                                                getString(R.string.alert_generic_error_title),
                                                null);
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * Fetches the RunKeeper user with a bearer token and the RunKeeper user media type, hands
     * userID to the SettingsFragment, then leaves this screen with a back press on the activity.
     */
    private void authorizeUser(final String token) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(Application.getResourceString(R.string.url_runkeeper_user));
                    httpget.addHeader("Accept", "application/vnd.com.runkeeper.user+json");
                    httpget.addHeader("Authorization", "Bearer " + token);

                    org.apache.http.HttpResponse response = client.execute(httpget);
                    String json = EntityUtils.toString(response.getEntity());
                    com.alibaba.fastjson.JSONObject object = JSON.parseObject(json);

                    // getInteger gives null when userID is absent, and setRKId then receives null.
                    Integer rkId = object.getInteger("userID");
                    SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().
                            findFragmentByTag(getString(R.string.tag_settings));
                    if (settingsFragment != null) settingsFragment.setRKId(rkId);

                    // Set before the back press below so this fragment's onBackPressed returns
                    // false instead of stepping back in the web history.
                    gotAuthToken = true;

                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setShowLoad(false);
                                getMainActivity().onBackPressed();
                            }
                        });
                    }

                } catch (Exception e) {
                    FZLog.e(TAG, e.getMessage());

                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setShowLoad(false);
                                getMainActivity()
                                        .getDialogModule()
                                        .makeDialog(getString(R.string.alert_runkeeper_error),
                                                getString(R.string.alert_generic_error_title),
                                                null);

                            }
                        });
                    }

                }

            }

        }).start();

    }

    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isRunKeeper && url.startsWith(getString(R.string.RUNKEEPER_CALLBACK_URL))) {

                // The code query parameter starts the token exchange; returning true keeps the web
                // view from loading the callback URL itself.
                String access_code = Uri.parse(url).getQueryParameter("code");
                getAccessToken(access_code);

                return true;
            } else if (url.startsWith(getString(R.string.web_base_url))) {
                // Casts the host activity to MainActivity to reach its drawer module.
                ParseUrlUtils.goToFragmentFromUrl(url, ((MainActivity) getActivity()).getDrawerLayoutModule(), null);
                // The link opens in the app only, not in this web view too.
                return true;
            } else if (url.startsWith(getString(R.string.url_resource_pdf))) {
                // The file name is the URL's hash code as a string, so the same URL always maps to
                // the same name, and it may begin with a minus sign.
                String name = "" + url.hashCode();

                new PDFHttpDownloader().DownloadPdf(getMainActivity(), url, name, new PDFHttpDownloader.PDFListener() {
                    @Override
                    public void onStartDownloading() {
                        setShowLoad(true);
                    }

                    @Override
                    public void onPDFReceived(String pdfPath) {
                        setShowLoad(false);
                        // Offers the downloaded file through a share chooser, using the content
                        // URI that PDFProvider gives for the path.
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getMainActivity());
                        builder.setType("application/pdf");
                        builder.setText(getString(R.string.pick_pdf_application));
                        builder.setStream(PDFProvider.getURI(pdfPath));
                        builder.startChooser();
                    }

                    @Override
                    public void onErrorReceived(Throwable error) {
                        setShowLoad(false);
                        // A null error only hides the loader, with no toast.
                        if (error != null) {
                            Toast.makeText(getMainActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                return true;
            }
            // Any other URL gets WebViewClient's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the loader started in setupWebView or by a PDF download, and redraws the view.
            setShowLoad(false);
            view.invalidate();
        }
    }
}
