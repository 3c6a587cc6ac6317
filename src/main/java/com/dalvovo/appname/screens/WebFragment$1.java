package com.dalvovo.appname.screens;

import android.view.View;

/**
 * Back button handler; navigates only when the web view has history.
 */
final class WebFragment$1 implements View.OnClickListener
{
  final WebFragment fragment;

  WebFragment$1(WebFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onClick(View paramView)
  {
    fragment.navigateBack();
  }
}
