package com.priderex.bupeng.voicechat;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device's network allows, asked without a Context.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    /** True when some network interface other than the loopback is up. */
    public static boolean isAvailable()
    {
        try {
            // Only an interface that is up and not the loopback counts, so a device with nothing
            // but the loopback reports no network.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Also reached when listing the interfaces throws, which counts as no network.
        return false;
    }

    /** True when the shared storage, where the cache keeps its copies, is mounted. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the cache may go on with its queued downloads: a network is up. */
    public static boolean isDownloadAllowed()
    {
        return isAvailable();
    }
}
