/*
 * Shows the user's member code, if any, fetched from the payment server with the current token.
 * onCreate wires the back, buy and copy buttons, then starts a worker thread that requests the
 * code. That thread posts the result to the UI thread: not_hy_div when the reply carries no data,
 * otherwise hy_div with the code and the remaining bindings. The code field shared with the copy
 * button is set only on the UI thread, once the reply arrives.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.ResponseVo;
import com.dorvazo.ocr_ga.utils.DeviceUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.NetHelp;
import com.dorvazo.ocr_ga.utils.StringUtils;
import com.dorvazo.ocr_ga.utils.TokenUtils;

import java.util.HashMap;
import java.util.Map;

public class MyHyCodeActivity extends AppCompatActivity {

    private Activity activity;
    private LinearLayout not_hy_div;
    /**
     * Last code shown; written in the UI-thread runnable, read by the copy button, and null until
     * a reply with data arrives.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_hy_code);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        this.activity = this;
        this.not_hy_div = this.findViewById(R.id.not_hy_div);
        try {
            DeviceUtils.setStatusBarFullTransparent(activity);
            //这里判断一下版本，android 6.0 才开始支持修改状态栏颜色，所以这里小于6.0就不设置啦。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().setStatusBarColor(this.getResources().getColor(R.color.fa));
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable throwable) {

        }


        this.findViewById(R.id.ivNavigateBefore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens BuyActivity with request code 1 and closes this screen at once.
        this.findViewById(R.id.ljgm_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BuyActivity.class);
                startActivityForResult(intent, 1);
                finish();
            }
        });

        this.findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// 将文本内容放到系统剪贴板里。
                String text = code;
                // Copies whatever code holds at click time, which is filled only after the fetch
                // succeeds.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("successful", text));
                Toast.makeText(activity, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        // Runs the blocking NetHelp.get call off the UI thread. Looper.prepare gives this thread a
        // Looper, which Android requires before Toast.makeText can be called here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Without a token no request is made; the thread only shows a toast and returns.
                if (StringUtils.isBlank(TokenUtils.token)) {
                    Toast.makeText(activity, "非法操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Single-entry query map that carries the token for the get-code request.
                    Map<String, Object> objectObjectHashMap = new HashMap<>(1);
                    objectObjectHashMap.put("token", TokenUtils.token);
                    String getResult = NetHelp.get("http://pay-server.example:8001/pay/amount/get-code", objectObjectHashMap);
                    ResponseVo responseVo = GsonUtil.stringToBean(getResult, ResponseVo.class);
                    // -1 marks failure and its msg is toasted from this thread; any other code
                    // continues.
                    if (responseVo.getCode() == -1) {
                        Toast.makeText(activity, responseVo.getMsg(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Null data means no code is bound, so only the not-bound panel is shown.
                    if (responseVo.getData() == null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                not_hy_div.setVisibility(View.VISIBLE);//未绑定
                            }
                        };
                        runOnUiThread(runnable);
                    } else {
                        // The data is read as a string map with "code" and "num" keys.
                        Map<String, String> map = (Map<String, String>) responseVo.getData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.hy_div).setVisibility(View.VISIBLE);
                                TextView hy = findViewById(R.id.hy_code);
                                TextView sy = findViewById(R.id.sy);
                                hy.setText(map.get("code") + "");
                                code = map.get("code") + "";
                                // Remaining bindings are 1 minus num: num "0" shows 1, and num "1"
                                // shows 0.
                                sy.setText("剩余绑定设备：" + (1 - Integer.valueOf(map.get("num"))));
                            }
                        });
                    }
                    // Runs this thread's message queue so the toasts created here can be shown;
                    // the thread blocks here until the looper quits.
                    Looper.loop();
                } catch (Throwable throwable) {
                    // The exception message is toasted from this worker thread through its Looper.
                    Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }).start();
    }
}
