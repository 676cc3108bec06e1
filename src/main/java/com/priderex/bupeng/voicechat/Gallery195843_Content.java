package com.priderex.bupeng.voicechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo screen of Gallery195843: the photo at the "index_position" extra, full width; Up goes
 * back to the grid.
 */
public class Gallery195843_Content extends AndromoActivity
{
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery195843_activity_title);
        String[] files = getResources().getStringArray(R.array.Gallery195843_photo_files);
        String assetPath = "Gallery195843/gallery_920167_797311_195843/" + files[getIntent().getIntExtra("index_position", 0)];
        try (InputStream in = getAssets().open(assetPath)) {
            ((ImageView) findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, assetPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery195843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[] { Gallery195843.class.getName() };
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
