/*
 * Only shows the activity_how_to_use_store_card layout; it reads no extras and keeps no state.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evnera.R;

/**
 * How to pay for stars with a store gift card, as static text. Back closes it.
 */
public class HowToUseStoreCardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use_store_card);
    }
}
