/*
 * Keeps one back stack of fragment tags for each stack id and mirrors it in the fragments added to
 * frameContainer. pushFragment adds to the stack chosen by stackId. showFragment hides all
 * fragments, shows one and switches stackId to that fragment's stack. onBackPressed pops the top
 * tag, removes its fragment and shows the new top. Each transaction runs at once, so tag lookups
 * right after it find the result.
 */
package com.dalvovo.sr;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.screens.FeedDetailFragment;
import com.dalvovo.appname.screens.FeedsFragment;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

import java.util.Stack;

public final class FragmentStack implements AppConstants {

	private static final Logger log = new Logger("SRFragmentManager");

	/**
	 * Selects the active stack; defaults to 0 and follows each fragment that showFragment shows.
	 */
	public int stackId;

	private FragmentManager fragmentManager;

	/**
	 * Maps a stack id to its tags; the top of each stack is that stack's current fragment.
	 */
	private SparseArray<Stack<String>> stacks = new SparseArray<Stack<String>>();
	
	public FragmentStack(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	public final void pushFragment(BaseFeedFragment baseFragment)
	{
		log.logInfo("pushFragment() stackId: " + stackId + " TAG: " + baseFragment.getFragmentTag());
		// The stack is created on first push. Fragments are added rather than replaced, so earlier
		// ones stay attached until hidden by showFragment().
		if(stacks.get(stackId) == null)
		{
			stacks.put(stackId, new Stack<>());
		}
		
		stacks.get(stackId).push(baseFragment.getFragmentTag());

		fragmentManager.beginTransaction().add(R.id.frameContainer, baseFragment, baseFragment.getFragmentTag()).commit();
		// Runs the add now, so findFragmentByTag finds the fragment straight away.
		fragmentManager.executePendingTransactions();
	}

	public final BaseFeedFragment getCurrentFragment() {
		return getFragmentByTag(getCurrentFragmentTag());
	}

	public final String getCurrentFragmentTag() {
        String currentFragmentTag = null;

		if(stacks.get(stackId) != null && !stacks.get(stackId).isEmpty()) {
			log.logVerbose("getCurrentFragmentTAG() " + stacks.get(stackId).peek());
			currentFragmentTag = stacks.get(stackId).peek();
		} else {
			// With an empty or missing stack, the tag is "menu" when exactly one category is
			// visible, and null otherwise.
			if (DalvoVo.getSession().getVisibleCategories().size() == 1) {
                currentFragmentTag = "menu";
            }
        }

        return currentFragmentTag;
	}
	
	private BaseFeedFragment getFragmentByTag(String fragmentTag) {
		BaseFeedFragment fragmentFound = null;
		
		log .logInfo("getFragmentByTAG() " + fragmentTag);
		if(SRUtils.isNotBlank(fragmentTag)) {

			Fragment f = fragmentManager.findFragmentByTag(fragmentTag);
			// Assumes every tagged fragment is a BaseFeedFragment; any other type throws
			// ClassCastException here.
			fragmentFound = f == null? null : (BaseFeedFragment) f;

			log.logVerbose("getFragmentByTAG() " + (fragmentFound == null? null : fragmentFound.getFragmentTag()));
		}
		
		return fragmentFound;
	}

	private void hideAllFragments()
	{
		log.logInfo("hideAllFragments()");
		if(fragmentManager.getFragments() != null) {
			for(Fragment fragment : fragmentManager.getFragments()) {
				if(fragment != null) {
					// One transaction per fragment; all of them run together below.
					fragmentManager.beginTransaction().hide(fragment).commit();
				}
			}
			fragmentManager.executePendingTransactions();
		}
	}

	public final BaseFeedFragment showFragment(String fragmentTag) {
		log.logInfo("showFragment() " + fragmentTag);

		BaseFeedFragment fragmentToShow = getFragmentByTag(fragmentTag);

		if(fragmentToShow != null) {
			// Only for a known tag; an unknown or null tag changes nothing and returns null.
			hideAllFragments();

			if (ADS_ENABLED) {
				// Assumes the stored context is MainActivity.
				MainActivity activity = (MainActivity) SRUtils.getContext();

				// The banner shows only for the feed list and the feed detail screens.
				boolean showBanner = fragmentToShow instanceof FeedDetailFragment || fragmentToShow instanceof FeedsFragment;
				if (showBanner) {
					activity.findViewById(R.id.layout_adview_banner).setVisibility(View.VISIBLE);
				}
				else {
					activity.findViewById(R.id.layout_adview_banner).setVisibility(View.GONE);
				}
			}

			log.logInfo("showFragment() fragmentToShow.TAG " + fragmentToShow.getFragmentTag());
			fragmentManager.beginTransaction().show(fragmentToShow).commit();
			fragmentManager.executePendingTransactions();
			
			// Later pushes and lookups use the shown fragment's stack.
			stackId = fragmentToShow.getStackId();
		}
		
		return fragmentToShow;
	}

	public final boolean isStackEmpty(int stackId){
		return stacks.size() == 0 || stacks.get(stackId) == null || stacks.get(stackId).isEmpty();
	}

	public final boolean hasPreviousFragment(){
		// More than one tag means there is an earlier fragment to return to.
		return stacks.get(stackId) != null && stacks.get(stackId).size()>1;
	}

	public final BaseFeedFragment onBackPressed() {
        log.logVerbose("onBackPressed()");
        BaseFeedFragment fragment = null;
        // Only when there is a current fragment and it consumes the back press is its tag popped
        // from its own stack, the fragment removed and the new top shown. Otherwise this returns
        // null.
        if (getCurrentFragment() != null && getCurrentFragment().consumesBackPress()) {
            BaseFeedFragment currentFragment = getFragmentByTag(getCurrentFragmentTag());
            if (currentFragment != null) {
                // Pops the stack recorded on the fragment itself.
                stacks.get(currentFragment.getStackId()).pop();
                // Allows the removal even after the activity has saved its state.
                fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            // Shows the new top of the active stack. If that stack is now empty, the tag is "menu"
            // or null, and with null nothing is shown and null is returned.
            fragment = showFragment(getCurrentFragmentTag());
        }
		return fragment;
	}

}
