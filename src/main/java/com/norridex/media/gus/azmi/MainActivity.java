/*
 * Lists the titles from activity_000_titles. A tap takes the entry at the same index in
 * activity_000_entries and hands the interstitial helper a Runnable that opens it. Market96844 and
 * Market118469 entries run their own runIntent. Any other entry is started as an activity class in
 * this app.
 */
package com.norridex.media.gus.azmi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: the app's screens by title; a tap opens the one tapped. */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        // Registered on the application context in onCreate, and unregistered on that same context
        // in onDestroy.
        InterstitialHelperBase.registerReceiver(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        InterstitialHelperBase.unregisterReceiver(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must line up index for index, or a tap opens the wrong entry or throws
        // for an index past the end.
        final String entry = getResources().getStringArray(R.array.activity_000_entries)[position];
        AdManager.getInterstitialHelper().show(this, new Runnable() {
            @Override
            public void run() {
                open(entry);
            }
        });
    }

    private void open(String entry) {
        if (entry.equals(Market96844.class.getName())) {
            new Market96844().runIntent(this);
        } else if (entry.equals(Market118469.class.getName())) {
            new Market118469().runIntent(this);
        } else {
            // A class name not declared as an activity makes startActivity throw
            // ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, entry));
        }
    }
}
