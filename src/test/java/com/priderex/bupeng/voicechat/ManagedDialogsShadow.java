package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Runs Activity's own managed dialogs, which ShadowActivity replaces: so a screen's showing dialog
 * is saved and, on a recreate, made and prepared again (onCreateDialog, onPrepareDialog) as on a
 * phone. A test takes it with @Config(shadows = ManagedDialogsShadow.class).
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity
{
    @Implementation
    @Override
    protected void showDialog(int id)
    {
        // A direct reflector calls Activity's own method rather than this shadow, which would call
        // itself again.
        reflector(ManagedDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    /** Activity's own dialog methods. */
    @ForType(value = Activity.class, direct = true)
    interface ManagedDialogs
    {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
