package com.dalvovo.appname.screens;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Forwards page-load progress (0–100) to the bar, whose max is 100.
 */
final class WebFragment$4 extends WebChromeClient
{
  final WebFragment fragment;

  WebFragment$4(WebFragment webFragment)
  {
    fragment = webFragment;
  }

  public final void onProgressChanged(WebView paramWebView, int paramInt)
  {
    fragment.progressBar.setProgress(paramInt);
  }
}
