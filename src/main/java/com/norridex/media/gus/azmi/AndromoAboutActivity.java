package com.norridex.media.gus.azmi;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Initializes the toolbar and the text and visibility of the views that make
	 * up the About screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		// The toolbar is optional: if the layout has none, the theme's own action bar, if any, is
		// used.
		toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Null when there is neither a toolbar nor a theme action bar; the title and up arrow are
		// then skipped.
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.getDisplayOptions();
			ab.setDisplayShowCustomEnabled(false);
			ab.show();
			// Shows the up arrow, whose android.R.id.home press onOptionsItemSelected handles.
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(getString(R.string.about_dialog_title,
					getString(R.string.app_name)));
		}
		TextView tv = findViewById(R.id.app_version);
		if(tv != null) {
			// Html.fromHtml is used so that markup in the version string resource is rendered.
			tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
							AppUtils.getVersionName(this))));
		}
		tv = findViewById(R.id.app_developer);
		if(tv != null) {
			tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
							"<b>Example Developer</b>")));
			tv.setVisibility(View.VISIBLE);
		}
		tv = findViewById(R.id.build_version);
		if(tv != null) {
			tv.setText(getString(R.string.about_dialog_build_version,
					"5.0.3/391"));
		}
		tv = findViewById(R.id.copyright);
		if(tv != null) {
			tv.setText(getString(R.string.about_dialog_copyright, "2017"));
		}
		// Hides the analytics notice, the platform branding (about_andromo, logo, banner) and the
		// custom text, and shows the separator.
		View analytics_notice = findViewById(R.id.analytics_notice);
		if(analytics_notice != null) {
			analytics_notice.setVisibility(View.GONE);
		}
		View view = findViewById(R.id.about_separator);
		if(view != null) {
			view.setVisibility(View.VISIBLE);
		}
		view = findViewById(R.id.about_andromo);
		if(view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_logo);
		if(view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_banner);
		if(view != null) {
			view.setVisibility(View.GONE);
		}
		tv = findViewById(R.id.custom_text);
		if(tv != null) {
			tv.setVisibility(View.GONE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishes the activity on the up press, then still passes every item on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
