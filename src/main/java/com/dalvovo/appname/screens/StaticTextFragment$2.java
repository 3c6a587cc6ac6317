package com.dalvovo.appname.screens;

import android.content.DialogInterface;

/**
 * "No" button of the exit dialog: it only dismisses, so the link stays unopened.
 */
final class StaticTextFragment$2 implements DialogInterface.OnClickListener {
	final StaticTextFragment fragment;

	StaticTextFragment$2(StaticTextFragment localStaticTextFragment) {
		super();
		this.fragment = localStaticTextFragment;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.cancel();
	}
}
