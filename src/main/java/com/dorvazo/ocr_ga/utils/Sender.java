package com.dorvazo.ocr_ga.utils;

import java.io.File;

/**
 * Values the older recognition flow hands between screens.
 */
public class Sender {
    /**
     * Recognition mode of the older flow: "3" handles every image through the app's own server,
     * "2" only the first one.
     */
    public static String ocrType = "3";
    /**
     * The photo the camera writes to, or null when the images were picked.
     */
    public static File mTmpFile;
}
