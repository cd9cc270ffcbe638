/*
 * Shows a web-based instruction manual inside a WebView, with back, forward and refresh buttons
 * and a progress bar. The launch extras (mode, hosting flag, platform) configure an HtmlLoader
 * that supplies the root URL. The LoadUrl task fetches and parses each page through the loader,
 * then loads it into the WebView. A custom WebViewClient handles every link tap: it blocks
 * navigation when offline, routes PDFs, mail links, "goback:" links and forum topic links
 * specially, and hands all other links to external apps. curUrl and parentUrl are shared by the
 * link handler, LoadUrl, back handling and saved instance state.
 */
package com.lib.instructions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lib.customtools.CustomTools;
import com.lib.customtools.R;
import com.lib.customtools.WebApi;

public class ManualAppCompatActivity extends AppCompatActivity {

    /**
     * Log tag passed to the network check.
     */
    private final String Tag = "ManualActivity";
    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;
    private HtmlLoader loader;
    /**
     * Only set from launch extras and forwarded unchanged to the HtmlLoader.
     */
    private int mode = 0;
    /**
     * curUrl is the page last requested through LoadUrl or reached by a back press; parentUrl is
     * the previous loaded URL, passed to the loader as the parent and rewritten by LoadUrl on its
     * background thread.
     */
    private String curUrl = "", parentUrl;
    private ImageButton backBtn, nextBtn, updateBtn;
    private boolean isHosting = false;
    private String hostingPlatform = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.instruction_compat_layout);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Missing keys give 0 and false, but getString gives null, which replaces the ""
            // default of hostingPlatform.
            mode = getIntent().getExtras().getInt("mode");
            isHosting = getIntent().getExtras().getBoolean("hosting");
            hostingPlatform = getIntent().getExtras().getString("platform");
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the toolbar icon always reports RESULT_CANCELED to the caller.
                setResult(Activity.RESULT_CANCELED);
                ManualAppCompatActivity.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        backBtn = (ImageButton) findViewById(R.id.back_button);
        nextBtn = (ImageButton) findViewById(R.id.forward_button);
        updateBtn = (ImageButton) findViewById(R.id.update_button);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDisplayZoomControls(true);

        loader = new HtmlLoader(ManualAppCompatActivity.this, mode, isHosting, hostingPlatform);

        // After recreation, the WebView history and both URLs are restored and no fetch is
        // started; only a fresh start loads the root through LoadUrl.
        if (savedInstanceState != null) {

            curUrl = savedInstanceState.getString("url");
            webView.restoreState(savedInstanceState);
            parentUrl = savedInstanceState.getString("parent");
        } else {

            curUrl = loader.getRootUrl();
            parentUrl = "";
            new LoadUrl(curUrl).execute();
        }

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearCache(true) also deletes cached disk files, so the reload fetches the page
                // again.
                webView.clearCache(true);
                webView.reload();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true while offline cancels the navigation, so the current page stays
                // shown along with the toast.
                if (!CustomTools.haveNetworkConnection(ManualAppCompatActivity.this.getApplicationContext(), Tag)) {
                    CustomTools.ShowToast(ManualAppCompatActivity.this.getApplicationContext(), getString(R.string.no_inent_connection));

                    return true;
                } else {
                    // Any URL containing ".pdf" anywhere is reopened in an online document viewer,
                    // with the original link appended as its url parameter.
                    if (url.contains(".pdf")) {
                        if (url.contains(".pdf")) {
                            webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url);
                            return true;
                        }
                    } else if (url.startsWith("mailto:")) {
                        Activity activity = ManualAppCompatActivity.this;
                        if (activity != null) {
                            // MailTo splits the link into recipient, subject, body and cc, and the
                            // page is reloaded after the mail app is started.
                            MailTo mt = MailTo.parse(url);
                            activity.startActivity(newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
                            view.reload();
                            return true;
                        }
                    } else if (url.startsWith("goback:")) {
                        // A "goback:" link works as an in-page back button; with no history it
                        // falls through to the default handling below.
                        if (webView.canGoBack()) {

                            webView.goBack();
                            return true;
                        }
                    } else if (url.contains(WebApi.getDomain(ManualAppCompatActivity.this.getApplicationContext()) + "/forum/viewtopic.php") ||
                            url.contains(WebApi.getDomain(ManualAppCompatActivity.this.getApplicationContext()) + "/phpb/viewtopic.php")) {

                        url = url.replace("forum", "phpb");

                        url += "&type=text";
                        url = url.replace("http:", "https:");
                        url = url.replace("#p", "&p=");
                        curUrl = url;
                        new LoadUrl(curUrl).execute();
                        return true;
                    } else {
                        // Every link not matched above leaves the app through ACTION_VIEW.
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    // Reached only when a matched branch did not return, such as "goback:" with no
                    // history.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate together with the WebView's own history.
        outState.putString("url", curUrl);
        outState.putString("parent", parentUrl);
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {

        // On the root page the back press closes the activity even if WebView history exists.
        if (webView.canGoBack() && !curUrl.equals(loader.getRootUrl())) {
            webView.goBack();
            // Reading the URL 300 ms later lets the back navigation update the WebView first; both
            // fields then hold the same page.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    curUrl = webView.getUrl();
                    parentUrl = webView.getUrl();
                }
            }, 300);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps; the cc extra is added only when the
     * mailto link had one.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Fetches and parses one URL off the main thread, then shows the resulting HTML; each instance
     * is executed once.
     */
    private class LoadUrl extends AsyncTask<Void, Void, String> {
        private final String url;

        public LoadUrl(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Strips a fragment up to the last '&', so "p?t=5#x&type=text" becomes
            // "p?t=5&type=text".
            String newUrl = url.replaceAll("#.*&", "&");
            String data = loader.loadUrl(newUrl, parentUrl);
            String html = loader.parseToHtml(data);
            // The URL just fetched becomes the parent passed with the next fetch.
            parentUrl = newUrl;
            return html;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The base URL drops "&type=text" so relative links resolve against the normal page,
            // while the full url is used as the history entry.
            webView.loadDataWithBaseURL(url.replace("&type=text", ""), s, "text/html", "utf-8", url);
        }
    }

    /**
     * The extra keys must match the ones read in onCreate.
     */
    public static void start(Activity ctx, int mode, boolean isHosting, String platform) {
        Intent instructionsIntent = new Intent(ctx, ManualAppCompatActivity.class);
        instructionsIntent.putExtra("mode", mode);
        instructionsIntent.putExtra("hosting", isHosting);
        instructionsIntent.putExtra("platform", platform);
        ctx.startActivity(instructionsIntent);
    }
}
