package com.priderex.bupeng.voicechat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in intents and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable
{
    /** The kind of a track, named by the words of the screens' track_types arrays. */
    public enum Type
    {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A remote audio file, which can be downloaded into the cache. */
        URL,
        /** A live stream: never cached, never a ringtone. */
        LIVE,
        /** An RSS feed, replaced by its episodes when the playlist is expanded. */
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE;
        }

        /** The type of a word of a track_types array, e.g. "podcast". */
        static Type of(String word)
        {
            // trim and Locale.ROOT make " podcast " give PODCAST whatever the device locale; an
            // unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Fields are read in the order writeToParcel writes them; the two must change
            // together.
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL, null, null, null);

    /** An asset name, relative to the playlist's folder, or a URL. The cache key of the track. */
    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    /** Tags shown in the share text; may be null. */
    public final String album;
    public final String artist;
    public final String year;

    public AudioItem(String url, String title, String description, Type type, String album, String artist, String year)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** The "no item" sentinel: it is the same track as no item, itself included, as it has no url. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Null-safe isSameTrack. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // A null a gives false, even when b is null too.
        return a != null && a.isSameTrack(b);
    }

    /** Whether other holds the same track: same url, title and type. */
    public boolean isSameTrack(AudioItem other)
    {
        // Album, artist, year and description are not compared; a null url never matches, and
        // titles compare null-safely.
        return other != null && url != null && url.equals(other.url) && type == other.type
                && Objects.equals(title, other.title);
    }

    /** Whether the track is at a remote http(s) URL; the share text then gives that URL. */
    public boolean isRemote()
    {
        return url != null && url.matches("(?i)https?://.*");
    }

    /** Whether the track is a remote file that the cache can download. */
    public boolean isDownloadable()
    {
        // Needs a non-null type.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The type travels as its name, so reordering enum constants leaves parceled items
        // readable but renaming one does not.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }
}
