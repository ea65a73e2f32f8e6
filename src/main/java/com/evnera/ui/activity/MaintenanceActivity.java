/*
 * Shows a full-window maintenance screen whose single button closes it.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.evnera.R;

public class MaintenanceActivity extends Activity {
	
	private Button reloadButton;

	public static Intent createIntent(Context context) {
		return new Intent(context, MaintenanceActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);

		// When the isFinish extra is true, only the button label changes to Close. The button
		// always just finishes this activity.
		boolean isFinish = getIntent().getBooleanExtra("isFinish", false);

		// Stretches the window to the full screen, for example when the activity uses a
		// dialog-style theme.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		reloadButton = findViewById(R.id.reloadBtn);

		if (isFinish) {
			reloadButton.setText(R.string.common_close);
		}

		reloadButton.setAllCaps(false);

		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

}
