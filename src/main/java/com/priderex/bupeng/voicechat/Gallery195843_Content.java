/*
 * Shows a gallery's photos one per page in a ViewPager, decoding each page from the app's assets
 * when the pager asks for it. It opens at the position passed in the launching intent. The other
 * methods give the shared activity base its layout, toolbar title, analytics labels and navigation
 * rules: the grid screen is the only parent, and whether Up can reach it is checked at runtime.
 */
package com.priderex.bupeng.voicechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo screen of Gallery195843: pages through the gallery's photos, each full width, starting at
 * the "index_position" extra; Up goes back to the grid.
 */
public class Gallery195843_Content extends AndromoActivity
{
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery195843_activity_title);
        // The photo file names, whose order is the page order, so the "index_position" extra
        // indexes into this array.
        String[] files = getResources().getStringArray(R.array.Gallery195843_photo_files);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return files.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                View page = getLayoutInflater().inflate(R.layout.photo_content_page, container, false);
                // File names are relative to the gallery's asset folder, so an entry "x.jpg"
                // becomes "Gallery195843/gallery_920167_797311_195843/x.jpg".
                String assetPath = "Gallery195843/gallery_920167_797311_195843/" + files[position];
                // The image is decoded on the main thread each time the pager builds a page, and
                // the stream is closed afterwards. If the asset cannot be opened, the page is
                // still added, just without an image.
                try (InputStream in = getAssets().open(assetPath)) {
                    ((ImageView) page.findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, assetPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The page must be attached before it is returned, because the returned view is
                // the key that isViewFromObject compares.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView((View) object);
            }
        });
        // After a rotation the pager's own saved state brings back the page that was shown.
        pager.setCurrentItem(getIntent().getIntExtra("index_position", 0));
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
