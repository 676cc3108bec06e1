/*
 * Checks that the manifest's launch intent starts HomeActivity and that its visible texts include
 * the title. It also checks that AndromoActivity.ParentChecker finds no reachable parent for it
 * under "material".
 */
package com.priderex.bupeng.voicechat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void launchIntentStartsTheHomeScreenWithItsTitle()
    {
        Activity home = Host.launch().get();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(Host.texts(home.getWindow().getDecorView()).contains("Voice Chat"));
        // The home screen has no parent, so it offers no Up.
        assertFalse(new AndromoActivity.ParentChecker().isReachable((AndromoActivity) home, "material"));
    }
}
