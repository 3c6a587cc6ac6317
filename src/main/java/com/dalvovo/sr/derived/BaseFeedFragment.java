package com.dalvovo.sr.derived;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalvovo.appname.screens.FeedsFragment;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.ConnectivityListener;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

/**
 * Base of the screens kept by FragmentStack: the stack and category they belong to, and the
 * no-internet view that follows DalvoVo's connectivity while the view exists.
 */
public abstract class BaseFeedFragment extends Fragment implements AppConstants, ConnectivityListener {

    public final Logger log = new Logger(getClass().getSimpleName());

    public int stackId;
    public int catIndex = -1;
    public int catId = -1;
    public boolean paused;
    public boolean pageUpdatesBlocked;
    public View noInternetLayout;

    private final String fragmentTag = getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));

    public FeedManager getManager() {
        return DalvoVo.getSession();
    }

    /**
     * Unique per instance, so two screens of one class can share a stack.
     */
    public String getFragmentTag() {
        return fragmentTag;
    }

    public int getStackId() {
        return stackId;
    }

    /**
     * Back pops every screen except the home feed list at the bottom of stack 100.
     */
    public boolean consumesBackPress() {
        return stackId != 100 || !(this instanceof FeedsFragment);
    }

    public void selectCategoryIndex(int index) {
        catIndex = index;
    }

    public void setCategoryId(int categoryId) {
        catId = categoryId;
    }

    /**
     * Shows the session's current category as the screen's title.
     */
    public void updateCategoryView() {
        Category category = getManager().getCurrentCategory();
        if (category != null && getActivity() != null) {
            getActivity().setTitle(category.name);
        }
    }

    public String getConnectionStatus() {
        return DalvoVo.isConnected() ? "online" : "offline";
    }

    public void checkOnlineStatus() {
        updateIsOnline(DalvoVo.isConnected());
    }

    public void trackScreen() {
        Bundle params = new Bundle();
        params.putString("Screen", getClass().getSimpleName());
        SRUtils.logEvent("Open Screen", params);
    }

    /**
     * Shows noInternetLayout while offline.
     */
    public void updateIsOnline(boolean isOnline) {
        if (noInternetLayout != null) {
            noInternetLayout.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        updateIsOnline(connected);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DalvoVo.addListener(this);
    }

    @Override
    public void onDestroyView() {
        DalvoVo.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }
}
