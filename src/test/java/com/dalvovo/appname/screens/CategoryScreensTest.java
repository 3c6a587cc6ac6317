/*
 * Opens each non-feed category in the running app and checks the user-facing jobs first, then the
 * rules beneath them: the in-app browser, the About text, the FAQ list and the shop link that
 * leaves the app. A screen is reached either through the real categories menu or by handing
 * MainActivity a hand-built Category, so a test can point a screen at any source. Callbacks that a
 * real WebView would fire are invoked on the clients held by the Robolectric shadow. A second
 * local HttpServer scripts one answer per request, HTTP 500s included, for the retry paths. Dialog
 * button clicks idle the main looper so the work they post runs before the asserts.
 */
package com.dalvovo.appname.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Category;
import com.sr.feedsapp.allclash.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

/** The non-feed categories, each opened from the categories menu of the running app. */
public class CategoryScreensTest extends AppTestBase {

    /**
     * Created only by otherServer; it stays null in tests that never need a scripted server.
     */
    private HttpServer other;

    @After
    public void stopOther() {
        // Each test stops its own second server so the bound port is released before the next
        // test.
        if (other != null) other.stop(0);
    }

    /** Taps the category of the given type in the categories menu and returns the screen shown. */
    private BaseFeedFragment openFromMenu(MainActivity activity, int type) {
        tapMenuRow(activity, type);
        // After the tap the current fragment is the screen the menu opened; for a category that
        // opens outside the app it is whatever was showing before.
        return activity.fragmentStack.getCurrentFragment();
    }

    /** Opens a category of the given type whose source is the given one, as the menu would. */
    private BaseFeedFragment openCategory(MainActivity activity, int type, String source) {
        // Only type, source and slug are filled in; every other field of the category keeps its
        // default.
        Category category = new Category();
        category.type = type;
        category.source = source;
        category.slug = "Arguments title";
        activity.openCategory(category);
        return activity.fragmentStack.getCurrentFragment();
    }

    /** A second server answering each request with the next body, a null one as an HTTP 500. */
    private String otherServer(String... bodies) throws IOException {
        // Bodies are used one per request, in the given order; a request after the last body makes
        // next() throw inside the handler, so pass one body for each expected request.
        Iterator<String> next = Arrays.asList(bodies).iterator();
        // Port 0 lets the system pick a free port. The returned URL uses that port, and the "/"
        // context answers any path, /about included.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            String body = next.next();
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            // A null entry is still sent with a "{}" body, but with status 500, so the client sees
            // a server error rather than an empty reply.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/about";
    }

    private static WebView webView(BaseFeedFragment fragment) {
        return fragment.getView().findViewById(R.id.feedWebView);
    }

    private static String loadedData(BaseFeedFragment fragment) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(fragment)).getLastLoadDataWithBaseURL();
        // Null until the fragment has called loadDataWithBaseURL, which lets tests wait for the
        // first load.
        return load == null ? null : load.data;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The main looper is idled so work posted by the button's handler has run before the next
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link tap as the web view reports it. */
    private static boolean tapLink(BaseFeedFragment fragment, String url) {
        // The proxy answers only getUrl. Every other method returns null, which throws if the
        // client calls a method with a primitive return type.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        // True means the fragment handled the link itself instead of letting the WebView load it.
        return shadowOf(webView(fragment)).getWebViewClient().shouldOverrideUrlLoading(webView(fragment), request);
    }

    // ---- the jobs ----

    @Test
    public void websiteOpensInTheBrowserScreen() {
        MainActivity activity = startApp();
        WebFragment web = (WebFragment) openFromMenu(activity, 8);
        View root = web.getView();
        WebView webView = webView(web);
        ShadowWebView shadow = shadowOf(webView);
        // The thin progress bar lives in the app bar and is found by its tag.
        ProgressBar bar = root.findViewById(R.id.appbarLayout).findViewWithTag("TAG_SLIMPROGRESSBAR");
        View stopReload = root.findViewById(R.id.closeButton);
        String home = server.url() + "/pages/home.html";
        assertEquals(home, shadow.getLastLoadedUrl());
        // Reloads are counted from after the initial load, so the later checks are relative to
        // this baseline.
        int reloads = shadow.getReloadInvocations();

        shadow.getWebViewClient().onPageStarted(webView, home, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While a page is still loading, the stop/reload button stops the load rather than
        // reloading, so the count stays the same.
        stopReload.performClick();
        assertEquals(reloads, shadow.getReloadInvocations());
        setOnline(false);
        // Losing and regaining the connection while the page is unfinished reloads it once.
        setOnline(true);
        assertEquals(reloads + 1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(webView, home);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        // Once the page has finished, the same button reloads it.
        stopReload.performClick();
        assertEquals(reloads + 2, shadow.getReloadInvocations());

        Toolbar toolbar = root.findViewById(R.id.detailToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton in the detail toolbar is clicked; the asserts show that this
            // closes the browser, returns to home and detaches the fragment.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertSame(homeFragment(), activity.fragmentStack.getCurrentFragment());
        assertNull(web.getActivity());
    }

    @Test
    public void aboutShowsItsTextAndOpensLinksOnYes() {
        MainActivity activity = startApp();
        StaticTextFragment about = (StaticTextFragment) openFromMenu(activity, 10);
        String data = loadedData(about);
        // The About text is loaded as HTML data with a <br> between its paragraphs. The screen
        // title is upper-cased while the toolbar keeps the category's own case.
        assertTrue(data, data.contains("<p>Welcome to version 4.1.5.</p><br><p>Read"));
        assertEquals("ABOUT 4.1.5", ((TextView) about.getView().findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("About", ((TextView) about.getView().findViewById(R.id.toolbarTitle)).getText().toString());
        shadowOf(webView(about)).getWebViewClient().onPageFinished(webView(about), "file:///android_asset/");
        // The text layout becomes visible only once the page has finished loading.
        assertEquals(View.VISIBLE, about.getView().findViewById(R.id.staticTextLayout).getVisibility());

        assertTrue(tapLink(about, "https://example.org/terms"));
        // A link tap only raises a confirmation dialog; the ACTION_VIEW intent is started after
        // the positive button.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/terms", intent.getDataString());
    }

    @Test
    public void faqListsTheQuestionsWithOneAnswerOpen() {
        MainActivity activity = startApp();
        FaqFragment faq = (FaqFragment) openFromMenu(activity, 12);
        // The groups arrive asynchronously, so the test waits until all four are there.
        waitFor(() -> faq.faqListView.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals("How do I refresh the feed?", faq.faqListView.getExpandableListAdapter().getGroup(0));
        faq.faqListView.expandGroup(0);
        faq.faqListView.expandGroup(2);
        // Expanding group 2 collapsed group 0, so at most one answer is open at a time.
        assertFalse(faq.faqListView.isGroupExpanded(0));
        assertTrue(faq.faqListView.isGroupExpanded(2));
        assertEquals("Open the Sweepstakes section and fill in the form. One entry per email address.",
                faq.faqListView.getExpandableListAdapter().getChild(2, 0));
    }

    @Test
    public void ownToolbarHidesTheMainOneAndTheBubbleStaysGoneOnceUsed() throws Exception {
        MainActivity activity = startApp();
        View mainToolbar = activity.findViewById(R.id.mainToolbar), bubble = activity.exclusiveBubble;
        openFromMenu(activity, 12);
        // A screen with its own toolbar hides the main one.
        assertEquals(View.GONE, mainToolbar.getVisibility());
        // With the banner gone, the bubble keeps to the bottom right.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_adview_banner).getVisibility());
        View window = (View) bubble.getParent();
        int margin = ((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).bottomMargin;
        // The bubble's bottom edge sits one bottom margin above the bottom of its parent.
        assertEquals(window.getHeight() - margin, bubble.getBottom());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, mainToolbar.getVisibility());
        bubble.performClick();
        // Using the bubble switches to stack 300; the wait lets that load finish before teardown.
        waitFor(() -> activity.fragmentStack.stackId == 300 && !DalvoVo.getSession().isLoading());

        controller.pause().stop().destroy();
        server.stop();
        startServer();
        // After a full restart against a new server the bubble stays hidden, so its use is
        // remembered across starts.
        assertEquals(View.GONE, startApp().exclusiveBubble.getVisibility());
    }

    @Test
    public void shopOpensOutsideTheApp() {
        MainActivity activity = startApp();
        openFromMenu(activity, 9);
        // The shop category starts an ACTION_VIEW intent for its page instead of showing a screen
        // in the app.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url() + "/pages/shop.html", intent.getDataString());
    }

    // ---- the rules they rest on ----

    @Test
    public void aboutFromAUrlLoadsTheServersText() {
        MainActivity activity = startApp();
        // With a URL as the source, the screen fetches its text from that URL.
        StaticTextFragment about = (StaticTextFragment) openCategory(activity, 10, server.url() + "/v2.1/about");
        waitFor(() -> loadedData(about) != null);
        assertTrue(loadedData(about).contains("FeedHub Demo collects news"));
        // The title then differs from the one on the menu-opened screen, still upper-cased.
        assertEquals("ABOUT FEEDHUB DEMO", ((TextView) about.getView().findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void aboutWithNothingToShowAsksToRetry() {
        MainActivity activity = startApp();
        StaticTextFragment about = (StaticTextFragment) openCategory(activity, 10, "");
        // With no source to load, nothing is loaded and the retry dialog shows straight away.
        assertNull(loadedData(about));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void failedAboutLoadRetriesOnRetry() throws IOException {
        MainActivity activity = startApp();
        // The first answer is a 500 and the second a valid entry, so only the retry can succeed.
        String url = otherServer(null, "{\"responseStatus\":\"200\",\"responseData\":{\"entries\":[{\"title\":\"t\",\"content\":\"Second try\"}]}}");
        StaticTextFragment about = (StaticTextFragment) openCategory(activity, 10, url);
        waitFor(() -> latestDialog() != null);
        assertNull(loadedData(about));
        // On the retry dialog the negative button is the one that repeats the request.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> loadedData(about) != null);
        assertTrue(loadedData(about).contains("Second try"));
    }

    @Test
    public void otherResponseStatusKeepsWhatTheScreenHas() throws IOException {
        MainActivity activity = startApp();
        // Two 404 answers: the first is used by About, the second by the FAQ.
        String url = otherServer("{\"responseStatus\":\"404\"}", "{\"responseStatus\":\"404\"}");
        StaticTextFragment about = (StaticTextFragment) openCategory(activity, 10, url);
        waitFor(() -> loadedData(about) != null);
        // About keeps its existing content, which contains its own source URL.
        assertTrue(loadedData(about).contains(url));
        FaqFragment faq = (FaqFragment) openCategory(activity, 12, url);
        ProgressBar spinner = faq.getView().findViewById(R.id.loadingProgress);
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        // The FAQ only hides its spinner; it shows no groups and no retry dialog.
        assertEquals(0, faq.faqListView.getExpandableListAdapter().getGroupCount());
        assertNull(latestDialog());
    }

    @Test
    public void exitDialogNoKeepsTheLinkClosed() {
        MainActivity activity = startApp();
        StaticTextFragment about = (StaticTextFragment) openFromMenu(activity, 10);
        tapLink(about, "https://example.org/terms");
        AlertDialog dialog = latestDialog();
        // The negative button on the link dialog just closes it and starts nothing.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void faqReexpandingTheOpenGroupKeepsItOpen() {
        MainActivity activity = startApp();
        FaqFragment faq = (FaqFragment) openFromMenu(activity, 12);
        waitFor(() -> faq.faqListView.getExpandableListAdapter().getGroupCount() == 4);
        faq.faqListView.expandGroup(1);
        faq.faqListView.collapseGroup(1);
        faq.faqListView.expandGroup(1);
        // Collapsing and then reopening the same group leaves it open; opening a group only closes
        // the other groups.
        assertTrue(faq.faqListView.isGroupExpanded(1));
    }

    @Test
    public void failedFaqLoadAsksToRetry() {
        MainActivity activity = startApp();
        // Stopping the main server makes the FAQ request fail.
        server.stop();
        openFromMenu(activity, 12);
        waitFor(() -> latestDialog() != null);
        assertEquals(activity.getString(R.string.retry_dialog_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void browserButtonsFollowTheHistory() {
        MainActivity activity = startApp();
        WebFragment web = (WebFragment) openFromMenu(activity, 8);
        WebView webView = webView(web);
        ShadowWebView shadow = shadowOf(webView);
        View back = web.getView().findViewById(R.id.navBackButton), forward = web.getView().findViewById(R.id.navForwardButton);
        String home = server.url() + "/pages/home.html", shop = server.url() + "/pages/shop.html";
        // The shadow's history is built by hand. The buttons update only on onPageFinished, so
        // every history change is followed by that callback.
        shadow.pushEntryToHistory(home);
        shadow.getWebViewClient().onPageFinished(webView, home);
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());
        // With no entry behind, back leaves the page unchanged.
        back.performClick();
        assertEquals(home, webView.getOriginalUrl());

        shadow.pushEntryToHistory(shop);
        shadow.getWebViewClient().onPageFinished(webView, shop);
        // With a page behind the current one, back turns on while forward stays off.
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        assertEquals(home, webView.getOriginalUrl());
        shadow.getWebViewClient().onPageFinished(webView, home);
        assertFalse(back.isEnabled());
        // After going back, forward turns on and leads to the shop page again.
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(shop, webView.getOriginalUrl());
    }

    @Test
    public void browserReloadsOnReconnectOnlyAnUnfinishedPage() {
        MainActivity activity = startApp();
        WebFragment web = (WebFragment) openFromMenu(activity, 8);
        ShadowWebView shadow = shadowOf(webView(web));
        // The connection is lost before the page finishes, so on reconnect the page counts as not
        // loaded.
        setOnline(false);
        shadow.getWebViewClient().onPageFinished(webView(web), server.url());
        int reloads = shadow.getReloadInvocations();
        setOnline(true);
        // Reconnecting reloads that page once.
        assertEquals(reloads + 1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(webView(web), server.url());
        setOnline(false);
        setOnline(true);
        // A page that finished while online is not reloaded on reconnect.
        assertEquals(reloads + 1, shadow.getReloadInvocations());
        // A second page that starts and is cut off is reloaded as well.
        shadow.getWebViewClient().onPageStarted(webView(web), server.url() + "/pages/shop.html", null);
        setOnline(false);
        setOnline(true);
        assertEquals(reloads + 2, shadow.getReloadInvocations());
    }
}
