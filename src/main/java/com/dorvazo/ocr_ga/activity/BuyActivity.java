/*
 * Runs a membership purchase. Tapping the buy button posts the stored token, an app name and the
 * device brand to a payment server on a background thread. The returned order string goes to
 * PayTask on a second thread, and PayTask's result map is handed to payHandler on the main thread.
 * payHandler treats a resultStatus of "9000" as success: it sets LocalCheckUtils.is_hy and
 * MainActivity.limitImg, opens MyHyCodeActivity and closes this screen, while any other status
 * shows a failure toast. isSubmit blocks repeat taps while a purchase is in progress.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.ResponseVo;
import com.dorvazo.ocr_ga.utils.DeviceUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;
import com.dorvazo.ocr_ga.utils.NetHelp;
import com.dorvazo.ocr_ga.utils.StringUtils;
import com.dorvazo.ocr_ga.utils.TokenUtils;

import java.util.Map;

import okhttp3.FormBody;

public class BuyActivity extends AppCompatActivity {
    private Activity activity;
    private TextView pay_info2;
    private ImageView toolbar;
    private boolean isSubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy);
        activity = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        try {
            DeviceUtils.setStatusBarFullTransparent(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().setStatusBarColor(getResources().getColor(R.color.fa));
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable e) {

        }
        // Created in onCreate, so it is bound to the main thread's looper and handleMessage runs
        // on the UI thread, where toasts and activity starts are allowed. It does not check
        // msg.what, so every message is read as a PayTask result map. A missing or wrongly typed
        // obj is swallowed by the catch.
        payHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultInfo = result.get("resultStatus");
                    if (TextUtils.equals(resultInfo, "9000")) {
                        LocalCheckUtils.is_hy = 1;
                        MainActivity.limitImg = 9;
                        Toast.makeText(activity, "购买成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(activity, MyHyCodeActivity.class);
                        startActivityForResult(intent, 1);
                        finish();
                    } else {
                        isSubmit = false;
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable e) {

                }

            }
        };
        pay_info2 = findViewById(R.id.pay_info2);
        // Draws pay_info2 with a strike-through line.
        pay_info2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        toolbar = findViewById(R.id.ivNavigateBefore);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ljgm_but).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isSubmit is set before any work, so a second tap during the request is ignored.
                // Every early return resets it so the button works again.
                if (isSubmit) {
                    return;
                }
                isSubmit = true;
                // Without a token, no request is sent.
                if (StringUtils.isBlank(TokenUtils.token)) {
                    isSubmit = false;
                    Toast.makeText(activity, "非法购买", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Prepares a Looper on this worker thread so that the Toast on the
                            // error path below can be shown from it. Looper.loop at the end then
                            // keeps running this thread's message loop.
                            Looper.prepare();
                            FormBody.Builder formBuilder = new FormBody.Builder()
                                    .add("token", TokenUtils.token)
                                    .add("appName", "OCR")
                                    .add("deviceFlag", DeviceUtils.getDeviceBrand());
                            String payInfo = NetHelp.post("http://pay.example:8001/pay/amount/buy-huiyuan", formBuilder.build());
                            final ResponseVo responseVo = GsonUtil.stringToBean(payInfo, ResponseVo.class);
                            // A -1 code from the server stops the flow here: its msg is toasted
                            // and no payment starts.
                            if (responseVo.getCode() == -1) {
                                Toast.makeText(activity, responseVo.getMsg(), Toast.LENGTH_SHORT).show();
                                isSubmit = false;
                                return;
                            }

                            // data is cast to String and passed as-is to payV2. Any other type
                            // throws, and the catch only resets isSubmit.
                            final String data = (String) responseVo.getData();
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    // payV2 blocks until the payment flow finishes, which is why
                                    // it runs on its own thread. It returns the result map that
                                    // payHandler reads.
                                    PayTask alipay = new PayTask(BuyActivity.this);
                                    Map<String, String> result = alipay.payV2(data, true);

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    payHandler.sendMessage(msg);
                                    // Cleared after the message is queued, so the button is freed
                                    // on the success path as well.
                                    isSubmit = false;
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                            Looper.loop();
                        } catch (Throwable e) {
                            isSubmit = false;
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Set as msg.what on the payment result message; handleMessage does not test it.
     */
    private static final int SDK_PAY_FLAG = 900;

    private Handler payHandler;
}
