/*
 * Shows thumbnails of the images handed over as JSON in the IMAGE_SENDER extra, runs text
 * recognition on them on a background thread, and opens the result screen once recognition is
 * done. The type extra picks the path: "2" compresses and sends only the first image, while "3"
 * keeps polling the list and sends one image at a time until every image has content. Network
 * callbacks write the recognized text into the shared ImageSender list through setContent, and
 * updateNum redraws the progress label from that list. gotoResult packs paths and texts into a
 * ResultOrc, deletes separate cropped files and may report the image count before starting
 * ResultActivity.
 */
package com.dorvazo.ocr_ga.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.ImageSender;
import com.dorvazo.ocr_ga.utils.FileTxtUtil;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.HttpRequestBack;
import com.dorvazo.ocr_ga.utils.NetHelp;
import com.dorvazo.ocr_ga.utils.ResultOrc;
import com.dorvazo.ocr_ga.utils.ResultOrcItem;
import com.dorvazo.ocr_ga.utils.Utils;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.FloatAd;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.seek.biscuit.Biscuit;
import com.seek.biscuit.CompressException;
import com.seek.biscuit.CompressListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExecOrcActivity extends AppCompatActivity {
    private GridView gridView;
    private SimpleAdapter adapter;
    private ViewGroup container;
    private Context context;
    /**
     * One map per image, keyed "image" with a Bitmap thumbnail, built in the same order as
     * imageSenders; the adapter reads straight from this list.
     */
    private List<Map<String, Object>> dataList;
    /**
     * Read by the UI thread, the recognition thread and network callbacks; an entry whose content
     * is still null is an image waiting for its result.
     */
    private List<ImageSender> imageSenders;
    /**
     * Value of the type extra; only "2" and "3" start recognition, and any other value leaves the
     * screen showing thumbnails only.
     */
    private String type;
    /**
     * Trailing dots of the progress label, advanced on each updateNum call.
     */
    String dots = "...";
    /**
     * Static, so the ten-second throttle is shared by every instance of this activity. It stays
     * null whenever no recognition request is in flight. Volatile, because the worker thread
     * polls it while the request callbacks clear it.
     */
    private static volatile Long timeSingle;

    TextView sbzTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exec_orc);
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        container = this.findViewById(R.id.ad_banner_container);
        int count = getCount();
        context = this;
        sbzTextView = findViewById(R.id.sbz);
        Intent intent = this.getIntent();
        // Must be read before getData, which builds one thumbnail per entry of this list.
        imageSenders = GsonUtil.stringToList(intent.getStringExtra("IMAGE_SENDER"),ImageSender.class);

        type = intent.getStringExtra("type");
        gridView = findViewById(R.id.gridView);
        dataList=new ArrayList<>();
        getData();
        String[] from={"image"};//分别与HashMap中的键名对应
        int [] to={R.id.image};//分别与布局文件exec_ocr_item.xml中的各组件的id对应
        adapter=new SimpleAdapter(ExecOrcActivity.this,dataList,R.layout.exec_ocr_item,from,to);
        //显示图片需要设置一个ViewBinder
        adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                // Returning true means the bitmap was bound here; false lets SimpleAdapter apply
                // its default binding to any other value.
                if((view instanceof ImageView) & (data instanceof Bitmap)){
                    ImageView iv=(ImageView)view;
                    Bitmap bmp=(Bitmap)data;
                    iv.setImageBitmap(bmp);
                    return true;
                }
                else
                    return false;
            }
        });
        gridView.setAdapter(adapter);
        // Recognition runs off the main thread because exeOcrWithSelf blocks in a sleep loop; any
        // Throwable is printed and the thread ends.
        new Thread(){
            @Override
            public void run(){
                try {
                    threadOrc();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds the result record from imageSenders, so it must run after the contents are set; each
     * record gets a fresh random UUID and the local time as year-month-day hours:minutes:seconds.
     */
    private void gotoResult() {
        // Left with back: no result screen is opened after the user has gone.
        if (isFinishing()) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = sdf.format(new Date());
        ResultOrc instance = new ResultOrc();
        instance.setId(UUID.randomUUID().toString());
        instance.setDate(dateString);
        List<ResultOrcItem> resultOrcItems= new ArrayList<>();
        for (ImageSender imageSender : imageSenders) {
            ResultOrcItem item = new ResultOrcItem();
            item.setPath(imageSender.getPath());
            item.setContent(imageSender.getContent());
            resultOrcItems.add(item);
            File file = new File(imageSender.getCorpPath());
            // A cropped copy is deleted only when it is a separate file; when the crop path equals
            // the original path nothing is deleted, as the result item still points at that file.
            if(!imageSender.getCorpPath().equals(imageSender.getPath())){
                file.delete();
            }
        }
        instance.setResultOrcItems(resultOrcItems);
        Intent intent1 = new Intent(context,ResultActivity.class);
        intent1.putExtra("result", GsonUtil.beanToString(instance));
        addCount();
        startActivityForResult(intent1,100);
    }
    /**
     * Reports the device id with the number of processed images. Without READ_PHONE_STATE it only
     * raises the permission request with code 1 and returns, so that run is not reported, and the
     * grant is not waited for.
     */
    private void addCount(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_PHONE_STATE},1);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();

            // The report gets its own thread so the caller is not held up by the network call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives this worker a message queue before the network call. loop() then serves
                    // what is queued until the quit.
                    Looper.prepare();
                    NetHelp.addCount("imei"+imei, imageSenders.size());
                    // Runs what is queued, then ends the thread.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }).start();
        }

    }
    /**
     * Sets content on every entry whose id matches, so duplicate ids all get the same text; an
     * unknown id changes nothing. A non-null content is what marks an image as done for
     * exeOcrWithSelf and updateNum.
     */
    private void setContent(String id, String content){
        for (ImageSender imageSender : imageSenders) {
            if(id.equals(imageSender.getId())){
                imageSender.setContent(content);
            }
        }
    }

    /**
     * Reads a counter from a text file in the external storage root, named by the count_txt
     * resource. A missing or empty file yields 0; text that is not an integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int getCount(){
        String filenName = this.getString(R.string.count_txt);
        String countPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + filenName;
        int result = 0;
        String count = FileTxtUtil.read(countPath);
        if(count != null && !"".equals(count)){
            result = Integer.valueOf(count);
        }
        return result;
    }

    /**
     * Appends a 150 by 150 thumbnail of each cropped image in list order, then draws the first
     * progress label. It returns the same list it appends to, so a second call would add every
     * thumbnail again.
     */
    public List<Map<String,Object>> getData(){
        for (ImageSender imageSender : imageSenders) {
            Map<String, Object> map=new HashMap<>();
            map.put("image", Utils.decodeBitmap(imageSender.getCorpPath(), 150, 150));//添加缩略图
            dataList.add(map);
        }
        updateNum();
        return dataList;

    }


    /**
     * Picks the recognition path from type; both run on the background thread started in onCreate.
     */
    public void threadOrc() throws InterruptedException {
        if("3".equals(type)){
            exeOcrWithSelf();
        }
        if("2".equals(type)){
            execOcrImg();
        }

    }
    /**
     * Handles only the first image: it is compressed asynchronously, with the threshold 100 passed
     * to ignoreLessThan, then sent through NetHelp.doOcr. On success the parsed text becomes that
     * image's content and the result screen opens at once. An empty list makes get(0) throw, which
     * the catch turns into a toast.
     */
    private void execOcrImg() {
        try {
            String path = imageSenders.get(0).getCorpPath();
            final String id = imageSenders.get(0).getId();
            Biscuit.with(this)
                    .path(path)
                    .originalName(false)
                    .listener(new CompressListener() {
                        @Override
                        public void onSuccess(String filePath) {
                            NetHelp.doOcr(new File(filePath), new HttpRequestBack() {
                                @Override
                                public void success(String params) {
                                    // updateNum runs before setContent here, so the label it posts
                                    // still counts this image as pending.
                                    updateNum();
                                    setContent(id,Utils.jxResultItem(params));
                                    gotoResult();
                                }
                            });
                        }

                        @Override
                        public void onError(CompressException e) {
                            Toast.makeText(ExecOrcActivity.this, "识别异常", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .ignoreLessThan(100L)
                    .build()
                    .asyncCompress();
        }catch (Throwable e){
            // This runs on the worker thread, which has no Looper for a Toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExecOrcActivity.this, "识别异常", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Counts images whose content is set and shows that with the total; for example, two of three
     * done gives 努力识别中(2/3) followed by the dots.
     */
    private void updateNum() {
        int num = 0;
        for (ImageSender imageSender : imageSenders) {
            if (imageSender.getContent() != null) {
                num++;
            }
        }
        final int numTag = num;
        // cycles the trailing dots: "..." -> "." -> ".." -> "..."
        String next;
        if ("...".equals(dots)) {
            next = ".";
        } else {
            next = "";
        }
        // These checks run in order on the old value and override the default above; starting from
        // the initial "...", the first call (from getData) gives ".", then "..", "...", "." again,
        // and a value outside the cycle becomes "".
        if ("..".equals(dots)) {
            next = "...";
        }
        if (".".equals(dots)) {
            next = "..";
        }
        dots = next;
        final String dotsText = dots;
        // The final copies keep this call's values for the posted Runnable even if dots changes
        // before it runs; runOnUiThread is needed because callers include the worker thread and
        // network callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sbzTextView.setText("努力识别中("+numTag+"/" + imageSenders.size() + ")" + dotsText);
                    }
                });
            }
        }).start();
    }

    /**
     * Sets up two ads: a banner inside the ad_banner_container view and a floating ad over the
     * window's decor view, each loaded with an id from string resources. Every step has its own
     * try, so a failure in one leaves the rest to run; if a worker could not be created, its
     * loadAndShow call throws and is caught.
     */
    private void loadAd() {
        try {
            mBannerAd = AdWorkerFactory.getAdWorker(this, container, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    System.out.println(1);
                }

                @Override
                public void onAdClick() {
                    System.out.println(1);
                }

                @Override
                public void onAdDismissed() {
                    System.out.println(1);
                }

                @Override
                public void onAdFailed(String error) {
                    System.out.println(1);
                }

                @Override
                public void onAdLoaded(int arg0) {
                }

                @Override
                public void onStimulateSuccess() {
                }
            },AdType.AD_BANNER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String banner_id = this.getString(R.string.gg_banner_id);
            mBannerAd.loadAndShow(banner_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mAdWorker= AdWorkerFactory.getAdWorker(ExecOrcActivity.this, (ViewGroup) getWindow().getDecorView(), new MimoAdListener() {
                @Override
                public void onAdPresent() {

                }

                @Override
                public void onAdClick() {

                }

                @Override
                public void onAdDismissed() {

                }

                @Override
                public void onAdFailed(String s) {
                    System.out.println(s);

                }

                @Override
                public void onAdLoaded(int i) {

                }

                @Override
                public void onStimulateSuccess() {

                }
            }, AdType.AD_FLOAT_AD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            FloatAd.setGravity(5);
            String gg_float_id = this.getString(R.string.gg_float_id);
            mAdWorker.loadAndShow(gg_float_id);
        }catch (Exception e){

        }

    }

    /**
     * Ad workers created by loadAd; both stay null until it runs.
     */
    IAdWorker mAdWorker;
    IAdWorker mBannerAd;
    /**
     * Polls every 100 ms until each image has content. A request starts only for a pending image
     * while none is in flight or the last one began over ten seconds ago, so normally one image at
     * a time is compressed and sent, and a stalled request is retried after ten seconds. An empty
     * list passes the check on the first pass and opens the result at once.
     */
    public void exeOcrWithSelf() throws InterruptedException {
        while (true) {
            boolean success = true;
            for (ImageSender imageSender : imageSenders) {
                final String path = imageSender.getCorpPath();
                final String id = imageSender.getId();
                if (imageSender.getContent() == null &&
                        (timeSingle == null || System.currentTimeMillis()-timeSingle > 10000L)
                ) {
                    // Stamped before the async call so the rest of this pass, and later passes,
                    // skip the other images until the callback clears it.
                    timeSingle = System.currentTimeMillis();
                    Biscuit.with(this)
                            .path(path)
                            .loggingEnabled(true)
                            .originalName(false)
                            .listener(new CompressListener() {
                                @Override
                                public void onSuccess(String filePath) {
                                    NetHelp.exeOcrWithSelf(new File(filePath), new HttpRequestBack() {
                                        @Override
                                        public void success(String params) {
                                            setContent(id,Utils.jxSelfResult(params));
                                            // Clearing the stamp lets the next pass start the
                                            // following image without waiting out the ten seconds.
                                            timeSingle=null;
                                            updateNum();
                                        }
                                    });
                                }

                                // An error leaves timeSingle set, so the same image is tried again
                                // only once ten seconds have passed.
                                @Override
                                public void onError(CompressException e) {

                                }
                            })
                            .ignoreLessThan(100L)
                            .build()
                            .asyncCompress();
                }
            }

            // Only content is checked, so images whose requests are still in flight keep the loop
            // going.
            for (ImageSender imageSender : imageSenders) {
                if (imageSender.getContent() == null) {
                    success = false;
                }
            }

            if (success) {
                gotoResult();
                break;
            }
            // The short sleep keeps the loop from spinning while callbacks fill in content.
            Thread.sleep(100);
        }

    }

    @Override
    public void onBackPressed() {
        // Emptying the list before finishing means any running loop or callback sees no pending
        // images; gotoResult() then opens nothing, as the screen is finishing.
        imageSenders = new ArrayList<>();
        super.finish();
    }
}
