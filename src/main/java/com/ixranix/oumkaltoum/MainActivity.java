package com.ixranix.oumkaltoum;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The screens are named in resources, in the same order as their titles.
        final String className = getResources().getStringArray(R.array.launcher_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
