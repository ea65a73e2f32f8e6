/*
 * Displays a static service guide. Seven title views take their text from string resources parsed
 * with Html.fromHtml, so markup in those strings shows as styled text, and the back button
 * finishes the activity.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;

public class ServiceGuideActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain all seven title views, because each lookup is cast and used
		// without a null check.
		setContentView(R.layout.activity_service_guide);
		
		((TextView)findViewById(R.id.activity_service_guide_first_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_first_title)));
		((TextView)findViewById(R.id.activity_service_guide_second_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_second_title)));
		((TextView)findViewById(R.id.activity_service_guide_third_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_third_title)));
		((TextView)findViewById(R.id.activity_service_guide_fourth_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_fourth_title)));
		((TextView)findViewById(R.id.activity_service_guide_fifth_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_fifth_title)));
		((TextView)findViewById(R.id.activity_service_guide_sixth_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_sixth_title)));
		((TextView)findViewById(R.id.activity_service_guide_seventh_title)).setText(Html.fromHtml(getString(R.string.activity_service_guide_seventh_title)));
	}
	
	/**
	 * Closes the guide without setting a result for the calling screen.
	 */
	public void onClickBackBtn( View view ){
		finish();
	}
}
