/*
 * Shows a list of frequently asked questions fetched as JSON from the URL passed in the fragment's
 * arguments; each question expands to reveal its answer. onCreateView inflates the layout, starts
 * the request through the shared Volley queue and binds an inner expandable-list adapter to the
 * fragment's questions list and answers map. The adapter holds those same collections rather than
 * copies. When a response with status "200" arrives, its entries refill those collections and the
 * adapter is notified. A parse error or a failed request instead hides the spinner and opens a
 * dialog whose Retry button calls loadFaqs again. Only one question stays expanded at a time, and
 * the toolbar's back arrow returns to the previous screen.
 */
package com.dalvovo.appname.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.derived.SRProgressBar;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FaqFragment extends BaseFeedFragment {

    private View inflatedView;

    private LayoutInflater inflater;

    ExpandableListView faqListView;

    private FaqAdapter adapter;

    private SRProgressBar loadingProgress;

    /**
     * Question texts in server order; each one is a group of the list and the key into answers.
     */
    private List<String> questions = new ArrayList<>();

    /**
     * Answer text per question; if a question appears twice, the later answer is kept, so both
     * rows show it.
     */
    private HashMap<String, String> answers = new HashMap<>();

    /**
     * Request address, set from the EXTRA_URL argument in onCreateView.
     */
    private String url = "";

    /**
     * args must contain EXTRA_URL, which onCreateView reads from getArguments().
     */
    public static FaqFragment newInstance(Bundle args) {
        FaqFragment fragment = new FaqFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FaqFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        setHasOptionsMenu(true);
        inflatedView = inflater.inflate(R.layout.fragment_faq, container, false);
        noInternetLayout = inflatedView.findViewById(R.id.noInternetLayout);

        // Requires fragment arguments, as newInstance supplies; without them this line throws
        // NullPointerException.
        url = getArguments().getString("EXTRA_URL");

        loadingProgress = (SRProgressBar) inflatedView.findViewById(R.id.loadingProgress);
        // This runs before the adapter exists; that works because Volley delivers the response
        // later on the main thread, after this method has returned and adapter is set.
        loadFaqs();

        faqListView = (ExpandableListView)inflatedView.findViewById(R.id.faqExpandableListView);
        // The adapter keeps references to questions and answers, so refilling them and calling
        // notifyDataSetChanged updates the list.
        adapter = new FaqAdapter(SRUtils.getContext(), questions, answers);
        // Nested scrolling exists from API 21, so older versions skip it.
        if(Build.VERSION.SDK_INT >= 21)
            faqListView.setNestedScrollingEnabled(true);
        faqListView.setAdapter(adapter);
        // Keep only one question expanded at a time
        faqListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1, meaning no group, so the first expansion passes -1 to collapseGroup.
            private int lastExpandedGroup = -1;

            @Override
            public final void onGroupExpand(int groupPosition) {
                // Example: expanding group 2 and then group 5 collapses 2 and remembers 5;
                // expanding 5 again after closing it collapses nothing.
                if (groupPosition != this.lastExpandedGroup) {
                    faqListView.collapseGroup(this.lastExpandedGroup);
                    this.lastExpandedGroup = groupPosition;
                }
            }
        });

        // The host activity must be an AppCompatActivity, as the casts below require; the toolbar
        // becomes its action bar with the title hidden.
        Toolbar toolbar = (Toolbar)inflatedView.findViewById(R.id.detailToolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(SRUtils.loadTintedDrawable(R.drawable.ic_action_arrow_back,
                                  R.color.icons_bar_color));

        return inflatedView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        trackScreen();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's navigation arrow arrives as android.R.id.home and acts like the
                // back button.
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Hides the spinner if a load is still running when the fragment is destroyed.
        if(loadingProgress != null) {
            if(loadingProgress.isLoading())
                loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    void loadFaqs() {
        log.debug("loadFAQs() - url: " + url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(JSONObject response) {
                        log.debug("[loadFAQs] onResponse()");
                        boolean ok = true;
                        try {
                            // responseStatus is compared as a string; any value other than "200"
                            // leaves the lists untouched but still counts as success, so the
                            // spinner is hidden with no new rows.
                            switch (response.getString("responseStatus")) {
                                case "200": {
                                    // A missing responseData or entries throws JSONException,
                                    // which leads to the retry dialog.
                                    JSONArray entries = response.getJSONObject("responseData").getJSONArray("entries");
                                    String question, answer;
                                    // The list is refilled from the answer, so a retry after a
                                    // parse error partway through does not repeat rows.
                                    questions.clear();
                                    // If an entry lacks its question or answer the loop stops, and
                                    // the rows added before it stay and are shown once the dialog
                                    // path notifies the adapter.
                                    for (int i = 0; i < entries.length(); i++) {
                                        question = entries.getJSONObject(i).getString("question");
                                        answer = entries.getJSONObject(i).getString("answer");
                                        questions.add(question);
                                        // Lookups go through questions, so keys from an earlier
                                        // load that are no longer listed are not shown.
                                        answers.put(question, answer);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            String msg = "[loadFAQs] - JSONException: " + e.getMessage() + " response: " + response.toString();
                            log.error(msg);
                            ok = false;
                        }
                        // On success the adapter is notified and the spinner hidden; on failure
                        // both steps are left to showRetryRequestDialog.
                        if(!ok)
                            showRetryRequestDialog();
                        else {
                            adapter.notifyDataSetChanged();
                            if(loadingProgress.isLoading())
                                loadingProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                log.error("[loadFAQs] onErrorResponse() " + error.getMessage());
                // Volley calls this once its retries are used up or on an error it does not retry.
                showRetryRequestDialog();
            }
        }) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                log.debug("[loadFAQs] getHeaders()");
                return DalvoVo.getHeaders();
            }

        };

        // The first timeout is 30 s, with up to four retries, each doubling the timeout under the
        // default multiplier of 1.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, 4, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        DalvoVo.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void showRetryRequestDialog() {
        log.debug("showRetryRequestDialog()");
        // Hiding the spinner and notifying the adapter first means any rows parsed before a
        // failure appear behind the dialog.
        if(loadingProgress.isLoading())
            loadingProgress.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();
        AlertDialog.Builder builder = new AlertDialog.Builder(SRUtils.getContext());
        builder.setTitle(SRUtils.getContext().getString(R.string.retry_dialog_title));
        builder.setMessage(R.string.retry_dialog_message);
        // Retry sits in the negative slot and Cancel in the positive one; Retry closes the dialog
        // and issues loadFaqs again, while Cancel only closes it.
        builder.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                loadFaqs();
            }
        });
        builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Maps each question to one group holding exactly one child, its answer, and reads the
     * fragment's collections as they are when rows are drawn.
     */
    private final class FaqAdapter extends BaseExpandableListAdapter {

        private TextView questionText;

        private TextView answerText;

        private ImageView groupIndicator;

        private Context context;

        private List<String> questions;

        private HashMap<String, String> answers;

        private FaqAdapter(Context context, List<String> questions, HashMap<String, String> answers) {
            this.context = context;
            this.questions = questions;
            this.answers = answers;
        }

        @Override
        public final int getGroupCount() {
            return questions.size();
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return questions.get(groupPosition);
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            // Finds the answer by question text and returns null if the map has no entry for it.
            return answers.get(questions.get(groupPosition));
        }

        @Override
        public final long getGroupId(int groupPosition) {
            // Ids are positions, which change whenever the list is refilled, so hasStableIds
            // reports false.
            return groupPosition;
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String questionTitle = (String) getGroup(groupPosition);
            // The fragment's inflater field is filled on first use from the adapter's context and
            // shared by both view methods; the onCreateView parameter of the same name is a
            // separate variable.
            if (inflater == null)
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.faq_question, parent,
                        false);
            // Recycled rows are restyled on each call, so their background and arrow match the
            // current expanded state.
            if (isExpanded)
                convertView.setBackgroundColor(SRUtils.getColor(R.color.white));
            else
                convertView.setBackgroundColor(SRUtils.getColor(R.color.question_bg_color));
            // questionText and groupIndicator are fields, but they only hold the row being bound
            // at this moment.
            questionText = (TextView) convertView.findViewById(R.id.questionText);
            questionText.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);
            questionText.setText(questionTitle);

            groupIndicator = (ImageView) convertView.findViewById(R.id.imageViewGroupIndicator);
            int image = isExpanded ? R.drawable.ic_action_keyboard_arrow_up : R.drawable.ic_action_keyboard_arrow_down;
            SRUtils.setTintedImage(groupIndicator, image, R.color.icons_default_color);
            return convertView;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            // Can be null when no answer is stored, and the TextView then shows empty text.
            String answer = (String) getChild(groupPosition, childPosition);
            if (inflater == null)
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.faq_answer, parent,
                        false);
            answerText = (TextView) convertView.findViewById(R.id.answerText);
            answerText.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"), Typeface.NORMAL);
            answerText.setText(answer);
            return convertView;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets answer rows be selected and clicked.
            return true;
        }

    }

}
