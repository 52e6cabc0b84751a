/*
 * Lets the user bind a member code, typed into the hum field, to the current token. Tapping bd
 * checks that the text is not blank; a worker thread then posts the token and code as a form to
 * the payment server's binding endpoint. The thread parses the reply as ResponseVo and posts
 * dialog and toast updates back to the UI thread. The loading PromptDialog is dismissed on each
 * ending path: error code, success or exception.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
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

import me.leefeng.promptlibrary.PromptDialog;

import okhttp3.FormBody;

public class InputHyCodeActivity extends AppCompatActivity {
    /**
     * Loading dialog created once in onCreate and reused for each bind request.
     */
    private PromptDialog promptDialog;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_hy_code);
        this.activity = this;
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        try {
            DeviceUtils.setStatusBarFullTransparent(activity);
            //这里判断一下版本，android 6.0 才开始支持修改状态栏颜色，所以这里小于6.0就不设置啦。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().setStatusBarColor(this.getResources().getColor(R.color.fa));
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable throwable) {

        }

        promptDialog = new PromptDialog(activity);
        this.findViewById(R.id.ivNavigateBefore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        this.findViewById(R.id.bd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ((TextView) findViewById(R.id.hum)).getText().toString();
                // Blank input stops here with a toast, and no request is sent.
                if (StringUtils.isBlank(code)) {
                    Toast.makeText(activity, "请输入会员码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The request runs on a new thread so that the blocking NetHelp.post call stays
                // off the UI thread; showing the dialog is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptDialog.showLoading("请稍后...");
                                }
                            });
                            String post = NetHelp.post("http://pay-server.example:8001/pay/amount/binding", new FormBody.Builder()
                                    .add("token", TokenUtils.token)
                                    .add("code", code)
                                    .build());
                            ResponseVo responseVo = GsonUtil.stringToBean(post, ResponseVo.class);
                            // -1 is the only code treated as failure: the server's msg is shown
                            // and the thread ends. Any other code counts as success.
                            if (responseVo.getCode() == -1) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        promptDialog.dismiss();
                                        Toast.makeText(activity, responseVo.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Dismissed from the worker thread, after the success toast has been
                            // posted.
                            promptDialog.dismiss();

                        } catch (Throwable throwable) {
                            // Any throwable from the request or from reading the reply only closes
                            // the dialog; the user sees no message.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }
}
