package com.welvoro.hicampus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The device's media provider, as far as the platform calls it: for an app that targets SDK 22 the platform hands
 * a camera intent's file output to the media scanner and passes on the content Uri it answers. Tests that take a
 * photo register it with {@code Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY)}.
 */
public final class MediaProvider extends ContentProvider {
    /** The path of the file last scanned. */
    String scanned;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Keeps the path passed in so a test can check which file was handed over.
        scanned = arg;
        Bundle out = new Bundle();
        // Every file gets this same content Uri back, under EXTRA_STREAM where the caller reads
        // it.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as a PNG image.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
