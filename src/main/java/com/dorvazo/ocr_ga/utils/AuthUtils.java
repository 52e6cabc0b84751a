/*
 * Stores one string in the hidden file .ocrauth inside the app's external files directory and
 * reads it back, both in UTF-8. saveAuth replaces the whole file each time it is called, and
 * readAuth returns the full text, or null when the file is missing or a read fails.
 */
package com.dorvazo.ocr_ga.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class AuthUtils {


    public static void saveAuth(String content, Context context){
        File f = context.getExternalFilesDir(null);
        File dirFile = new File(f + File.separator );
        try {
            if( ! dirFile.exists()){
                dirFile.exists();
            }
            File file = new File(f + File.separator + ".ocrauth");
            if( ! file.exists()){
                file.createNewFile();
            }

            // A plain FileOutputStream truncates the file, so each save overwrites the previous
            // content instead of appending.
            FileOutputStream fos = new FileOutputStream(file);
            Writer fw = new OutputStreamWriter(fos,"UTF-8");
            fw.write(content);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String readAuth(Context context){
        File f = context.getExternalFilesDir(null);
        File dirFile = new File(f + File.separator );
        try {
            StringBuffer sb = new StringBuffer();
            if( ! dirFile.exists()){
                dirFile.exists();
            }
            File file = new File(f + File.separator + ".ocrauth");
            // Unlike saveAuth, nothing creates the file here, so before the first save this throws
            // FileNotFoundException and the method returns null.
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int c = 0;
            // Reads one char at a time until read returns -1 at end of stream.
            while ((c = br.read()) > -1){
                sb.append((char)c);
            }

            br.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
