/*
 * Shows the static yonghuxyi layout with the action bar hidden and a light, transparent status
 * bar; the back icon closes the screen.
 */
package com.dorvazo.ocr_ga.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.utils.DeviceUtils;

public class YongHuXy extends AppCompatActivity {
    private ImageView toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yonghuxyi);
        if (this.getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Status-bar errors are swallowed so the screen still opens; the light bar flag needs API
        // 23.
        try {
            DeviceUtils.setStatusBarFullTransparent(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.fa));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable e) {
        }
        toolbar = findViewById(R.id.ivNavigateBefore);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
