/*
 * Hosts the app's bottom-navigation screen and drives start-up: a consent dialog runs first until
 * consent is stored, then init() prepares storage and permissions, while a background thread asks
 * the server for a newer app version. onActivityResult is the hub for picker, camera and crop
 * results. Results with codes 1001–1005 go straight to ExecActivity. Camera shots and picked image
 * lists are cropped one at a time, and each crop result re-enters onActivityResult until the crop
 * with code 201 sends the whole batch to ExecOrcActivity.
 */
package com.dorvazo.ocr_ga.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.ImageSender;
import com.dorvazo.ocr_ga.other.AuthDialog;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.AuthUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.HttpRequestBack;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;
import com.dorvazo.ocr_ga.utils.NetHelp;
import com.dorvazo.ocr_ga.utils.Sender;
import com.dorvazo.ocr_ga.utils.StringUtils;
import com.dorvazo.ocr_ga.utils.TokenUtils;
import com.dorvazo.ocr_ga.utils.Utils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.wyp.avatarstudio.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.UpdateAppUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * The running main screen: pickers started from other screens return their result to it.
     */
    public static MainActivity activity;
    /**
     * Whether the permissions initOp() asks for are granted.
     */
    public static boolean hasP = false;
    /**
     * How many images one recognition may take; a member gets 9.
     */
    public static int limitImg = 3;

    /**
     * Requested with request code 0 by initOp() and askPermissions(); hasPermissions() needs every
     * entry granted before hasP becomes true.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Images of the batch being built: each crop result with code 200 or 201 adds one, and the 201
     * result sends them all to ExecOrcActivity and starts a new list.
     */
    private List<ImageSender> imageSenders = new ArrayList<>();

    /**
     * OCR type passed to ExecOrcActivity. -1 means not yet read: onActivityResult parses it once
     * from Sender.ocrType and keeps -1 if that is not a number.
     */
    private int type = -1;

    /**
     * Paths waiting to be cropped, walked by currentIndex. Both are reset only in onCreate, so a
     * later selection is appended and cropping resumes at its first new entry.
     */
    private List<String> imagePath = new ArrayList<>();
    private int currentIndex = 0;
    /**
     * Source of the crop in progress, while mCropImageFile is its target; both are read back when
     * the crop returns with 200 or 201.
     */
    private String currentPath;
    private File mCropImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else so askPermissions() and other screens can reach this instance.
        activity = this;
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Until the user has agreed, the consent dialog comes first; agreeing runs init().
        if (StringUtils.isBlank(AuthUtils.readAuth(this))) {
            new AuthDialog(this, this).show();
        } else {
            init();
        }

        // The version check runs off the main thread. Looper.prepare gives this thread a message
        // queue, so code that needs a Looper during the check can post to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                MainActivity.this.hasNewVersion();
                // Runs what is queued, then ends the thread.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();

        imagePath = new ArrayList<>();
        currentIndex = 0;
    }

    /**
     * Continues start-up once consent is given: saves the consent, reads or makes the token,
     * creates the record table on the first start and asks for the permissions.
     */
    public void init() {
        // Stored consent makes the next onCreate skip the dialog and call init() directly.
        AuthUtils.saveAuth("1", this);
        TokenUtils.getToken(this);
        try {
            DBUtils.createTable(this);
        } catch (Exception e) {
            // the table exists from an earlier start
        }
        initOp();
    }

    /**
     * Asks again for the permissions that initOp() asks for.
     */
    public static void askPermissions() {
        // Relies on activity having been set by onCreate.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
    }

    private void initOp() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        hasP = hasPermissions();
        // Before M, permissions are granted at install, so only newer versions ask. The request
        // depends on READ_PHONE_STATE alone: if that one is granted, nothing is asked even when
        // others are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
            }
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recomputed from the real grant state rather than grantResults, so a partial grant leaves
        // hasP false.
        hasP = hasPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (type == -1) {
            try {
                type = Integer.valueOf(Sender.ocrType);
            } catch (Exception e) {

            }
        }

        // Images picked for one of the recognitions 1001-1005 (home tab or "continue").
        if (requestCode >= 1001 && requestCode <= 1005) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // Users whose is_hy is not 1 are limited by checkTimes; once it fails, a toast shows
            // and the purchase screen opens instead of recognition.
            if (LocalCheckUtils.is_hy != 1 && !LocalCheckUtils.checkTimes(this)) {
                Toast.makeText(this, "今日免费次数已用完", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, BuyActivity.class));
                return;
            }
            List<ImageSender> senders = new ArrayList<>();
            for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                // Chooses the cropped file first, then the real path, then the plain path. For
                // example, an image that was not cut and has a blank real path uses getPath().
                String path = media.isCut() && !StringUtils.isBlank(media.getCutPath()) ? media.getCutPath()
                        : StringUtils.isBlank(media.getRealPath()) ? media.getPath() : media.getRealPath();
                ImageSender sender = new ImageSender();
                sender.setId(UUID.randomUUID().toString());
                sender.setCutPath(path);
                sender.setShowExecPath(path);
                senders.add(sender);
            }
            Intent intent = new Intent(this, ExecActivity.class);
            intent.putExtra("IMAGE_SENDER", GsonUtil.beanToString(senders));
            // ExecActivity receives the request code itself as its type, e.g. "1003".
            intent.putExtra("TYPE", String.valueOf(requestCode));
            startActivity(intent);
            return;
        }

        // Camera shot: any OK result other than 201 while Sender.mTmpFile is set. The photo is
        // broadcast to the media scanner, then cropped with code 201 as a one-image batch. The
        // return skips the batch steps below.
        if (201 != requestCode && null != Sender.mTmpFile && resultCode == RESULT_OK) {
            currentPath = Sender.mTmpFile.getAbsolutePath();
            Uri uri = Uri.fromFile(new File(currentPath));
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
            sendBroadcast(scanIntent);

            try {
                mCropImageFile = FileUtils.createTmpFile(MainActivity.this);
                Utils.cropPic(Sender.mTmpFile.getAbsolutePath(), MainActivity.this, 201, mCropImageFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        } else if ((201 == requestCode || 200 == requestCode) && resultCode == RESULT_CANCELED) {
            ImageSender sender = new ImageSender();
            sender.setCorpPath(currentPath);
            sender.setPath(currentPath);
            sender.setId(UUID.randomUUID().toString());

            imageSenders.add(sender);
        }

        if ((201 == requestCode || 200 == requestCode) && resultCode != RESULT_CANCELED) {
            ImageSender sender = new ImageSender();
            // mCropImageFile is the target of the crop that just returned.
            sender.setCorpPath(mCropImageFile.getPath());
            sender.setPath(currentPath);
            sender.setId(UUID.randomUUID().toString());

            imageSenders.add(sender);
        }

        if (201 == requestCode) {
            Intent intent = new Intent(MainActivity.this, ExecOrcActivity.class);
            intent.putExtra("IMAGE_SENDER", GsonUtil.beanToString(imageSenders));
            intent.putExtra("type", "" + type);

            // Request code 100 brings the OCR screen's result back through this method.
            startActivityForResult(intent, 100);
            // The next batch starts with no images of this one.
            imageSenders = new ArrayList<>();
        }

        if (200 != requestCode && 201 != requestCode && RESULT_OK == resultCode) {
            // A multi-image picker returns its paths under "selectItems"; they are queued for
            // cropping below.
            ArrayList<String> selectItemsAddress = data.getStringArrayListExtra("selectItems");

            for (int i = 0; i < selectItemsAddress.size(); i++) {
                imagePath.add(selectItemsAddress.get(i));
            }
        }

        if (imagePath.size() > 0 && currentIndex < imagePath.size()) {
            currentPath = imagePath.get(currentIndex);
            try {
                mCropImageFile = FileUtils.createTmpFile(MainActivity.this);

                // the last selected image is cropped with 201, the others with 200
                int cropCode = 201;
                // With three queued paths the codes are 200, 200, 201. Each crop result re-enters
                // this method, adds its image and starts the next crop, and the 201 result sends
                // all three.
                if (currentIndex != imagePath.size() - 1) {
                    cropCode = 200;
                }

                Utils.cropPic(currentPath, MainActivity.this, cropCode, mCropImageFile);
                // Advanced only after cropPic is started, so if createTmpFile throws, the index
                // stays on this image.
                currentIndex += 1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void hasNewVersion() {
        String currentVersion = getVersionName(MainActivity.this);

        HttpRequestBack callback = new HttpRequestBack() {
            @Override
            public void success(String jsonStr) {
                try {
                    // "data" is expected to be a JSON string that holds url and content, and an
                    // empty value means no update. A missing key throws JSONException, which is
                    // caught below, so no update dialog opens.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String newVersion = jsonObj.getString("data");

                    if (null != newVersion && !"".equals(newVersion)) {
                        JSONObject newVersionObj = new JSONObject(newVersion);

                        String url = newVersionObj.getString("url");
                        String content = newVersionObj.getString("content");

                        UpdateAppUtils.from(MainActivity.this).checkBy(1001)
                                .apkPath(url)
                                .showNotification(false)
                                .updateInfo(content).update();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // Errors from starting the request are printed and not rethrown, so a failed check
            // ends the thread quietly.
            NetHelp.hasNewApp(currentVersion, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取版本名称
     */
    public static String getVersionName(Context context) {

        return getPackageInfo(context).versionName;
    }

    /**
     * Returns null when the lookup throws.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }
}
