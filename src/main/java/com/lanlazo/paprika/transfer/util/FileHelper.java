/*
 * Wraps java.io.File operations for file: Uris. Each method turns the Uri into a File through its
 * path and returns the File call's result, so failures show up as false, 0 or -1 rather than as
 * exceptions. createFile is the one method that catches an IOException, and it returns false for
 * it.
 */
package com.lanlazo.paprika.transfer.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * File operations on the file: Uris that the tasks build with Uri.fromFile.
 */
public class FileHelper {

    public static File toFile(Uri uri) {
        // Only the path is used; the scheme is not checked here, whereas getFile checks it.
        return new File(uri.getPath());
    }

    // Null for a Uri that is not a file.
    public static File getFile(Context context, Uri uri) {
        return "file".equals(uri.getScheme()) ? toFile(uri) : null;
    }

    public static String getName(Context context, Uri uri) {
        return toFile(uri).getName();
    }

    public static Uri getParent(Context context, Uri uri) {
        return Uri.fromFile(toFile(uri).getParentFile());
    }

    public static Uri getChild(Context context, Uri dir, String name) {
        return Uri.fromFile(new File(toFile(dir), name));
    }

    public static boolean exists(Context context, Uri uri) {
        return toFile(uri).exists();
    }

    public static boolean createFile(Context context, Uri uri) {
        try {
            // createNewFile returns false when the file already exists, so false means either that
            // or a failure.
            return toFile(uri).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createDirectory(Context context, Uri parent, String name) {
        // mkdir makes only the last folder and returns false if that folder exists or its parent
        // is missing.
        return new File(toFile(parent), name).mkdir();
    }

    public static boolean createDirectory(Context context, Uri dir, boolean withParents) {
        // mkdirs also makes missing parents; both calls return false when the folder already
        // exists.
        return withParents ? toFile(dir).mkdirs() : toFile(dir).mkdir();
    }

    public static boolean delete(Context context, Uri uri) {
        return toFile(uri).delete();
    }

    // Renames within the same folder.
    public static boolean rename(Context context, Uri uri, String newName) {
        File file = toFile(uri);
        // The new name is resolved against the old parent, so dir/x.txt renamed to y.txt becomes
        // dir/y.txt.
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    public static long getLength(Context context, Uri uri) {
        return toFile(uri).length();
    }

    public static long getLastModified(Context context, Uri uri) {
        return toFile(uri).lastModified();
    }

    public static boolean setLastModified(Context context, Uri uri, long time) {
        return toFile(uri).setLastModified(time);
    }

    // -1 when the folder does not exist, so the free space is unknown.
    public static long getAvailableSpace(Context context, Uri uri) {
        File file = toFile(uri);
        // getUsableSpace gives the bytes available on the volume that holds the folder.
        return file.exists() ? file.getUsableSpace() : -1;
    }
}
