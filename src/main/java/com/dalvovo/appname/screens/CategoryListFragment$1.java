package com.dalvovo.appname.screens;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.entities.Category;

final class CategoryListFragment$1 implements AdapterView.OnItemClickListener {

    final CategoryListFragment this$0;

    CategoryListFragment$1(CategoryListFragment fragment) {
        this$0 = fragment;
    }

    /**
     * The category is looked up at tap time and opened 50 ms later. The host activity must be a
     * MainActivity.
     */
    public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
        this$0.log.debug("onItemClick() position: " + i + " id: " + l);
        // Captured now, so the delayed open uses the tapped item even if the adapter changes
        // before it runs.
        final Category category = this$0.adapter.getCategory(i);
        (new Handler()).postDelayed(new Runnable() {

            public final void run() {
                ((MainActivity)this$0.getActivity()).openCategory(category);
            }
        }, 50L);
    }

}
