/*
 * Holds shared static lists of images, videos, saved and sent items.
 */
package com.dalvolix.statusuploader;

import java.util.ArrayList;

public class FilesHolder {
    public static ArrayList<Object> images;
    public static ArrayList<Object> videos;
    public static ArrayList<Object> saved;
    public static ArrayList<Object> sent;
}
