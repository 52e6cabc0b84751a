package com.dorvazo.ocr_ga.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Utils {

    /**
     * Starts the system crop screen for the image at path; the cropped image is written to out.
     */
    public static void cropPic(String path, Activity activity, int requestCode, File out) {
        String authority = activity.getPackageName() + ".luckProvider";
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(FileProvider.getUriForFile(activity, authority, new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        Uri output = FileProvider.getUriForFile(activity, authority, out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes the image at path scaled down to about width x height; null when it cannot be read.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The rotation the camera recorded in the image's EXIF data: 0, 90, 180 or 270.
     */
    public static int getPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Turns each item's content, when it is still a service answer, into its text.
     */
    public static void jxResult(ResultOrc resultOrc) {
        for (ResultOrcItem item : resultOrc.getResultOrcItems()) {
            item.setContent(item.getContent() == null ? "" : jxResultItem(item.getContent()));
        }
    }

    /**
     * The text of an answer {"errno":0,"data":{"words_result":[{"words":..}]}}, one line per
     * entry; "" when errno is not 0. Anything that is not such an answer is returned unchanged.
     */
    public static String jxResultItem(String params) {
        try {
            JSONObject json = new JSONObject(params);
            if (json.optInt("errno", -1) != 0) {
                return "";
            }
            return joinWords(json.getJSONObject("data").getJSONArray("words_result"));
        } catch (JSONException e) {
            return params;
        }
    }

    /**
     * The text of the app's own server answer {"code":0,"data":[{"words":..}]}; "" otherwise.
     */
    public static String jxSelfResult(String params) {
        try {
            JSONObject json = new JSONObject(params);
            if (json.optInt("code", -1) != 0) {
                return "";
            }
            return joinWords(json.getJSONArray("data"));
        } catch (JSONException e) {
            return "";
        }
    }

    private static String joinWords(JSONArray array) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(array.getJSONObject(i).optString("words"));
        }
        return sb.toString();
    }
}
