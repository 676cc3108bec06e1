/*
 * Builds the home menu from a string array of fully qualified activity class names. Each entry's
 * simple name, with "_activity_title" appended, is looked up as a string resource to give its row
 * label, and tapping a row starts that activity. The class names are kept in a field so a click
 * position can be mapped back to a class.
 */
package com.priderex.bupeng.voicechat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.os.Bundle;

/**
 * The home screen: lists the app's screens (R.array.home_screen_classes) by their titles and
 * opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.HomeActivity_activity_title);
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++) {
            // For example, "a.b.Gallery195843" gives "Gallery195843". An entry with no dot is used
            // whole, because lastIndexOf returns -1 and the substring then starts at 0.
            String name = screenClasses[i].substring(screenClasses[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no string resource has that name, and getString(0) then
            // throws, so every listed class needs a matching title resource.
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The titles were built in the same order as screenClasses, so the row position indexes
        // both arrays.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.HomeActivity_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The home screen has no parent screens, which matches isParentReachable returning false.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
