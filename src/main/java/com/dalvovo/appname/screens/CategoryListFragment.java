/*
 * Lists the categories in a ListView and passes a tapped category to MainActivity.openCategory
 * after a short delay. refresh rebuilds the list both when the view is created and whenever the
 * hidden fragment is shown again, because MainActivity reshows this screen by its "menu" tag
 * instead of recreating it. Visible categories come first, followed by the publisher's sweepstakes
 * categories when the publisher is ready. Only when that yields nothing and an offline menu is
 * stored does the list switch to the offline categories.
 */
package com.dalvovo.appname.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Category;

import java.util.ArrayList;

/**
 * The categories menu. Before the categories are loaded it lists the stored offline menu, where
 * only the enabled categories open.
 */
public final class CategoryListFragment extends BaseFeedFragment {

    /**
     * Package-visible so CategoryClickListener can look up the tapped category.
     */
    CategoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_category_list, container, false);
        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);
        adapter = new CategoryAdapter();
        ListView listView = rootView.findViewById(R.id.categoryList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CategoryClickListener(this));
        // Runs after setAdapter, so the first notifyDataSetChanged reaches the list.
        adapter.refresh();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The fragment becomes visible again when MainActivity reshows it, and the categories may
        // have loaded meanwhile.
        if (!hidden) {
            adapter.refresh();
        }
    }

    @Override
    public String getFragmentTag() {
        return "menu";
    }

    final class CategoryAdapter extends BaseAdapter {
        private ArrayList<Category> categories = new ArrayList<>();
        private boolean offline;

        void refresh() {
            // This is a new list, so adding sweepstakes below leaves the manager's list unchanged.
            categories = new ArrayList<>(getManager().getVisibleCategories());
            // The sweepstakes categories are listed too; a tap opens the sweepstakes.
            if (getManager().isPublisherReady()) {
                for (Category category : getManager().publisher.categories) {
                    if (category.isSweepstakes()) categories.add(category);
                }
            }
            // The offline flag is true only when the online list is empty and a stored menu
            // exists; while it is false, every row is enabled.
            offline = categories.isEmpty() && FeedManager.hasOfflineMenu();
            if (offline) {
                categories = FeedManager.getOfflineMenuCategories();
            }
            notifyDataSetChanged();
        }

        Category getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public int getCount() {
            // An offline list that comes back null counts as empty rather than failing.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return getCategory(position).categoryId;
        }

        @Override
        public boolean isEnabled(int position) {
            // Online, every row is enabled; offline, a category with enabled false returns false,
            // so ListView ignores its taps.
            return !offline || getCategory(position).enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Views are recycled, so the alpha below is set on every bind; otherwise a reused
                // row could keep an old dimming.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
            }
            Category category = getCategory(position);
            TextView name = convertView.findViewById(R.id.categoryName);
            name.setText(category.name);
            // Categories that cannot open are dimmed.
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.4f);
            return convertView;
        }
    }

    static final class CategoryClickListener implements AdapterView.OnItemClickListener {

        final CategoryListFragment fragment;

        CategoryClickListener(CategoryListFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The category is looked up at tap time and opened 50 ms later. The host activity must be a
         * MainActivity.
         */
        public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
            fragment.log.debug("onItemClick() position: " + i + " id: " + l);
            // Captured now, so the delayed open uses the tapped item even if the adapter changes
            // before it runs.
            final Category category = fragment.adapter.getCategory(i);
            (new Handler()).postDelayed(new Runnable() {

                public final void run() {
                    ((MainActivity)fragment.getActivity()).openCategory(category);
                }
            }, 50L);
        }

    }
}
