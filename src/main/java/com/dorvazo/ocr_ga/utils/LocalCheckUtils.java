/*
 * Keeps small UTF-8 text files in a cache folder and uses one of them as a per-day usage counter.
 * The folder is on external storage when it is mounted, otherwise under the app's internal files
 * directory. The counter file holds the date and a count joined by an underscore. checkTimes
 * decides whether another use is allowed and resets the count on a new day, and addTimes raises it
 * by one. Callers need to run checkTimes before addTimes so that the file exists and carries
 * today's date.
 */
package com.dorvazo.ocr_ga.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存文本
 */
public class LocalCheckUtils {

    private static final String TIME_OF_TXT_CHECK = ".TIME_OF_MY_XM_OCR";
    private static final String CACHE_IMAGE_DIR = "aray/cache/ocr"; // 缓存文件
    /**
     * Highest stored count that checkTimes still accepts.
     */
    public static final int check_time = 4;
    public static Integer is_hy = 0;

    public static void saveContent(Context c,String content,String fileName){
        File file = getFile(c,fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            Writer fw = new OutputStreamWriter(fos,"UTF-8");
            fw.write(content);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getContent(Context c,String fileName){
        File file = getFile(c,fileName);
        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int c1 = 0;
            while ((c1 = br.read()) > -1){
                sb.append((char)c1);
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the folder and an empty file when they are missing, so getContent on a new name
     * normally returns an empty string rather than null.
     */
    private static File getFile( Context c,String fileName ){
        File fd ;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // SDCard存在
            fd = new File(Environment.getExternalStorageDirectory(), CACHE_IMAGE_DIR);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            fd = new File(fd, fileName);
        } else {
            // SDCard不存在，使用手机内容缓存(无需申请SDCard读写权限，会占用手机内存空间)
            fd = new File(c.getFilesDir(), CACHE_IMAGE_DIR);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            fd = new File(fd, fileName);
        }
        if( ! fd.exists()){
            try {
                fd.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fd;

    }



    /**
     * Trace: a blank file or an older date writes today with count 1 and returns true; a file
     * holding today with count 4 returns true (4 <= 4); count 5 returns false. A count that fails
     * to parse is caught, and the method returns false.
     */
    public static boolean checkTimes(Context context){
        try{
            String content = getContent(context, TIME_OF_TXT_CHECK);
            if (StringUtils.isBlank(content)) {
                saveContent(context,getDate() + "_1",TIME_OF_TXT_CHECK);
                return true;
            }
            if( ! content.split("_")[0].equals(getDate())){
                saveContent(context,getDate() + "_1",TIME_OF_TXT_CHECK);
                return true;
            }

            if(Integer.valueOf(content.split("_")[1]) <= check_time){
                return true;
            }
        }catch (Throwable e){
        }
        return false;
    }

    /**
     * Rewrites the file with today's date and the stored count plus one, so today with count 2
     * becomes today with count 3. On a blank file the missing second part throws and is swallowed,
     * leaving the file unchanged.
     */
    public static void addTimes(Context context){
        try{
            String content = getContent(context, TIME_OF_TXT_CHECK);
            saveContent(context,getDate() + "_" + (Integer.valueOf(content.split("_")[1]) + 1),TIME_OF_TXT_CHECK);
        }catch (Throwable e){

        }
    }

    /**
     * Formats the current time in the default time zone as year-month-day, which makes the first
     * part of the counter file change at local midnight.
     */
    private static String getDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long currentTime = System.currentTimeMillis();
        return sdf.format(new Date(currentTime));
    }

}
