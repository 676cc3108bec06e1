package com.priderex.bupeng.voicechat;

/**
 * What a SHOUTcast v1 server tells of its stream on its status page /7.html.
 */
final class StreamInfo
{
    /**
     * A shared instance of zeros and an empty title, which keeps getTitle non-null. A server that
     * reports all zeros still gives a distinct instance, so only identity marks "no data".
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: 0 when the stream is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * The constructor does not check for null, so callers must pass a non-null title to keep
     * getTitle's promise.
     */
    private final String title;

    /** The fields in the order the status page gives them. */
    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The song now playing; never null. */
    String getTitle()
    {
        return title;
    }

    /** The one instance that stands for "no stream data"; callers compare it by identity. */
    static StreamInfo empty()
    {
        return EMPTY;
    }
}
