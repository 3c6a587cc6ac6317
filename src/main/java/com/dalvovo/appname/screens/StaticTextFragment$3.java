package com.dalvovo.appname.screens;

import android.content.DialogInterface;

/**
 * "Yes" button of the exit dialog: it dismisses, then opens clickedUrl with an external VIEW
 * intent.
 */
final class StaticTextFragment$3 implements DialogInterface.OnClickListener
{
  final StaticTextFragment fragment;

  StaticTextFragment$3(StaticTextFragment localStaticTextFragment)
  {
    fragment = localStaticTextFragment;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.cancel();
    StaticTextFragment.openExternal(fragment);
  }
}
