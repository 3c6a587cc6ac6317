/*
 * Shows the sweepstakes rules in a WebView as HTML built from the session's title, message, legal
 * title and legal message. Newlines become line breaks, and the content is wrapped in a page that
 * loads style.css from the app assets and colors links with the accent color. The static text
 * around the WebView appears once the page has finished loading. Back and the toolbar home button
 * both close the screen.
 */
package com.dalvovo.appname.sweepstakes;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseActivity;
import com.dalvovo.sr.utils.SRUtils;

public class SweepstakesRulesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.debug("onCreate()");

		setContentView(R.layout.activity_sweepstakes_rules);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		String toolbarTitle = SRUtils.getString(R.string.rules_toolbar_title);
		TextView textView = findViewById(R.id.textViewTitle);
		textView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));
		textView.setText(toolbarTitle.toUpperCase());
		
		findViewById(R.id.textViewDesc).setVisibility(View.GONE);
		findViewById(R.id.textViewRSSAuthor).setVisibility(View.GONE);
		findViewById(R.id.textViewAuthor).setVisibility(View.GONE);
		
		WebView webView = findViewById(R.id.feedWebView);

		String html = "";

		// Sweeps Title.
		html += "<h3>" + DalvoVo.getSession().sweepstakes.title + "</h3>";
		// Sweeps Message.
		html += DalvoVo.getSession().sweepstakes.message + "<br><br>";
		// Legal Title.
		html += "<h3>" + DalvoVo.getSession().sweepstakes.legalTitle + "</h3>";
		// Legal Message.
		html += DalvoVo.getSession().sweepstakes.legalMessage + "<br><br>";

		// Runs after the heading tags are added. Newlines in any of the four session strings
		// become line-break tags, while the inserted tags are left unchanged.
		html = html.replaceAll("\n", "<br>");

		html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<html><head>"
				+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"
				+ "<style> a { color: " + SRUtils.getAccentColorHex() + "; "
				+ "text-decoration: none; } </style></head><body>" + html + "</body></html>";

		log.debug("CONTENT: " + html);

		// The asset base URL lets the relative style.css link resolve to the app's asset folder.
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		webView.setBackgroundColor(SRUtils.getColor(R.color.general_background));
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// Revealed only once the page has finished loading, so the surrounding text
				// appears together with the rules.
				findViewById(R.id.staticTextLayout).setVisibility(View.VISIBLE);
			}
		});

		Toolbar toolbar = findViewById(R.id.detailToolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {

			// The platform title is hidden; textViewTitle and toolbarTitle show the title text
			// instead.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		TextView textToolbarTitle = findViewById(R.id.toolbarTitle);
		if (textToolbarTitle != null) {

			textToolbarTitle.setText(SRUtils.getString(R.string.rules_toolbar_title));
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// RESULT_CANCELED is the only result this screen sets.
		setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superVal = true;

		switch (item.getItemId()) {

			// The toolbar's up button closes the screen like back. Other items go to the
			// superclass, and its result is returned.
			case android.R.id.home: {

				this.finish();
				break;
			}
			default: {
				superVal = super.onOptionsItemSelected(item);
			}
		}

		return superVal;
	}
}
