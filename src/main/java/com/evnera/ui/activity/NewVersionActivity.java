/*
 * Full-screen update prompt that shows the message passed in the launching intent and opens the
 * intent's url with ACTION_VIEW when the update button is tapped.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnera.R;

/**
 * アップデートダイアログ
 */
public class NewVersionActivity extends Activity{
	private Button updateButton;

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing this activity, so the
		// back button cannot dismiss the prompt.
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_version);

		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		String url = getIntent().getStringExtra("url");
        String message = getIntent().getStringExtra("message");

        // Without a message extra, the layout's own text stays.
        if(message != null) {
            TextView messageText = findViewById(R.id.activity_new_version_text);
            messageText.setText(message);
        }

        this.updateButton = findViewById(R.id.updateBtn);
		this.updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View  v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
			}
		});
    }

}
