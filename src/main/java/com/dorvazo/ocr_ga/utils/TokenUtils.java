/*
 * Provides a device token that stays the same across calls and app restarts. getToken returns the
 * value cached in the static field. Otherwise it reads the hidden file .tko from a cache folder;
 * if that file is blank it takes DeviceUtils.getIMEI, and if that is blank too, a random UUID
 * without hyphens, then writes the result back to the file. The folder is on external storage when
 * mounted, else in internal files. ap separately builds a string from the digits of its input.
 */
package com.dorvazo.ocr_ga.utils;

import android.app.Activity;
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
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 本地token
 */
public class TokenUtils {
    private static final String DEVICES_FILE_NAME = ".tko";
    private static final String CACHE_IMAGE_DIR = "aray/cache/my_xm_ocr"; // 缓存文件
    private static final Pattern pattern = Pattern.compile("[0-9]");
    /**
     * Read by SettingFragment, which hides its hum entry when this is nonzero.
     */
    public static Integer show_zf = 0;

    public static String token = "";

    /**
     * Any exception leaves the result as an empty string; once token is nonblank, later calls
     * return it without touching the file.
     */
    public static String getToken(Activity c){
        String my = "";
        try{
            if(StringUtils.isBlank(token)){
                token = readToken(c);
                if(StringUtils.isBlank(token)){
                    token = DeviceUtils.getIMEI(c);
                    if(StringUtils.isBlank(token)){
                        // The fallback is 32 hexadecimal characters after the four hyphens are
                        // removed.
                        token = UUID.randomUUID().toString().replace("-","");
                    }
                    saveToken(token ,c);
                }
            }
            my = token;
        }catch (Throwable e){

        }
        return my;
    }

    public static void saveToken(String content,Context c){
        File file = getTokenDir(c);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            Writer fw = new OutputStreamWriter(fos,"UTF-8");
            fw.write(content);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readToken(Context c){
        File file = getTokenDir(c);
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
     * Creates the folder and an empty .tko file when missing, so on a first run readToken returns
     * an empty string and getToken falls through to the other sources.
     */
    private static File getTokenDir( Context c ){
        File fd ;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //SDCard存在
            fd = new File(Environment.getExternalStorageDirectory(), CACHE_IMAGE_DIR);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            fd = new File(fd, DEVICES_FILE_NAME);
        } else {
            //SDCard不存在，使用手机内容缓存(无需申请SDCard读写权限，会占用手机内存空间)
            fd = new File(c.getFilesDir(), CACHE_IMAGE_DIR);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            fd = new File(fd, DEVICES_FILE_NAME);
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

    // 取出字符串中的数字：偶数接在末尾，奇数插到开头
    public static String ap(String imei) {
        // Splitting on the empty string yields one-character strings; any empty entry fails the
        // digit pattern and is skipped. For example, "a1b2c3" gives "1", then "12", then "312".
        // Non-digits are ignored, and an input with no digits returns an empty string.
        String[] split = imei.split("");
        String retString = "";
        for (int i = 0; i < split.length; i++) {
            if (!pattern.matcher(split[i]).matches()) {
                continue;
            }
            Integer num = Integer.valueOf(split[i]);
            if (num % 2 == 0) {
                retString += num;
            } else {
                retString = num + retString;
            }
        }
        retString = retString + "";
        return retString;
    }

}
