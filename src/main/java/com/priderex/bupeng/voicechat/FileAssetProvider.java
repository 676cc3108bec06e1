/*
 * Exposes the app's bundled assets to other apps through a read-only content provider. A URI's
 * path, minus its leading slash, names the asset to open, and the MIME type is guessed from the
 * path's file extension. Only reading an asset and looking up its type do any work: query yields
 * no cursor, and every write operation throws.
 */
package com.priderex.bupeng.voicechat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's asset files read-only, content://&lt;authority&gt;/&lt;asset path&gt;, so that
 * another app can open a photo the gallery shares.
 */
public class FileAssetProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the asset is
        // touched.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Assets are read-only: " + uri);
        }
        try {
            // A path of "/a/b.jpg" opens asset "a/b.jpg". openFd fails on an asset stored
            // compressed in the APK, and that case is reported the same way as a missing asset.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri)
    {
        // Yields null when the file extension is not one that URLConnection knows.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Assets are read-only");
    }
}
