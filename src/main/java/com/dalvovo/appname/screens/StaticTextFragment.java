/*
 * Shows a title and an HTML body that come either from JSON fetched from the URL in the fragment
 * arguments or from static text in those arguments. onCreateView binds the views and reads the
 * arguments, then calls loadAbout. loadAbout either sends a Volley request whose success handler
 * fills staticTitle and staticContent and calls setInfo, calls setInfo directly, or shows a retry
 * dialog. setInfo puts the version into both texts and renders the body in a WebView. A tapped
 * link is kept in clickedUrl and opened in an external app only after the exit dialog is
 * confirmed.
 */
package com.dalvovo.appname.screens;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.utils.SRUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StaticTextFragment extends BaseFeedFragment
{
  /**
   * Vertical offset of scrollView, saved in onPause and reapplied in onResume; it is 0 until the
   * first pause.
   */
  private int scrollPosition;
  private View rootView;
  private NestedScrollView scrollView;
  /**
   * Both static fields are overwritten in onCreateView with argument values, which are null when a
   * key is absent; setInfo checks them with isNotBlank before use.
   */
  private String staticTitle = "";
  private String staticContent = "";
  private String title = "";
  private View titleAdjustView;
  private TextView titleView;
  private String url;
  private WebView webView;
  /**
   * Written by the WebViewClient callbacks just before the exit dialog opens, and read by
   * openExternal when the user confirms.
   */
  String clickedUrl = "";

  /**
   * Static and taking the fragment explicitly so the nested static listener classes can reach it;
   * "no" only dismisses, "yes" opens clickedUrl.
   */
  static void showExitAppDialog(StaticTextFragment fragment)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(SRUtils.getContext());
    localBuilder.setMessage(R.string.exit_app_dialog_text);
    localBuilder.setNegativeButton(R.string.exit_app_dialog_no, new ExitDialogNoListener(fragment));
    localBuilder.setPositiveButton(R.string.exit_app_dialog_yes, new ExitDialogYesListener(fragment));
    localBuilder.create().show();
  }

  static void openExternal(StaticTextFragment fragment)
  {
    fragment.log.debug("openExternal()");
    // ACTION_VIEW on the stored URL lets the system pick the app that shows the link.
    fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fragment.clickedUrl)));
  }

  /**
   * The bundle supplies EXTRA_URL, EXTRA_STATIC_TITLE, EXTRA_STATIC_CONTENT and EXTRA_TITLE, all
   * read in onCreateView.
   */
  public static StaticTextFragment newInstance(Bundle paramBundle)
  {
    StaticTextFragment fragment = new StaticTextFragment();
    fragment.setArguments(paramBundle);
    return fragment;
  }

  /**
   * Uses titleView, titleAdjustView, webView and rootView, so it must run after onCreateView has
   * bound them.
   */
  private void setInfo()
  {
    log.debug("setInfo()");
    String versionName = SRUtils.getVersionName();
    log.debug("versionName: " + versionName);
    String html;
    
    
    if (SRUtils.isNotBlank(staticTitle))
    {
      // replaceAll treats "%VERSION%" as a regex, which here matches literally; for example "About
      // %VERSION%" with version "2.1" becomes "About 2.1".
      staticTitle = staticTitle.replaceAll("%VERSION%", versionName);
      staticTitle = SRUtils.stripHtml(staticTitle);
      // After SRUtils.stripHtml the title is upper-cased, so "About 2.1" is shown as "ABOUT 2.1".
      staticTitle = staticTitle.toUpperCase();
      titleView.setText(SRUtils.fromHtml(staticTitle));
      titleAdjustView.setVisibility(View.VISIBLE);
    }
    else
    {
      titleView.setVisibility(View.GONE);
    }
    
    if (SRUtils.isNotBlank(staticContent))
    {
      staticContent = staticContent.replaceAll("%VERSION%", versionName);
      // Raw newlines collapse to spaces in HTML, so each becomes <br>; "Line one\nLine two"
      // renders on two lines.
      staticContent = staticContent.replaceAll("\n", "<br>");
      // Wraps the body in a full document that links style.css and colours links with the app
      // accent colour, without underline.
      html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" /><style> a { color: " + SRUtils.getAccentColorHex() + "; text-decoration: none; } </style></head><body>" + staticContent + "</body></html>";
      log.debug("CONTENT: " + html);
      // The asset base URL makes the relative href "style.css" resolve inside the app's assets
      // folder.
      webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
      this.webView.setBackgroundColor(SRUtils.getColor(R.color.general_background));
      webView.setWebViewClient(new WebViewClient()
      {
        public final void onPageFinished(WebView webView, String url)
        {
          // The hidden text layout is revealed only once the body has rendered, so the title and
          // body appear together.
          rootView.findViewById(R.id.staticTextLayout).setVisibility(View.VISIBLE);
        }

        // Both overloads record the URL, open the exit dialog and return true, so the WebView
        // itself never navigates away from the static page.
        @SuppressWarnings("deprecation")
		  @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	        log.debug("[WebViewClient] shouldOverrideUrlLoading() " + url);
	        clickedUrl = url;
	        StaticTextFragment.showExitAppDialog(StaticTextFragment.this);
	        return true;
	      }
        
        // Overload taking a WebResourceRequest; it behaves the same as the string version above.
        @TargetApi(value = 21)
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	log.debug("[WebViewClient] shouldOverrideUrlLoading() " + request.getUrl().toString());
        	clickedUrl = request.getUrl().toString();
        	StaticTextFragment.showExitAppDialog(StaticTextFragment.this);
	        return true;
        }
      });
    }
    
  }

  /**
   * Three paths: a valid URL sends the network request; otherwise non-blank static content is
   * shown at once; otherwise the retry dialog opens. Because Retry calls loadAbout again, with no
   * valid URL and blank content Retry simply reopens the same dialog.
   */
  private void loadAbout()
  {
    log.debug("loadAbout - url: " + url);
    if(URLUtil.isValidUrl(url)) {
    	JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>()
        {
          public final void onResponse(JSONObject jsonObject)
          {
            log.debug("loadAbout onResponse: " + jsonObject.toString());
            // bool is cleared only by a JSONException; a responseStatus other than "200" leaves it
            // true, and setInfo then shows whatever the argument values held.
            boolean bool = true;
            try {
	            if (jsonObject.getString("responseStatus").equals("200"))
	            {
	               // Only the first element of responseData.entries is used; an empty array throws
	               // JSONException and leads to the retry dialog.
	               JSONObject entry = jsonObject.getJSONObject("responseData").getJSONArray("entries").getJSONObject(0);
	               staticTitle = entry.getString("title");
	               staticContent = entry.getString("content");
	            }
            } catch (JSONException ex) {
	            String str2 = "loadBabies - JSONException: " + ex.getMessage();
	            log.error(str2);
	            bool = false;
            }
            if ( ! bool)
            {
              StaticTextFragment.this.showRetryDialog();
              return;
            }
            StaticTextFragment.this.setInfo();
          }
        }
      , new Response.ErrorListener()
      {
        public final void onErrorResponse(VolleyError volleyError)
        {
        	log.error("loadAbout Error: " + volleyError.getMessage());
          showRetryDialog();
        }
      })
      {
      	// Every request carries the app-wide headers from DalvoVo.getHeaders().
      	@Override
          public final Map<String, String> getHeaders()
          throws AuthFailureError
        {
          log.debug("[updateVideoUrl] getHeaders()");
          return DalvoVo.getHeaders();
        }
      }
      ;
      // Volley adds timeout times multiplier on each retry, so a multiplier of 1.0 doubles it: 30
      // s, 60 s, 120 s, 240 s and 480 s across the first try and four retries.
      request.setRetryPolicy(new DefaultRetryPolicy(30000, 4, 1.0F));
      // Queued on the app-wide queue from DalvoVo; Volley delivers both listeners on the main
      // thread, so they can touch views.
      DalvoVo.getInstance().addToRequestQueue(request);
     } else if (SRUtils.isNotBlank(staticContent)) {
    	 setInfo();
     } else {
    	  showRetryDialog();
     }
	 
  }

  /**
   * Retry sits on the negative button and Cancel on the positive one; after Cancel the text layout
   * stays hidden, because only onPageFinished reveals it.
   */
  private void showRetryDialog()
  {
    log.debug("showRetryRequestDialog");
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(SRUtils.getContext());
    localBuilder.setTitle(SRUtils.getContext().getString(R.string.retry_dialog_title));
    localBuilder.setMessage(R.string.retry_dialog_message);
    localBuilder.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        paramDialogInterface.cancel();
        StaticTextFragment.this.loadAbout();
      }
    });
    localBuilder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        paramDialogInterface.cancel();
      }
    });
    localBuilder.create().show();
  }

  /**
   * The toolbar's home arrow acts as Back and is consumed; any other item goes to the superclass.
   */
  public final boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean flag = true;
    switch (menuItem.getItemId())
    {
    default:
      flag = super.onOptionsItemSelected(menuItem);
      break;
    case android.R.id.home:
      getActivity().onBackPressed();
    }
    return flag;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    log.debug("onCreate()");
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    log.debug("onCreateView()");
    // Needed so that onOptionsItemSelected receives the home item from the toolbar.
    setHasOptionsMenu(true);
    this.rootView = paramLayoutInflater.inflate(R.layout.fragment_static_text, paramViewGroup, false);
    this.noInternetLayout = this.rootView.findViewById(R.id.noInternetLayout);
    
    log.debug("initialize()");
    // getArguments() is dereferenced directly, so the fragment has to be created through
    // newInstance with a bundle.
    url = getArguments().getString("EXTRA_URL");
    staticTitle = getArguments().getString("EXTRA_STATIC_TITLE");
    staticContent = getArguments().getString("EXTRA_STATIC_CONTENT");
    title = getArguments().getString("EXTRA_TITLE");
    // Stays hidden until the web view's onPageFinished in setInfo reveals it.
    rootView.findViewById(R.id.staticTextLayout).setVisibility(View.GONE);
    scrollView =  (NestedScrollView)rootView.findViewById(R.id.scrollView);
    titleView =  ((TextView)this.rootView.findViewById(R.id.textViewTitle));
    TextView localTextView1 = (TextView)this.rootView.findViewById(R.id.textViewDesc);
    TextView localTextView2 = (TextView)this.rootView.findViewById(R.id.textViewAuthor);
    TextView localTextView3 = (TextView)this.rootView.findViewById(R.id.textViewRSSAuthor);
    titleAdjustView = this.rootView.findViewById(R.id.title_adjust_view);
    // Description, author and RSS author views from this layout are unused on this screen and stay
    // hidden.
    localTextView1.setVisibility(View.GONE);
    localTextView2.setVisibility(View.GONE);
    localTextView3.setVisibility(View.GONE);
    webView = (WebView)this.rootView.findViewById(R.id.feedWebView);
    titleView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));
    TextView localTextView4 = (TextView)this.rootView.findViewById(R.id.version);
    localTextView4.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));
    // The footer shows the app_version label followed by the version name.
    localTextView4.setText(SRUtils.getString(R.string.app_version) + " " + SRUtils.getVersionName());
    
    log.debug("setToolbar()");
    Toolbar toolbar = (Toolbar)this.rootView.findViewById(R.id.detailToolbar);
    TextView localTextView5 = (TextView)this.rootView.findViewById(R.id.toolbarTitle);
    ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
    // The built-in action bar title is turned off so that only the custom toolbarTitle view shows
    // the title.
    if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
      ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    if (localTextView5 != null)
      localTextView5.setText(this.title);
    toolbar.setNavigationIcon(SRUtils.loadTintedDrawable(R.drawable.ic_action_arrow_back, R.color.icons_default_color));
    // Runs last, after every view is bound, because the static-content path calls setInfo
    // immediately.
    loadAbout();
    return this.rootView;
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    log.debug("onPause() " + this.scrollView.getScrollY());
    // scrollView was bound in onCreateView, which runs before any pause.
    this.scrollPosition = this.scrollView.getScrollY();
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    log.debug("onResume() " + this.scrollView.getScrollY());
    // On the first resume scrollPosition is still 0, so the view starts at the top.
    this.scrollView.scrollTo(0, this.scrollPosition);
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    // Runs the inherited online check each time the fragment becomes visible.
    checkOnlineStatus();
  }

  /**
   * Keeps the fragment reference but only dismisses the dialog.
   */
  static final class ExitDialogNoListener implements DialogInterface.OnClickListener {
    final StaticTextFragment fragment;

    ExitDialogNoListener(StaticTextFragment fragment) {
      super();
      this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
  }

  static final class ExitDialogYesListener implements DialogInterface.OnClickListener
  {
    final StaticTextFragment fragment;

    ExitDialogYesListener(StaticTextFragment fragment)
    {
      this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
      // Dismisses the dialog first, then launches the external viewer for clickedUrl.
      dialog.cancel();
      StaticTextFragment.openExternal(fragment);
    }
  }
}
