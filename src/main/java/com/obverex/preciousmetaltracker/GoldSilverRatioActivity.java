/*
 * Shows a screen of gold/silver ratio charts. onCreate and onConfigurationChanged each pick a
 * layout by screen size, orientation and ad-free state, set up the WebView, show a progress dialog
 * and start UpdateDataTask. That task sets the shared field loaded to 100 on a background thread
 * and posts to handler. On the main thread, handler dismisses the dialog and calls updateViews,
 * which loads HTML built by formatHTMLContent: seven chart images in a centred table, sized to the
 * screen by determineWidthHeight. Analytics calls run in their own AsyncTasks against the tracker
 * field, which StartGATrackerTask sets.
 */
package com.obverex.preciousmetaltracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obverex.preciousmetaltracker.util.ActivityHelper;
import com.obverex.preciousmetaltracker.util.IAPHelper;
import com.obverex.util.HelperUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * Ratio chart screen; GoldSilverRatioActivityICS extends it to add a popup navigation menu.
 */
public class GoldSilverRatioActivity extends DashboardActivity {

    static final boolean DEBUG = false;

    private GoogleAnalyticsTracker tracker;
    private ProgressDialog progressDialog = null;
    /**
     * Progress marker shared between UpdateDataTask and handler; the handler's branches depend on
     * whether it is below 20, at most 20, or 100 and above.
     */
    private Integer loaded = 0;
    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * messages posted from UpdateDataTask's background thread are handled where views may be
     * touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Trace: with loaded 0 the dialog stays open, the page loads and the view is nudged;
            // from 20 to 99 the dialog is dismissed; at exactly 20 it is both dismissed and
            // nudged; at 100, as updateData sets, the dialog is dismissed and the page loaded.
            if (loaded < 100) {
                // set progress
                if (progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.setProgress(100);
                }

                if (loaded>=20) {
                    // to close the progress dialog
                    if (progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Nulled so later isShowing checks in onCreate, onConfigurationChanged and
                        // onDestroy skip it.
                        progressDialog=null;
                    }
                }
                updateViews();
                if (loaded<=20)
                    scrollALittleView();
            } else {
                if (progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog=null;
                }
                updateViews();
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set default title
        setTitleFromActivityLabel(R.id.title_text);

        // tablet size?
        boolean tabletSize = false;
        // Masks out the size bits and compares for equality, so only SCREENLAYOUT_SIZE_LARGE takes
        // the tablet layouts; every other size uses the phone layouts.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tabletSize = true;
        }

        // inflate view
        if (tabletSize) {
            // Portrait gets a banner layout unless IAPHelper reports ad-free, in which case a
            // no-ad layout is used; landscape uses one layout for both cases and sets up no
            // banner.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!IAPHelper.getAdFree(this)) {
                    setContentView(R.layout.activity_goldsilverratio_tablet);
                    // now setup the banner
                    LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layout_ad);
                    // The ad container is made visible before setupAdView fills it with the banner
                    // for the given ad unit id.
                    layoutAd.setVisibility(View.VISIBLE);
                    final String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                    setupAdView(layoutAd, ad_unit_id);
                } else {
                    // draw ad-free layout
                    setContentView(R.layout.activity_goldsilverratio_tablet_noad);
                }
            } else {
                setContentView(R.layout.activity_goldsilverratio_landscape);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!IAPHelper.getAdFree(this)) {
                    setContentView(R.layout.activity_goldsilverratio);
                    // now setup the banner
                    LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layout_ad);
                    layoutAd.setVisibility(View.VISIBLE);
                    final String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                    setupAdView(layoutAd, ad_unit_id);
                } else {
                    // draw ad-free layout
                    setContentView(R.layout.activity_goldsilverratio_noad);
                }
            } else {
                setContentView(R.layout.activity_goldsilverratio_landscape);
            }
        }

        // title
        TextView tvTitle = (TextView) findViewById(R.id.goldsilverratio_title);
        tvTitle.setText("Gold/Silver Ratio");

        // webview
        WebView webview = (WebView) findViewById(R.id.goldsilverratio_webview);
        // ARGB zero makes the WebView background fully transparent, so the layout behind shows
        // until the page paints.
        webview.setBackgroundColor(0x00000000);

        // Overview mode plus wide viewport lays the page out at its viewport width and zooms out
        // to fit it on screen.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // Skipping the cache works with the random query string and no-cache meta tags in
        // formatHTMLContent to fetch fresh chart images.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setInitialScale(100);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setUserAgentString(HelperUtils.randomUserAgent());
        // setDisplayZoomControls exists only from API 11, so older devices skip it; on newer ones
        // pinch zoom works without on-screen buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            webview.getSettings().setDisplayZoomControls(false);
        // Kept hidden until updateViews has loaded content and makes it visible.
        webview.setVisibility(View.INVISIBLE);

        // The client only logs page start and finish; it does not change how the page loads.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ON PAGE FINISHED @@@@:", "called");
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ON PAGE STARTED @@@@:", "called");
            }
        });

        // compatibility check
        ActivityHelper.checkShortcutFeatureCompatibility(this);

        // set up google analytics
        setupGoogleAnalytics();

        // if we already have a progress dialog, dismiss it
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        // run initial data update task
        // show progress
        progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);
        // execute update view task
        // The task only sets loaded and posts to the handler; the page itself is built on the main
        // thread.
        new UpdateDataTask().execute((Void) null);

        // Pattern for links
        TextView title_text = (TextView) findViewById(R.id.footer);

        Pattern kitco = Pattern.compile("Kitco.com");
        Linkify.addLinks(title_text,kitco,"http://www.");

        // show about dialog
        setupAboutDialog();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onConfigurationChanged(Configuration newConfig) {
        // Reset before rebuilding; the new UpdateDataTask sets it back to 100 before posting to
        // handler.
        loaded = 0;

        // Repeats the layout choice and WebView setup of onCreate, because setContentView replaces
        // every view and the new orientation may need a different layout.
        super.onConfigurationChanged(newConfig);

        // set default title
        setTitleFromActivityLabel(R.id.title_text);

        // tablet size?
        boolean tabletSize = false;

        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tabletSize = true;
        }

        // inflate view
        if (tabletSize) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!IAPHelper.getAdFree(this)) {
                    setContentView(R.layout.activity_goldsilverratio_tablet);
                    // now setup the banner
                    LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layout_ad);
                    layoutAd.setVisibility(View.VISIBLE);
                    final String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                    setupAdView(layoutAd, ad_unit_id);
                } else {
                    // draw ad-free layout
                    setContentView(R.layout.activity_goldsilverratio_tablet_noad);
                }
            } else {
                setContentView(R.layout.activity_goldsilverratio_landscape);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!IAPHelper.getAdFree(this)) {
                    setContentView(R.layout.activity_goldsilverratio);
                    // now setup the banner
                    LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layout_ad);
                    layoutAd.setVisibility(View.VISIBLE);
                    final String ad_unit_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                    setupAdView(layoutAd, ad_unit_id);
                } else {
                    // draw ad-free layout
                    setContentView(R.layout.activity_goldsilverratio_noad);
                }
            } else {
                setContentView(R.layout.activity_goldsilverratio_landscape);
            }
        }

        // title
        TextView tvTitle = (TextView) findViewById(R.id.goldsilverratio_title);
        tvTitle.setText("Gold/Silver Ratio");

        // webview
        WebView webview = (WebView) findViewById(R.id.goldsilverratio_webview);
        webview.setBackgroundColor(0x00000000);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setInitialScale(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            webview.getSettings().setDisplayZoomControls(false);
        webview.setVisibility(View.INVISIBLE);

        // compatibility check
        ActivityHelper.checkShortcutFeatureCompatibility(this);

        // set up google analytics
        setupGoogleAnalytics();

        // if we already have a progress dialog, dismiss it
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        // run initial data update task
        // show progress
        progressDialog = ProgressDialog.show(this, "", "Retrieving data. Please wait...", true, true);
        // execute update view task
        new UpdateDataTask().execute((Void) null);

        // Pattern for links
        TextView title_text = (TextView) findViewById(R.id.footer);

        Pattern kitco = Pattern.compile("Kitco.com");
        Linkify.addLinks(title_text,kitco,"http://www.");
    }

    /**
     * Starts the tracker asynchronously, fetches the application's global tracker into newTracker,
     * and wires the home and refresh buttons, each of which also queues a page-view hit.
     */
    private void setupGoogleAnalytics() {
        // initilize google analytics
        new StartGATrackerTask().execute(this);
        // The application object hands out its GLOBAL_TRACKER instance; this is separate from the
        // tracker field set by StartGATrackerTask.
        newTracker = ((PreciousMetalTrackerApp)this.getApplication()).getTracker(PreciousMetalTrackerApp.TrackerName.GLOBAL_TRACKER);

        // home imagebutton handler
        ImageButton homeBtn = (ImageButton) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHome(v);

                // track action
                // The page-view task may run before StartGATrackerTask has set tracker; the null
                // dereference is caught and printed.
                new TrackPageviewTask().execute("/goldSilverRatioPage/backHomeScreen");
            }
        });

        // refresh imagebutton handler
        ImageButton refreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRefresh(v);

                // track action
                new TrackPageviewTask().execute("/goldSilverRatioPage/refresh");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing before the window goes away avoids leaking the dialog's window.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Stop errors are printed rather than thrown so teardown finishes; tracker stays null if
        // StartGATrackerTask failed or has not run.
        try {
            // stop the tracker
            if (tracker!=null)
                tracker.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for refresh button.
     *
     * Refresh re-creates this activity.
     *
     * @param v The view refresh button is tied to.
     */
    @Override
    public void onClickRefresh(View v) {
        // CLEAR_TOP without SINGLE_TOP finishes this instance and any activities above it and
        // starts a new one, so onCreate rebuilds the page.
        Intent intent = new Intent(this, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    // update data - mimic the complex task
    private void updateData() {
        // for loading progressbar
        loaded = 100;

        // Posting wakes handler on the main thread; the write to loaded must come first so the
        // handler sees 100.
        handler.sendMessage(Message.obtain());
    }

    /**
     * Scrolls one pixel down and straight back to zero, leaving the view at the top.
     */
    private void scrollALittleView() {
        WebView wv = (WebView) findViewById(R.id.goldsilverratio_webview);
        wv.scrollTo(0,1);
        wv.scrollTo(0,0);
    }

    private void updateViews() {
        // connection status; no connectivity check is done, so always treated as connected
        Integer connectionStatus = 0;
        connectionStatus = 1;
        // no connection
        if (connectionStatus==0) {
            // show toast
            if (loaded==100) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(
                        this,
                        "Unable to connect, please ensure you have internet connection, or try again later.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String content = formatHTMLContent();

            try {
                // load data into webview
                WebView webview = (WebView) findViewById(R.id.goldsilverratio_webview);
                // A null base URL and the HTML string load the generated page; the images inside
                // still fetch over the network from their absolute URLs.
                webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                // Made visible only after the load call succeeds; any exception is printed and the
                // WebView stays hidden.
                webview.setVisibility(View.VISIBLE); // set to visible
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String formatHTMLContent() {
        StringBuffer sb = new StringBuffer();

        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        sb.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1\" />");
        sb.append("<meta http-equiv=\"cache-control\" content=\"max-age=0\" />");
        sb.append("<meta http-equiv=\"cache-control\" content=\"no-cache\" />");
        sb.append("<meta http-equiv=\"expires\" content=\"0\" />");
        sb.append("<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />");
        sb.append("<meta http-equiv=\"pragma\" content=\"no-cache\" />");
        sb.append("<STYLE type=\"text/css\">body {background-color: #ffffff; color: #000000} a {text-decoration:none}</STYLE>");
        sb.append("</head>");
        sb.append("<body link=\"#2ECCFA\">");

        // format the content
        Display display = getWindowManager().getDefaultDisplay();
        // Table width is 90% of the display width, e.g. 720 px gives 648 px.
        int swidth = (int) (display.getWidth()*0.9);
        // set up centered table
        String base_table_format = "<p align=\"center\">"
                + "<table style=\"width:" + swidth + "px; height:1%; text-align: center; margin-left: auto; margin-right: auto;\""
                + " border=\"0\" cellpadding=\"5\" cellspacing=\"5\"><tbody>";
        // Each chart sits alone in a row whose single cell spans three columns, centred and
        // top-aligned.
        String row2x1_format = "<tr><td colspan=\"3\" rowspan=\"1\""
                + " style=\"text-align: center; vertical-align: top; width: 100%;\">";

        // set up data
        String[] chart_urls = new String[7];
        // A fresh random long per call gives each chart URL a new query string, e.g. "?0.12345",
        // so neither WebView nor server returns an old image.
        String random = "?0." + Long.toString(new Random().nextLong());

        // chart gif images
        chart_urls[0] = "http://www.kitco.com/images/live/24h_gold_silver_ratio.gif" + random;
        chart_urls[1] = "http://www.kitco.com/hist_charts/30d_gold_silver_ratio.gif" + random;
        chart_urls[2] = "http://www.kitco.com/hist_charts/60d_gold_silver_ratio.gif" + random;
        chart_urls[3] = "http://www.kitco.com/hist_charts/365d_gold_silver_ratio.gif" + random;
        chart_urls[4] = "http://www.kitco.com/hist_charts/1825d_gold_silver_ratio.gif" + random;
        chart_urls[5] = "http://www.kitco.com/hist_charts/3650d_gold_silver_ratio.gif" + random;

        // long term chart jpeg don't change
        chart_urls[6] = "http://www.goldandsilverapp.com/gspc/historicalgoldsilverratio.jpg"; // large jpg

        Integer[] wh;

        // random query added to ensure images up to date
        // up-to-date chart gif images
        wh = determineWidthHeight(450, 275);
        sb.append(row2x1_format + "<img src=\"" + chart_urls[0] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        sb.append(row2x1_format + "<img src=\"" + chart_urls[1] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        sb.append(row2x1_format + "<img src=\"" + chart_urls[2] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        sb.append(row2x1_format + "<img src=\"" + chart_urls[3] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        sb.append(row2x1_format + "<img src=\"" + chart_urls[4] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        sb.append(row2x1_format + "<img src=\"" + chart_urls[5] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");
        // long term chart
        wh = determineWidthHeight(816, 484);
        sb.append(row2x1_format + "<img src=\"" + chart_urls[6] + "\" width=" + wh[0] + " height=" + wh[1] + " />" + "</td></tr>");

        sb.append("</tbody></table></p>"); // end table

        sb.append("</body></html>");

        // The content has no leading or trailing whitespace, so trim leaves the string as built.
        return sb.toString().trim();
    }

    /**
     * Wraps a value starting with "+" in a lime span and one starting with "-" in a red span; any
     * other value comes back as given.
     */
    private String colorizeChange(String change_value) {
        // null or empty values are returned unchanged
        if (change_value!=null && !"".equals(change_value)) {
            if (change_value.startsWith("+")) {
                change_value = "<span style=\"color:lime\" >" + change_value + "</span>";
            } else if (change_value.startsWith("-")) {
                change_value = "<span style=\"color:red\" >" + change_value + "</span>";
            }
        }
        return change_value;
    }

    /**
     * Matches the two exact status strings only, yellow for open and red for closed; anything
     * else, null included, is returned unchanged.
     */
    private String colorizeMarketStatus(String market_status) {

        if ("MARKET IS OPEN".equals(market_status)) {
            market_status = "<span style=\"color:yellow\" >" + market_status + "</span>";
        } else if ("MARKET IS CLOSED".equals(market_status)) {
            market_status = "<span style=\"color:red\" >" + market_status + "</span>";
        }

        return market_status;
    }

    /**
     * Returns width and height: width is 95% of the screen width, height keeps the h/w ratio.
     * Example: point.x 720 gives width 684 and, for 450x275, height (275/450)*684 = 418.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private Integer[] determineWidthHeight(int w, int h) {
        Integer[] wh = new Integer[2];

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        // try catch this for below HONEYCOMB MR2
        try{
            // getSize exists from API 13; on older platforms the missing method throws
            // NoSuchMethodError and the deprecated getWidth and getHeight are used instead.
            display.getSize(point);
        } catch (NoSuchMethodError e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        // image width will be 95% of total width
        int swidth = (int) (point.x*0.95);
        wh[0] = swidth;
        // keep the aspect ratio
        wh[1] = (int) ((((double)h)/w)*swidth);

        return wh;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs updateData off the main thread; the page itself is built when handler processes the
     * posted message.
     */
    public class UpdateDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            updateData();

            return null;
        }
    }

    /**
     * Sends one fixed ScrollView click event and dispatches it; failures, including a still-null
     * tracker, are printed and swallowed.
     */
    public class TrackEventTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                tracker.trackEvent(
                        "ScrollView",  // Category
                        "OnClick",  	// Action
                        "User scroll the view",   // Label
                        0);           // Value
                tracker.dispatch();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Uses the first argument as the page path, dispatches at once, and always returns an empty
     * string.
     */
    public class TrackPageviewTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... what) {
            try {
                tracker.trackPageView(what[0]);
                tracker.dispatch();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Gets the tracker singleton and starts it with the activity as context; if this throws, the
     * field may stay null and later tracking tasks only print their exceptions.
     */
    public class StartGATrackerTask extends AsyncTask<Activity, Activity, Void> {

        @Override
        protected Void doInBackground(Activity... what) {
            // initialize google analytics
            try {
                tracker = GoogleAnalyticsTracker.getInstance();
                tracker.start("UA-XXXXXXXX-X", what[0]); // Google Analytics ID

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
