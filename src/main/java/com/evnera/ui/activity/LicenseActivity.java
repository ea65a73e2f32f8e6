/*
 * Only sets the activity_license layout; it has no extras, state or actions.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evnera.R;

/**
 * Licences of the open source software the app uses, as static text. Back closes it.
 */
public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }
}
