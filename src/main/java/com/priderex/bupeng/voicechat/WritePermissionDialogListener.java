/*
 * Handles the rationale dialog's buttons: OK requests storage-write permission under the
 * activity's stored code, so Gallery195843.onRequestPermissionsResult receives it; any other
 * button does nothing.
 */
package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class WritePermissionDialogListener implements DialogInterface.OnClickListener {
    final Gallery195843 activity;

    WritePermissionDialogListener(Gallery195843 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.permissionRequestCode);
                break;
            }
        }
    }
}
