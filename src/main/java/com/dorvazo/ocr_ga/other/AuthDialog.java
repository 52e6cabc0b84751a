/*
 * Shows a consent dialog that the user cannot leave by pressing back or tapping outside it.
 * Accepting closes the dialog and then calls init on the main activity, while declining finishes
 * the host activity. The notice text carries a clickable span that opens the YongHuXy screen. The
 * constructor builds the dialog, and show inflates, wires and displays it.
 */
package com.dorvazo.ocr_ga.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.YongHuXy;

public class AuthDialog {

    private Dialog dialog;

    private Activity activity;

    private MainActivity mainActivity;

    public AuthDialog(Activity activity, MainActivity mainActivity) {
        this.activity = activity;
        this.mainActivity = mainActivity;
        dialog = new Dialog(activity);
        // With cancel turned off, the two buttons wired in show are the only way out of the
        // dialog.
        dialog.setCancelable(false);
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.auth_dialog, null);
        TextView sm = view.findViewById(R.id.sm);
        view.findViewById(R.id.tyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed first and init runs afterwards, so init only runs once the
                // user has agreed.
                dialog.dismiss();
                mainActivity.init();
            }
        });
        view.findViewById(R.id.not_ty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        String str = "     感谢您对本产品的支持,在此将向您告知产品使用过程当中,产品可以提供的各项服务以及可能收集的信息和数据,以确保您的权益得到充分的保障。\n我们承诺:\n     我们会严格按照《网络安全法》、《信息网络传播保护条例》等保护您的个人信息。\n     如果未经您的授权,我们不会使用您的个人信息用于您未授权的其它途径或目的。\n     在使用本产品之前,请您阅读本产品相关的 《图片文字识别隐私政策声明》,点击“同意”表示您已经完全清楚并接受各条款。";
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        // Clicking the privacy policy title opens the agreement screen
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, YongHuXy.class);
                activity.startActivity(intent);
            }
        };
        // 188 and 199 are character offsets into str, with the end excluded. Any edit to the text
        // before or inside that range means both numbers must be recomputed.
        builder.setSpan(clickableSpan, 188, 199, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sm.setText(builder);
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#0000FF"));
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
        sm.setMovementMethod(LinkMovementMethod.getInstance());
        sm.setText(builder);
        dialog.setContentView(view);
        dialog.show();
    }

}
