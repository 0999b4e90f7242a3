/*
 * Lets the user pick a device while placing a home-screen widget, then hands the widget id back to
 * the widget host. It shows MainFragment in the content area and reads the widget id from the
 * launching intent. A canceled result is set first and replaced with RESULT_OK only when the
 * fragment reports a chosen device through onDeviceSelected.
 */
package com.norlavan.roku.remote.control.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.fragment.MainFragment;

public class AppWidgetConfigure extends AppCompatActivity implements MainFragment.OnDeviceSelectedListener {
    /**
     * Stays 0 when the launching intent has no extras, and holds INVALID_APPWIDGET_ID when the
     * extras lack the id key.
     */
    private int mAppWidgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appwidget_configure);
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set up front so that leaving with Back, before any device is picked, reports a
        // cancellation and the host drops the new widget.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDeviceSelected() {
        Intent resultValue = new Intent();
        // The host needs the same id it sent in order to accept the configuration; finish() then
        // returns this result.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
