package com.dalvovo.appname.screens;

import android.view.View;

/**
 * Stop/reload button handler; the action depends on the loading flag.
 */
final class WebFragment$3 implements View.OnClickListener
{
  final WebFragment fragment;

  WebFragment$3(WebFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onClick(View paramView)
  {
    fragment.navigateCancelRefresh();
  }
}
