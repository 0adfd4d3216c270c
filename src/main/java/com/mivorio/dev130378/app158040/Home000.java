/*
 * Builds the home list from the names in R.array.home_screens. onCreate turns each name into a
 * title through getEntryTitle and shows the titles in the same order, so a list position indexes
 * the same name in entries. A tap passes that name to open, which runs the Email3002 intent in
 * place, or otherwise starts the activity of that class name in this package.
 */
package com.mivorio.dev130378.app158040;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"), parent of every screen: lists the screens of
 * R.array.home_screens by their titles and opens the one tapped.
 */
public class Home000 extends MivorioActivity {

    /** The entry that is an action, not a screen. */
    static final String EMAIL_ENTRY = "Email3002";

    /**
     * Kept as a field so the click listener can map a tapped position back to its name.
     */
    private String[] entries;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        entries = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            titles[i] = getEntryTitle(entries[i]);
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(entries[position]);
            }
        });
    }

    /** The entry's <name>_activity_title string, or its name when it has none. */
    String getEntryTitle(String entry) {
        // getIdentifier returns 0 when no such string exists, so an entry Radio5356 without
        // Radio5356_activity_title is shown as Radio5356.
        int id = getResources().getIdentifier(entry + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : entry;
    }

    void open(String entry) {
        if (EMAIL_ENTRY.equals(entry)) {
            new Email3002().runIntent(this);
            return;
        }
        Intent intent = new Intent();
        // The entry must name an activity class of this package. startActivity throws
        // ActivityNotFoundException when none is declared.
        intent.setClassName(this, getPackageName() + "." + entry);
        startActivity(intent);
    }
}
