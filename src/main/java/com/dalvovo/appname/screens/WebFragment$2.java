package com.dalvovo.appname.screens;

import android.view.View;

/**
 * Forward button handler; navigates only when forward history exists.
 */
final class WebFragment$2 implements View.OnClickListener
{
  final WebFragment fragment;

  WebFragment$2(WebFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onClick(View paramView)
  {
    fragment.navigateForward();
  }
}
