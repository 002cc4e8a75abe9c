package com.zebra.sdk.graphics;

import android.graphics.Bitmap;

import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.InputStream;

/**
 * Makes ZebraImageI instances from a Bitmap, an image file or a stream of image data. Every image
 * is a ZebraImageAndroid. ReflectionUtil finds the String and InputStream methods by name, so they
 * stay public and static. Data that cannot be decoded throws the unchecked IOException "unknown
 * image type" of ZebraImageAndroid.
 */
public class ZebraImageFactory {

    private ZebraImageFactory() {
    }

    public static ZebraImageI getImage(Bitmap bitmap) {
        return new ZebraImageAndroid(bitmap);
    }

    public static ZebraImageI getImage(String path) {
        return new ZebraImageAndroid(path);
    }

    public static ZebraImageI getImage(InputStream inputStream) {
        return new ZebraImageAndroid(inputStream);
    }
}
