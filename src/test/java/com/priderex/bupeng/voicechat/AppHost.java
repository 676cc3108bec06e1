package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (README: the start command): launches the launcher activity, writes
 * target/screen.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
    @Test
    public void start() throws Exception
    {
        Activity activity = Host.launch().get();
        // The host's part for the services that the screen started, if any.
        Host.runServices();
        View view = activity.getWindow().getDecorView();
        // Measured and laid out by hand so the drawing has a size. EXACTLY fixes it at 480x800
        // whatever the content.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // Same size as the layout. PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, resolved from the working directory. The target directory must already
        // exist, or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; the screen shows:");
        for (String text : Host.texts(view)) {
            System.out.println("  " + text);
        }
    }
}
