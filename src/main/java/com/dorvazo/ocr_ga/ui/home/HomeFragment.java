package com.dorvazo.ocr_ga.ui.home;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.other.GlideEngine;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;

/**
 * The home tab: one entry per recognition type. Each opens the picker on MainActivity with the
 * type as request code; MainActivity hands the picked images to ExecActivity.
 */
public class HomeFragment extends Fragment {

    private PictureWindowAnimationStyle mWindowAnimationStyle = new PictureWindowAnimationStyle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        bind(root, R.id.home_ys, 1001);
        bind(root, R.id.home_sx, 1002);
        bind(root, R.id.home_sfz, 1003);
        bind(root, R.id.home_yhk, 1004);
        bind(root, R.id.home_sz, 1005);
        return root;
    }

    private void bind(View root, int id, final int type) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ID card or a bank card is one image; the other types take up to limitImg.
                boolean single = type == 1003 || type == 1004;
                PictureSelector.create(MainActivity.activity)
                        .openGallery(PictureMimeType.ofImage())
                        .isWeChatStyle(true)
                        .enableCrop(true)
                        .freeStyleCropEnabled(true)
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .compress(false)
                        .selectionMode(single ? PictureConfig.SINGLE : PictureConfig.MULTIPLE)
                        .maxSelectNum(single ? 1 : MainActivity.limitImg)
                        .setPictureWindowAnimationStyle(mWindowAnimationStyle)
                        .isSingleDirectReturn(true)
                        .rotateEnabled(false)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .forResult(type);
            }
        });
    }
}
