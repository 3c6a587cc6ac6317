/*
 * Acts as a small in-app browser: it loads EXTRA_URL into a WebView with JavaScript and zoom on,
 * with back, forward and stop/reload buttons and a slim progress bar added to the app bar.
 * FeedWebViewClient's page start and finish callbacks set the shared loading and pageFinished
 * flags, the button states and the stop/reload icon, but only while connected and while page
 * updates are not blocked. ProgressChromeClient passes load percentages to the bar. updateIsOnline
 * reads the same flags to show or hide the bar and to reload an unfinished page after
 * reconnecting.
 */
package com.dalvovo.appname.screens;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.derived.SRProgressBar;
import com.dalvovo.sr.utils.SRUtils;

public final class WebFragment extends BaseFeedFragment
{
  private ImageButton navBackButton;
  private ImageButton navForwardButton;
  /**
   * Set true only by a connected onPageFinished and false by onPageStarted; it starts false, so
   * coming online before any finish triggers a reload.
   */
  private boolean pageFinished = false;
  /**
   * Package-private so ProgressChromeClient can write progress to it.
   */
  SRProgressBar progressBar;
  private View rootView;
  private ImageButton stopReloadButton;
  private String title;
  private WebView webView;
  /**
   * True between a connected page start and finish; navigateCancelRefresh uses it to choose
   * between stop and reload.
   */
  private boolean loading = false;

  public static WebFragment newInstance(Bundle paramBundle)
  {
    WebFragment localWebFragment = new WebFragment();
    localWebFragment.setArguments(paramBundle);
    return localWebFragment;
  }

  public final boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean flag = true;
    switch (menuItem.getItemId())
    {
    default:
      flag = super.onOptionsItemSelected(menuItem);
      break;
    case android.R.id.home:
      getActivity().onBackPressed();
    }
    return flag;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    log.debug("onCreate()");
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    log.debug("onCreateView()");
    setHasOptionsMenu(true);
    this.rootView = paramLayoutInflater.inflate(R.layout.fragment_web, paramViewGroup, false);
    this.noInternetLayout = this.rootView.findViewById(R.id.noInternetLayout);
    this.title = getArguments().getString("EXTRA_TITLE");
    
    Toolbar localToolbar = (Toolbar)this.rootView.findViewById(R.id.detailToolbar);
    TextView localTextView = (TextView)this.rootView.findViewById(R.id.toolbarTitle);
    ((AppCompatActivity)getActivity()).setSupportActionBar(localToolbar);
    if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
      ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    if (localTextView != null)
      localTextView.setText(this.title);
    localToolbar.setNavigationIcon(SRUtils.loadTintedDrawable(R.drawable.ic_action_arrow_back, R.color.icons_default_color));
    
    // Built in code, not in the layout, and attached to the app bar below.
    this.progressBar = new SRProgressBar(SRUtils.getContext(), null, android.R.attr.progressBarStyleHorizontal);
    // The bar spans the full width. Max 100 matches the 0–100 progress
    // reported by the chrome client.
    this.progressBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)SRUtils.getSlimProgressBarHeight()));
    this.progressBar.setProgressDrawable(SRUtils.getDrawable(R.drawable.apptheme_progress_bar_horizontal));
    this.progressBar.setTag("TAG_SLIMPROGRESSBAR");
    this.progressBar.setMax(100);
    AppBarLayout localAppBarLayout = (AppBarLayout)this.rootView.findViewById(R.id.appbarLayout);
    // The bar is added only if this AppBarLayout has no view tagged TAG_SLIMPROGRESSBAR, so at
    // most one is attached; without an app bar it is still updated but never shown.
    if ((localAppBarLayout != null) && (localAppBarLayout.findViewWithTag("TAG_SLIMPROGRESSBAR") == null))
      localAppBarLayout.addView(this.progressBar);
    
    this.navBackButton = ((ImageButton)this.rootView.findViewById(R.id.navBackButton));
    this.navBackButton.setOnClickListener(new BackClickListener(this));
    this.navForwardButton = ((ImageButton)this.rootView.findViewById(R.id.navForwardButton));
    this.navForwardButton.setOnClickListener(new ForwardClickListener(this));
    this.stopReloadButton = ((ImageButton)this.rootView.findViewById(R.id.closeButton));
    this.stopReloadButton.setOnClickListener(new CancelRefreshClickListener(this));
    this.webView = ((WebView)this.rootView.findViewById(R.id.feedWebView));
    if (this.webView != null)
    {
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setBuiltInZoomControls(true);
      // LOAD_DEFAULT lets HTTP cache headers decide when cached copies are used.
      this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      this.webView.setWebChromeClient(new ProgressChromeClient(this));
      this.webView.setWebViewClient(new FeedWebViewClient());
      String str = getArguments().getString("EXTRA_URL");
      this.webView.loadUrl(str);
    }
    // Both start disabled; the page callbacks enable them from the WebView history once a page
    // loads.
    this.navBackButton.setEnabled(false);
    this.navForwardButton.setEnabled(false);
    return this.rootView;
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    this.log.debug("onDestroy()");
    if (this.webView != null)
      this.webView.destroy();
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    checkOnlineStatus();
  }

  @Override
  public final void onStop()
  {
    super.onStop();
    log.debug("onStop()");
    if (webView != null)
    {
      // Stopping also empties back/forward history and the cache, including disk files, so
      // canGoBack is false until the next navigation.
      webView.stopLoading();
      webView.clearHistory();
      webView.clearCache(true);
    }
  }

  @Override
  public final void updateIsOnline(boolean paramBoolean)
  {
    log.debug("updateIsOnline()");
    super.updateIsOnline(paramBoolean);
    SRProgressBar localSlimProgressBar = this.progressBar;
    int i;
    // The bar shows only while online and the page is unfinished.
    if ((paramBoolean) && (!this.pageFinished))
      i = View.VISIBLE;
    else
      i = View.GONE;
    localSlimProgressBar.setVisibility(i);
    // Going offline clears loading, so on reconnect with pageFinished false the test below passes
    // and the page reloads.
    if (!paramBoolean)
      loading = false;
    else if ((this.webView != null) && (!this.loading) && (!this.pageFinished))
      this.webView.reload();
  }

  public final void navigateBack()
  {
    log.debug("navigateBack()");
    // Does nothing when the history has no earlier page.
    if (this.webView.canGoBack())
      this.webView.goBack();
  }

  public final void navigateForward()
  {
    log.debug("navigateForward()");
    // Does nothing when there is no later page in the history.
    if (this.webView.canGoForward())
      this.webView.goForward();
  }

  /**
   * One button toggles: it stops a load in progress and otherwise reloads; its icon is swapped in
   * onPageStarted and onPageFinished.
   */
  public final void navigateCancelRefresh()
  {
    log.debug("navigateCancelRefresh() " + this.loading);
    if (this.loading)
      this.webView.stopLoading();
    else
      this.webView.reload();
  }

  private final class FeedWebViewClient extends WebViewClient
  {
    private FeedWebViewClient()
    {
    }

    /**
     * This callback and the auth, login, SSL and scale callbacks below keep the default
     * WebViewClient handling and only log.
     */
    public final void onFormResubmission(WebView paramWebView, Message paramMessage1, Message paramMessage2)
    {
      super.onFormResubmission(paramWebView, paramMessage1, paramMessage2);
      log.debug("[FeedWebViewClient] onFormResubmission() doNotResend: " + paramMessage1.toString());
    }

    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      super.onPageFinished(paramWebView, paramString);
      log.debug("[FeedWebViewClient] onPageFinished() url: " + paramString + " canGoBack: " + paramWebView.canGoBack() + " canGoForward: " + paramWebView.canGoForward());
      // pageFinished is set only here and cleared when a page starts, so a page that finishes
      // while offline stays unfinished and is reloaded on reconnect.
      if ((DalvoVo.isConnected()) && (!WebFragment.this.pageUpdatesBlocked))
      {
        WebFragment.this.loading = false;
        WebFragment.this.stopReloadButton.setImageResource(R.drawable.ic_action_navigation_refresh);
        WebFragment.this.navBackButton.setEnabled(WebFragment.this.webView.canGoBack());
        WebFragment.this.navForwardButton.setEnabled(WebFragment.this.webView.canGoForward());
        // INVISIBLE keeps the bar's height reserved in the app bar, unlike the GONE used in
        // updateIsOnline.
        if ((WebFragment.this.progressBar != null) && (WebFragment.this.progressBar.isLoading()))
          WebFragment.this.progressBar.setVisibility(View.INVISIBLE);
        WebFragment.this.pageFinished = true;
      }
    }

    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      super.onPageStarted(paramWebView, paramString, paramBitmap);
      log.debug("[FeedWebViewClient] onPageStarted() url: " + paramString + " canGoBack: " + paramWebView.canGoBack() + " canGoForward: " + paramWebView.canGoForward());
      // Same guard as onPageFinished: offline or blocked starts leave the flags and buttons
      // unchanged.
      if ((DalvoVo.isConnected()) && (!WebFragment.this.pageUpdatesBlocked))
      {
        WebFragment.this.loading = true;
        WebFragment.this.stopReloadButton.setImageResource(R.drawable.ic_action_navigation_cancel);
        WebFragment.this.navBackButton.setEnabled(WebFragment.this.webView.canGoBack());
        WebFragment.this.navForwardButton.setEnabled(WebFragment.this.webView.canGoForward());
        // Reset to 0 so a new page does not start from the previous page's 100.
        WebFragment.this.progressBar.setProgress(0);
        WebFragment.this.progressBar.setVisibility(View.VISIBLE);
        WebFragment.this.pageFinished = false;
      }
    }

    public final void onReceivedHttpAuthRequest(WebView paramWebView, HttpAuthHandler paramHttpAuthHandler, String paramString1, String paramString2)
    {
      super.onReceivedHttpAuthRequest(paramWebView, paramHttpAuthHandler, paramString1, paramString2);
      log.debug("[FeedWebViewClient] onReceivedHttpAuthRequest() host: " + paramString1 + " realm: " + paramString2);
    }

    public final void onReceivedLoginRequest(WebView paramWebView, String paramString1, String paramString2, String paramString3)
    {
      super.onReceivedLoginRequest(paramWebView, paramString1, paramString2, paramString3);
      log.debug("[FeedWebViewClient] onReceivedLoginRequest() realm: " + paramString1 + " account: " + paramString2 + " args: " + paramString3);
    }

    public final void onReceivedSslError(WebView paramWebView, SslErrorHandler paramSslErrorHandler, SslError paramSslError)
    {
      super.onReceivedSslError(paramWebView, paramSslErrorHandler, paramSslError);
      // Logs the URL that failed the certificate check after the default handling.
      log.error("[FeedWebViewClient] onReceivedSslError() error: " + paramSslError.getUrl());
    }

    public final void onScaleChanged(WebView paramWebView, float paramFloat1, float paramFloat2)
    {
      super.onScaleChanged(paramWebView, paramFloat1, paramFloat2);
      log.debug("[FeedWebViewClient] onScaleChanged() oldScale: " + paramFloat1 + " newScale: " + paramFloat2);
    }
  }

  static final class BackClickListener implements View.OnClickListener
  {
    final WebFragment fragment;

    BackClickListener(WebFragment fragment)
    {
      this.fragment = fragment;
    }

    public final void onClick(View view)
    {
      fragment.navigateBack();
    }
  }

  static final class ForwardClickListener implements View.OnClickListener
  {
    final WebFragment fragment;

    ForwardClickListener(WebFragment fragment)
    {
      this.fragment = fragment;
    }

    public final void onClick(View view)
    {
      fragment.navigateForward();
    }
  }

  static final class CancelRefreshClickListener implements View.OnClickListener
  {
    final WebFragment fragment;

    CancelRefreshClickListener(WebFragment fragment)
    {
      this.fragment = fragment;
    }

    public final void onClick(View view)
    {
      fragment.navigateCancelRefresh();
    }
  }

  /**
   * Unlike the page callbacks, progress updates are not gated by connectivity or
   * pageUpdatesBlocked.
   */
  static final class ProgressChromeClient extends WebChromeClient
  {
    final WebFragment fragment;

    ProgressChromeClient(WebFragment fragment)
    {
      this.fragment = fragment;
    }

    public final void onProgressChanged(WebView view, int newProgress)
    {
      // newProgress runs from 0 to 100 and matches the bar's max of 100, so it is passed through
      // unscaled.
      fragment.progressBar.setProgress(newProgress);
    }
  }
}
