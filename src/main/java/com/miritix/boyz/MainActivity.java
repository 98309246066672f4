/*
 * Shows a ListView of screen titles and starts the matching activity when one is tapped. SCREENS
 * and TITLES are parallel arrays: TITLES[i] is the string resource shown for SCREENS[i], and the
 * tapped list position is used directly as the index into both.
 */
package com.miritix.boyz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the playlist screens by their titles and opens the chosen one.
 */
public class MainActivity extends AndromoActivity {
    /**
     * Must stay the same length and order as TITLES; adding a screen means adding an entry to both
     * arrays.
     */
    static final Class<?>[] SCREENS = {Audio549839.class, Audio550101.class, Audio550103.class, Audio550105.class};
    static final int[] TITLES = {R.string.Audio549839_activity_title, R.string.Audio550101_activity_title,
            R.string.Audio550103_activity_title, R.string.Audio550105_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the array index because the adapter was built from titles
                // in SCREENS order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.screen_list, so the layout set here must contain that ListView.
        setContentView(R.layout.main_activity);
    }
}
