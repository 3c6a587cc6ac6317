/*
 * Hosts every screen of the app on one FragmentStack that keeps several numbered stacks, and
 * forwards its own lifecycle to DalvoVo. Each new screen goes through openFragment, which tags the
 * fragment and the stack with the same stackId before pushing and showing it. search,
 * openExclusive and the categories menu first try to show a screen that already exists, by tag or
 * by stack, and only open a new one when there is none. Back presses pop within the current stack,
 * fall back to stack 100 when nothing is left to show, and then give the action bar back to the
 * main toolbar.
 */
package com.dalvovo.appname;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.screens.CategoryListFragment;
import com.dalvovo.appname.screens.FaqFragment;
import com.dalvovo.appname.screens.FeedsFragment;
import com.dalvovo.appname.screens.FilterFeedsFragment;
import com.dalvovo.appname.screens.SearchResultsFragment;
import com.dalvovo.appname.screens.StaticTextFragment;
import com.dalvovo.appname.screens.WebFragment;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.FragmentStack;
import com.dalvovo.sr.derived.BaseActivity;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.utils.SRUtils;

/**
 * The app's start: the home feed list on stack 100, the categories menu on 200, the exclusive
 * section on 300, the search on 400 and the category screens on 500.
 */
public class MainActivity extends BaseActivity {

    /**
     * Public so other code can read the active stack; FeedAdapter opens feed details on whatever
     * stackId is current here.
     */
    public FragmentStack fragmentStack;
    public boolean showExclusiveBubble;
    public View exclusiveBubble;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialogs and casts in the screens need the activity as the shared context.
        SRUtils.setContext(this);
        // DalvoVo.initialize is paired with the pause, resume and finish calls in the lifecycle
        // methods below.
        DalvoVo.initialize();

        setContentView(R.layout.activity_main);
        // Must be assigned before the setSupportActionBar call below, because the override
        // dereferences this field.
        toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        exclusiveBubble = findViewById(R.id.exclusiveBubble);
        // The bubble stays visible until the entered_exclusive_section preference is true; a
        // missing preference reads as false, so a fresh install shows it.
        showExclusiveBubble = !SRUtils.getPreferenceBoolean("entered_exclusive_section", false);
        exclusiveBubble.setVisibility(showExclusiveBubble ? View.VISIBLE : View.GONE);
        exclusiveBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExclusive();
            }
        });

        // Must exist before the first openFragment call just below, and before any menu or back
        // handler touches it.
        fragmentStack = new FragmentStack(getSupportFragmentManager());
        // The home list starts the session.
        openFragment(FeedsFragment.newInstance(), 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DalvoVo.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DalvoVo.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DalvoVo.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The action_search item must carry the support SearchView as its action view, or this
        // cast throws.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning true marks the submit as handled; text changes return false and do
                // nothing here, so a search runs only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_categories) {
            // The menu is kept once made and shown again.
            if (fragmentStack.showFragment("menu") == null) {
                openFragment(new CategoryListFragment(), 200);
            }
            return true;
        }
        // Items other than the categories button go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        BaseFeedFragment current = fragmentStack.getCurrentFragment();
        // With no screen, or one that lets back through, the activity's default back handling runs
        // instead of a stack pop.
        if (current == null || !current.consumesBackPress()) {
            super.onBackPressed();
            return;
        }
        BaseFeedFragment shown = fragmentStack.onBackPressed();
        if (shown == null) {
            // The stack is empty: back to the home list.
            fragmentStack.stackId = 100;
            shown = fragmentStack.showFragment(fragmentStack.getCurrentFragmentTag());
        }
        // Screens with their own toolbar took the action bar over.
        setSupportActionBar(toolbar);
        // Returning to a feed list re-selects that list's category in the session, so the session
        // matches the visible screen.
        if (shown instanceof FeedsFragment) {
            DalvoVo.getSession().selectCategory(shown.catIndex);
        }
    }

    /**
     * A screen's own toolbar takes the action bar over; the main toolbar is hidden meanwhile.
     */
    @Override
    public void setSupportActionBar(Toolbar bar) {
        super.setSupportActionBar(bar);
        // The check is by reference: only the main toolbar itself makes it visible, and any other
        // bar hides it.
        toolbar.setVisibility(bar == toolbar ? View.VISIBLE : View.GONE);
    }

    /**
     * Pushes the fragment on the given stack and shows it.
     */
    public void openFragment(BaseFeedFragment fragment, int stackId) {
        // The fragment keeps its own stack number (FeedAdapter checks for 300). The stack's
        // stackId is set before the push and show, so both act on that stack.
        fragment.stackId = stackId;
        fragmentStack.stackId = stackId;
        fragmentStack.pushFragment(fragment);
        fragmentStack.showFragment(fragment.getFragmentTag());
    }

    public void search(String query) {
        // The length is checked after trimming: "  ab " becomes "ab", which has length 2, so only
        // the minimum-length message is shown.
        if (query.trim().length() < 3) {
            SRUtils.showSearchMinimumMessage();
        } else {
            // The screen tagged "search" is reused and re-queried, so repeated searches do not
            // stack up result screens. That tag must belong to a SearchResultsFragment for the
            // cast below.
            BaseFeedFragment shown = fragmentStack.showFragment("search");
            if (shown == null) {
                openFragment(SearchResultsFragment.newInstance(query.trim()), 400);
            } else {
                ((SearchResultsFragment) shown).search(query.trim());
            }
        }
    }

    /**
     * Opens the exclusive section, or shows it again when it is open.
     */
    public void openExclusive() {
        // The stackId is set before either branch, so the shown tag is looked up on the exclusive
        // stack.
        fragmentStack.stackId = 300;
        if (fragmentStack.isStackEmpty(300)) {
            openFragment(FeedsFragment.newInstance(), 300);
        } else {
            fragmentStack.showFragment(fragmentStack.getCurrentFragmentTag());
        }
    }

    /**
     * Opens a category by its type, as listed in AppConstants.sourceLabels.
     */
    public void openCategory(Category category) {
        log.debug("openCategory() " + category.type + " " + category.name);
        // EXTRA_TITLE and EXTRA_URL are filled for every type, but only the screens opened below
        // read them.
        Bundle args = new Bundle();
        args.putString("EXTRA_TITLE", category.name);
        args.putString("EXTRA_URL", category.source);
        // For example, type 9 leaves the app through ACTION_VIEW and pushes nothing, type 11
        // reuses openExclusive, and type 14 pushes nothing at all.
        switch (category.type) {
            case 8:
                openFragment(WebFragment.newInstance(args), 500);
                break;
            case 9:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(category.source)));
                break;
            case 10:
                // Static categories reuse their fields: slug becomes the title and source becomes
                // the text body.
                args.putString("EXTRA_STATIC_TITLE", category.slug);
                args.putString("EXTRA_STATIC_CONTENT", category.source);
                openFragment(StaticTextFragment.newInstance(args), 500);
                break;
            case 11:
                openExclusive();
                break;
            case 12:
                openFragment(FaqFragment.newInstance(args), 500);
                break;
            case 13:
                openFragment(new FilterFeedsFragment(), 500);
                break;
            case 14:
                FeedManager.showSweepstakes();
                break;
            default:
                // Any other type opens a new feed list preselected to the category's position; for
                // example, position 2 opens the list at index 2, on stack 500.
                FeedsFragment fragment = FeedsFragment.newInstance();
                fragment.selectCategoryIndex(category.position);
                openFragment(fragment, 500);
                break;
        }
    }
}
