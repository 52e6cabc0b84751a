/*
 * Runs OCR over a batch of images passed in as JSON, then saves the results and opens the screen
 * for the chosen type. onCreate reads the image list and type from the intent, shows a wrapped
 * grid of thumbnails and a progress dialog, and then starts three loops that share the
 * imageSenders list. One is a UI-thread timer that refreshes the done count, one is a thread that
 * hands each cut image to Biscuit for compression, and one is a thread that recognises compressed
 * images one at a time. An item's status goes from null to 2 while it is being recognised and to 1
 * once recognition succeeds. When every item is at 1, gotoResult() stores one database record for
 * the batch and starts the result screen.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.adapter.BaseRecyclerAdapter;
import com.dorvazo.ocr_ga.adapter.SmartViewHolder;
import com.dorvazo.ocr_ga.model.BankData;
import com.dorvazo.ocr_ga.model.IdCardData;
import com.dorvazo.ocr_ga.model.ImageSender;
import com.dorvazo.ocr_ga.model.ListItemData;
import com.dorvazo.ocr_ga.model.Ocr;
import com.dorvazo.ocr_ga.model.OcrExec;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.DeviceUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;
import com.mingle.widget.ShapeLoadingDialog;
import com.scwang.smart.refresh.layout.util.SmartUtil;
import com.seek.biscuit.Biscuit;
import com.seek.biscuit.CompressException;
import com.seek.biscuit.CompressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class ExecActivity extends AppCompatActivity {
    private ShapeLoadingDialog shapeLoadingDialog;
    /**
     * Replaced in onCreate by the parsed intent list. Every thread reads and mutates these same
     * ImageSender objects, and status changes go through setStatus().
     */
    private List<ImageSender> imageSenders = new ArrayList<>();
    private BaseRecyclerAdapter<ListItemData> adapter;
    private String type;
    private Activity activity;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is shown as a Toast with its message instead of crashing, and
        // the screen stays in whatever state it had reached.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.exec_activity);
            this.activity = this;
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            // Status bar styling sits in its own try so that a failure there cannot stop the
            // images from loading. The light status bar flag needs API 23 (M), which is why the
            // white bar and dark icons are set only there.
            try {
                DeviceUtils.setStatusBarFullTransparent(this.activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.activity.getWindow().setStatusBarColor(Color.WHITE);
                    this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } catch (Throwable throwable) {
                //ignore
            }

            // Created on the main thread, so it posts to the main looper and the progress
            // runnables in whileDialog() run on the UI thread.
            handler = new Handler();
            // The extra holds a JSON array of ImageSender. Its item count is both the denominator
            // shown in the dialog and the target that execImg() waits for.
            imageSenders = GsonUtil.stringToList(getIntent().getStringExtra("IMAGE_SENDER"), ImageSender.class);
            type = getIntent().getStringExtra("TYPE");
            initShowImg();
            shapeLoadingDialog = new ShapeLoadingDialog(this);
            // The text reads done/total, for example (0/3) for three fresh images, and
            // whileDialog() keeps it current.
            shapeLoadingDialog.setLoadingText("努力识别中...(" + getOk() + "/" + imageSenders.size() + ")");
            shapeLoadingDialog.show();
            // Tapping outside the dialog does not dismiss it, so the grid stays covered while the
            // work runs.
            shapeLoadingDialog.setCanceledOnTouchOutside(false);
            // These three calls only start work. The timer and both threads run concurrently, and
            // execImg() skips any item whose compression has not finished yet.
            whileDialog();
            compress();
            execImg();
        } catch (Throwable throwable) {
            Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the done/total text every 100 ms and stops rescheduling itself once every image is
     * done or the screen is closed.
     */
    private void whileDialog() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                shapeLoadingDialog.setLoadingText("努力识别中...(" + getOk() + "/" + imageSenders.size() + ")");
                // With an empty list the check 0 < 0 fails on the first run, so the text shows
                // (0/0) once and the loop stops.
                if (getOk() < imageSenders.size() && !isFinishing()) {
                    // 在一定时间间隔后再次执行
                    handler.postDelayed(this, 100);
                }
            }
        };
        // 在 Activity 生命周期中启动循环
        handler.postDelayed(runnable, 100);
    }

    /**
     * Shows the images in a wrapping row grid. The intent extra is parsed a second time, which
     * gives a separate list for display that status changes never touch, padded with empty
     * ImageSender objects up to a multiple of four.
     */
    private void initShowImg() {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.STRETCH);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        int sdp5 = SmartUtil.dp2px(2.5f);
        recyclerView.setPadding(sdp5,sdp5,sdp5,sdp5);
        List<ImageSender> list = GsonUtil.stringToList(getIntent().getStringExtra("IMAGE_SENDER"), ImageSender.class);
        // For example, 5 images give 5 % 4 = 1, so 3 blanks are added for 8 cells; 4 images give 0
        // and no blanks.
        int temp = list.size() % 4;
        if(temp != 0){
            for (int i = 0; i < 4-temp; i++) {
                list.add(new ImageSender());
            }
        }
        BaseRecyclerAdapter adapter = new BaseRecyclerAdapter<ImageSender>(list, 0) {

            Random random = new Random();

            @Override
            protected void onBindViewHolder(SmartViewHolder holder, ImageSender model, int position) {
                // Blank padding items have a null id, so they get no bitmap and only take up space
                // in the grid.
                if(model.getId() != null){
                    ImageView imageView = holder.itemView.findViewById(1);
                    // The full file is decoded, then scaled and centre-cropped to a 250 by 250
                    // pixel thumbnail.
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(model.getShowExecPath()), 250, 250);
                    imageView.setImageBitmap(bitmap);
                }
                holder.itemView.setMinimumWidth(SmartUtil.dp2px(70));
            }

            @Override
            public SmartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FlexboxLayoutManager.LayoutParams params = new FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A flex grow of 1 lets the cells in one row share any spare width. With 2.5 dp
                // margins on every side plus the same list padding, neighbouring cells sit 5 dp
                // apart.
                params.setFlexGrow(1f);
                int sdp5 = SmartUtil.dp2px(2.5f);
                params.bottomMargin = sdp5;
                params.topMargin = sdp5;
                params.leftMargin = sdp5;
                params.rightMargin = sdp5;
                int sdp = SmartUtil.dp2px(90);
                ImageView imageView = new ImageView(parent.getContext());
                // The fixed id 1 is how onBindViewHolder() finds this image view again.
                imageView.setId(1);
                imageView.setMinimumWidth(sdp);
                imageView.setMinimumHeight(sdp);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(params);
                return new SmartViewHolder(imageView, mListener);
            }


        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called from the recognition thread once every item is at status 1. It saves one batch record
     * holding each item's recognised content and its cut (uncompressed) image path, counts a use,
     * then opens the screen for the type and closes this one.
     */
    private void gotoResult(){
        shapeLoadingDialog.dismiss();
        // The batch id is the current time in milliseconds followed directly by a random UUID, so
        // two batches created in the same millisecond still get different ids.
        String id = System.currentTimeMillis() + UUID.randomUUID().toString();
        SaveContentItem saveContentItem;
        List<SaveContentItem> saveContentItemList = new ArrayList<>();
        for (int i = 0; i < imageSenders.size(); i++) {
            ImageSender imageSender = imageSenders.get(i);
            saveContentItem = new SaveContentItem();
            saveContentItem.setId(UUID.randomUUID().toString());
            saveContentItem.setContent(imageSender.getContent());
            saveContentItem.setPath(imageSender.getCutPath());
            saveContentItemList.add(saveContentItem);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // A type outside 1001 to 1005 keeps the empty prefix and still gets a record and a counted
        // use. It matches no branch below, though, so no next screen opens and this screen stays.
        String prefix = "";
        if(type.equals("1001")){
            prefix = "印刷文字";
        }
        if(type.equals("1002")){
            prefix = "手写文字";
        }
        if(type.equals("1003")){
            prefix = "身份证";
        }
        if(type.equals("1004")){
            prefix = "银行卡";
        }
        if(type.equals("1005")){
            prefix = "数字";
        }
        // Math.random() is in [0, 1), so the value is in [1, 10) times 100000, which always gives
        // six digits from 100000 to 999999; for example 0.5 gives 5.5 and then 550000.
        int randomNum = (int) ((Math.random() * 9 + 1) * 100000);
        // The display number is the type prefix, then the eight-digit date, then the six random
        // digits.
        String no = prefix + new SimpleDateFormat("yyyyMMdd").format(date) + randomNum;
        // The record stores the batch id, the type, a timestamp to the second, the display number
        // and the item list as JSON. The next screen is given only the id and the type.
        DBUtils.insert(activity, id, type, sdf.format(date), no, GsonUtil.beanToString(saveContentItemList));
        //写入识别次数
        LocalCheckUtils.addTimes(activity);
        // Types 1001 and 1002 share ResultActivity, and each other type has its own screen. In
        // every branch the new screen gets the batch id and type, and this screen finishes.
        if(type.equals("1001")){
            Intent intent = new Intent(ExecActivity.this, ResultActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", "1001");
            startActivityForResult(intent,100);
            finish();
        }
        if(type.equals("1002")){
            Intent intent = new Intent(ExecActivity.this, ResultActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", "1002");
            startActivityForResult(intent,100);
            finish();
        }
        if(type.equals("1003")){
            Intent intent = new Intent(ExecActivity.this, IdCardActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", "1003");
            startActivityForResult(intent,100);
            finish();
        }
        if(type.equals("1004")){
            Intent intent = new Intent(ExecActivity.this, BankCardActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", "1004");
            startActivityForResult(intent,100);
            finish();
        }
        if(type.equals("1005")){
            Intent intent = new Intent(ExecActivity.this, NumberActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("type", "1005");
            startActivityForResult(intent,100);
            finish();
        }
    }

    public void execImg() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Toast.makeText() in the catch below needs a Looper on the calling thread;
                // without prepare() the call would throw instead of showing the message.
                Looper.prepare();
                // Keeps polling until every item is at status 1, then hands off to gotoResult().
                // An error inside a pass is shown as a Toast and the loop continues until the
                // screen is closed; a failed recognition closes it.
                while (!activity.isFinishing()) {
                    try {
                        // This check runs before the scan, so with an empty list the batch is
                        // saved at once.
                        if (getOk() >= imageSenders.size()) {
                            gotoResult();
                            break;
                        }
                        for (int i = 0; i < imageSenders.size(); i++) {
                            ImageSender imageSender = imageSenders.get(i);
                            // An item is not ready until Biscuit's onSuccess has set its
                            // compressed path.
                            if (imageSender.getCompressPath() == null) {
                                continue;
                            }
                            // 已识别完成，或已有图片正在识别
                            if ((imageSender.getStatus() != null && 1 == imageSender.getStatus())
                                    || imageSenders.stream().anyMatch(i1 -> (i1.getStatus() != null && 2 == i1.getStatus()))) {
                                continue;
                            }
                            // Marking the item 2 before exec() makes the anyMatch check above skip
                            // every other item, so only one image is sent at a time.
                            setStatus(imageSender.getId(), 2);
                            exec(imageSender);
                            // A failed image keeps status 2, which would hold back every other.
                            if (2 == imageSender.getStatus()) {
                                activity.runOnUiThread(activity::finish);
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Throwable throwable){
                        Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs what the Toasts left queued, then ends the thread.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * An item is set to status 1 only when recognition succeeds. A response containing
     * "non_idcard", a non-zero errno or a thrown error dismisses the dialog and shows a Toast
     * without marking the item done; execImg() then closes the screen.
     */
    private void exec(ImageSender imageSender) throws Exception {
        try {
            if (type.equals("1001")) {
                // For the two text types the service response is stored unchanged as the content.
                // YS is passed as the mode for 1001 and SX for 1002.
                String content = OcrExec.exec(imageSender.getCompressPath(), "YS");
                imageSender.setContent(content);
                setStatus(imageSender.getId(), 1);
            }
            if (type.equals("1002")) {
                String content = OcrExec.exec(imageSender.getCompressPath(), "SX");
                imageSender.setContent(content);
                setStatus(imageSender.getId(), 1);
            }
            if (type.equals("1004")) {
                String content = OcrExec.execBankCard(imageSender.getCompressPath());
                BankData bankData = GsonUtil.stringToBean(content, BankData.class);
                // Errno 0 counts as success. Only the result part of the response is kept,
                // serialised back to JSON.
                if (bankData.getErrno() == 0) {
                    setStatus(imageSender.getId(), 1);
                    imageSender.setContent(GsonUtil.beanToString(bankData.getData().getResult()));
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shapeLoadingDialog.dismiss();
                            Toast.makeText(activity, "服务异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            if (type.equals("1003")) {
                String content = OcrExec.execIdCard(imageSender.getCompressPath());
                // The raw response is checked for the text non_idcard before any parsing.
                // Returning here leaves the item at status 2.
                if(content.indexOf("non_idcard") > -1){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shapeLoadingDialog.dismiss();
                            Toast.makeText(activity, "非身份证", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                IdCardData idCardData = GsonUtil.stringToBean(content, IdCardData.class);
                // As with bank cards, errno 0 counts as success, and only words_result is kept as
                // JSON.
                if (idCardData.getErrno() == 0) {
                    setStatus(imageSender.getId(), 1);
                    imageSender.setContent(GsonUtil.beanToString(idCardData.getData().getWords_result()));
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shapeLoadingDialog.dismiss();
                            Toast.makeText(activity, "服务异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            if (type.equals("1005")) {
                String nums = OcrExec.execNum(imageSender.getCompressPath());
                Ocr ocr = GsonUtil.stringToBean(nums, Ocr.class);
                // Number recognition follows the same rule: errno 0 marks the item done, and only
                // words_result is kept as JSON.
                if (ocr.getErrno() == 0) {
                    setStatus(imageSender.getId(), 1);
                    imageSender.setContent(GsonUtil.beanToString(ocr.getData().getWords_result()));
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shapeLoadingDialog.dismiss();
                            Toast.makeText(activity, "服务异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            // A thrown error from the request, from parsing or from reading the response parts
            // ends here. The item keeps status 2, so execImg() then closes the screen.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shapeLoadingDialog.dismiss();
                    Toast.makeText(activity, "服务异常", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Compression runs off the UI thread, and each result arrives through onSuccess. That callback
     * sets the compress path that execImg() waits for; onError closes the screen.
     */
    private void compress(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One async compression request is queued per image. This loop does not wait for
                // any result, so the thread ends as soon as every request has been queued.
                for (ImageSender imageSender:imageSenders) {
                    Biscuit.with(activity)
                            .path(imageSender.getCutPath())
                            .originalName(false)
                            .listener(new CompressListener() {
                                @Override
                                public void onSuccess(String file) {
                                    imageSender.setCompressPath(file);
                                }

                                @Override
                                public void onError(CompressException throwable) {
                                    Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                    // Without a compressed image the item is never recognised.
                                    shapeLoadingDialog.dismiss();
                                    activity.finish();
                                }
                            })
                            .ignoreLessThan(100)
                            .build().asyncCompress();
                }
            }
        }).start();
    }

    /**
     * Counts the items at status 1, and a null status counts as not done. Both the dialog text and
     * the finish checks in execImg() rely on this count.
     */
    private int getOk() {
        return (int) imageSenders.stream().filter(i -> i.getStatus() != null && 1 == i.getStatus()).count();
    }

    /**
     * Synchronized so that updates from different threads are applied one at a time. Every item
     * whose id matches gets the new status, but an item already at 1 is never changed: the loop
     * stops at the first matching item that is done.
     */
    private synchronized void setStatus(String id, int status) {
        for (ImageSender imageSender : imageSenders) {
            if (!imageSender.getId().equals(id)) {
                continue;
            }
            if (imageSender.getStatus() != null && imageSender.getStatus() == 1) {
                break;
            }
            imageSender.setStatus(status);
        }
    }
}
