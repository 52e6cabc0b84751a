/*
 * Shows a saved bank-card recognition record for editing. onCreate loads the record whose id
 * arrives in the "id" intent extra and parses its JSON content into a list of SaveContentItem. It
 * fills the card number, valid date, bank name and title fields from the first item of that list.
 * Buttons copy or share those fields as text, toggle a comparison panel showing the image decoded
 * from the item's path, reopen the gallery picker, or write the edited fields back through doSave.
 * The Matrix fields, mode and the two scale limits are shared by CheckScale and center, which
 * adjust the image transform.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.BankItem;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.model.SaveDbData;
import com.dorvazo.ocr_ga.other.GlideEngine;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.DeviceUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.photoview.PhotoView;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;

import java.util.List;

public class BankCardActivity extends AppCompatActivity {

    private EditText card_no, valid_time, bank_name, title;

    private Bitmap bdCurrentBitmap;

    private LinearLayout but_bd_layout, bdContent, but_gono_layout, but_copy_layout, but_export_layout;

    private Activity activity;

    private TextView bd_txt, bank_name_copy, card_copy;

    private ImageView bd_img;

    /**
     * Whether the comparison panel is open. It is flipped on each tap of but_bd_layout and read by
     * updateCompareButton to pick the button colours.
     */
    private boolean bd_is_show = false;

    /**
     * Upper bound on the matrix x scale. CheckScale rolls back to savedMatrix when a zoom goes
     * past it.
     */
    static final float MAX_SCALE = 4f;

    private PhotoView bdImg;

    private List<SaveContentItem> currentItems;

    private TextView save;

    private String dbId, currentItemId;

    private SaveDbData currentSaveDbData;

    /**
     * Transform worked on by CheckScale and center. savedMatrix holds the state that CheckScale
     * falls back to when a zoom exceeds MAX_SCALE.
     */
    private Matrix matrix = new Matrix();

    private Matrix savedMatrix = new Matrix();

    private PointF start = new PointF();
    private PointF mid = new PointF();

    private float oldDist;

    private static final int NONE = 0;

    private static final int DRAG = 1;

    private static final int ZOOM = 2;

    /**
     * Gesture state, one of NONE, DRAG or ZOOM. CheckScale only clamps while it is ZOOM.
     */
    private int mode = NONE;

    /**
     * Lower bound on the x scale. CheckScale resets the matrix to exactly this scale when a zoom
     * drops below it.
     */
    float minScaleR = 0.1f;

    private PictureWindowAnimationStyle mWindowAnimationStyle = new PictureWindowAnimationStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything runs inside one try, so a missing record, an empty item list or unparsable
        // JSON ends in a toast of the exception message instead of a crash. In that case the
        // fields may stay partly filled.
        try {
            super.onCreate(savedInstanceState);
            setTheme(R.style.MyEditText);
            setContentView(R.layout.result_bank_card_activity);
            activity = this;
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            try {
                DeviceUtils.setStatusBarFullTransparent(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().setStatusBarColor(Color.WHITE);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } catch (Throwable e) {

            }
            dbId = activity.getIntent().getStringExtra("id");
            currentSaveDbData = DBUtils.getById(activity, dbId);
            currentItems = GsonUtil.stringToList(currentSaveDbData.getContent(), SaveContentItem.class);
            // currentItemId must be set before initView, because initView decodes the comparison
            // image through getCurrentItem(currentItemId). get(0) throws on an empty list, and
            // that exception lands in the catch below.
            currentItemId = currentItems.get(0).getId();
            initView();
            // Only the first item's content is read as a BankItem, so any further items in the
            // list are not shown.
            BankItem bankItem = GsonUtil.stringToBean(currentItems.get(0).getContent(), BankItem.class);
            card_no.setText(bankItem.getBank_card_number());
            valid_time.setText(bankItem.getValid_date());
            bank_name.setText(bankItem.getBank_name());
            title.setText(currentSaveDbData.getTitle());
        } catch (Throwable e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        card_no = findViewById(R.id.card_no);
        valid_time = findViewById(R.id.valid_time);
        bank_name = findViewById(R.id.bank_name);
        bdImg = findViewById(R.id.bdImg);
        bdContent = findViewById(R.id.bdContent);
        bd_txt = findViewById(R.id.bd_txt);
        bd_img = findViewById(R.id.bd_img);
        but_bd_layout = findViewById(R.id.but_bd_layout);
        title = findViewById(R.id.title);
        bank_name_copy = findViewById(R.id.bank_name_copy);
        save = findViewById(R.id.save);
        but_copy_layout = findViewById(R.id.but_copy_layout);
        but_export_layout = findViewById(R.id.but_export_layout);
        but_gono_layout = findViewById(R.id.but_gono_layout);
        card_copy = findViewById(R.id.card_copy);
        // Each tap flips bd_is_show. The panel slides in with the move_in animation when it opens
        // and is hidden at once, without animation, when it closes.
        but_bd_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bd_is_show = !bd_is_show;
                if (bd_is_show) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.move_in);
                    bdContent.startAnimation(animation);
                    bdContent.setVisibility(View.VISIBLE);
                } else {
                    bdContent.setVisibility(View.GONE);
                }
                updateCompareButton();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        but_copy_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card number, valid date and bank name are joined with CRLF line breaks, the same
                // text that the export button shares.
                String content = card_no.getText().toString()
                        + "\r\n"
                        + valid_time.getText().toString()
                        + "\r\n"
                        + bank_name.getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("successful", content);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(activity, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });
        but_export_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, card_no.getText().toString()
                        + "\r\n"
                        + valid_time.getText().toString()
                        + "\r\n"
                        + bank_name.getText().toString());
                Intent shareIntent = Intent.createChooser(sendIntent, "导出");
                startActivity(shareIntent);
            }
        });
        but_gono_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is built against MainActivity.activity rather than this screen, with
                // request code 1004. This screen finishes right after launching it.
                PictureSelector.create(MainActivity.activity)
                        .openGallery(PictureMimeType.ofImage())
                        .isWeChatStyle(true)
                        .enableCrop(true)
                        .freeStyleCropEnabled(true)
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .compress(false)
                        .selectionMode(PictureConfig.SINGLE)
                        .setPictureWindowAnimationStyle(mWindowAnimationStyle)
                        .isSingleDirectReturn(true)
                        .rotateEnabled(false)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .forResult(1004);
                finish();
            }
        });
        findViewById(R.id.ivNavigateBefore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        card_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = card_no.getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("successful", content);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(activity, "卡号复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        bank_name_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = bank_name.getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("successful", content);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(activity, "卡号复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        // BitmapFactory.decodeFile returns null when the path can't be decoded, which leaves the
        // PhotoView empty. If no item matches currentItemId, getPath throws and the catch in
        // onCreate reports it.
        bdCurrentBitmap = BitmapFactory.decodeFile(getCurrentItem(currentItemId).getPath());
        bdImg.setImageBitmap(bdCurrentBitmap);
    }

    /**
     * Linear search of currentItems by id that returns the first match, or null when none matches.
     * A null itemId throws on equals.
     */
    private SaveContentItem getCurrentItem(String itemId) {
        for (SaveContentItem item : currentItems) {
            if (itemId.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Re-parses the stored JSON of the first item so that any BankItem fields not on screen are
     * kept, then overwrites the three edited fields. It serializes twice: the item back into its
     * content string, then the whole list into the record's content, which DBUtils.update writes
     * together with the current title. If any step throws, a failure toast is shown. Any item
     * already changed in memory before the failure stays changed.
     */
    private void doSave() {
        try {
            BankItem bankItem = GsonUtil.stringToBean(currentItems.get(0).getContent(), BankItem.class);
            bankItem.setBank_card_number(card_no.getText().toString());
            bankItem.setValid_date(valid_time.getText().toString());
            bankItem.setBank_name(bank_name.getText().toString());
            currentItems.get(0).setContent(GsonUtil.beanToString(bankItem));
            currentSaveDbData.setContent(GsonUtil.beanToString(currentItems));
            DBUtils.update(activity, currentSaveDbData.getId(), currentSaveDbData.getContent(), title.getText().toString());
            Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 缩放时把比例限制在 minScaleR 与 MAX_SCALE 之间
    protected void CheckScale() {

        // f holds the 3x3 matrix in row order, so f[0] is the x scale; the y scale is not checked.
        // Example: while zooming, f[0] = 0.05 resets the matrix to setScale(0.1, 0.1), dropping
        // any translation, and f[0] = 5 restores savedMatrix.
        float[] f = new float[9];

        matrix.getValues(f);

        if (mode == ZOOM) {

            if (f[0] < minScaleR) {
                matrix.setScale(minScaleR, minScaleR);
            }

            if (f[0] > MAX_SCALE) {
                matrix.set(savedMatrix);
            }

        }
    }

    /**
     * Passes false for both axes, so both deltas stay 0. The only effect is switching bdImg to the
     * MATRIX scale type.
     */
    protected void center() {
        center(false, false);

    }

    private void center(boolean horizontal, boolean vertical) {

        bdImg.setScaleType(ImageView.ScaleType.MATRIX);

        Matrix m = new Matrix();

        m.set(matrix);

        // Mapping the bitmap bounds through the current transform gives where and how large the
        // image would be drawn. This step needs bdCurrentBitmap to be non-null.
        RectF rect = new RectF(0, 0, bdCurrentBitmap.getWidth(),
                bdCurrentBitmap.getHeight());

        m.mapRect(rect);

        float height = rect.height();

        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        if (vertical) {

            // 图片高度小于显示区域时垂直居中

            int screenHeight = 400;

            // Example: a mapped height of 300 with top at 20 gives deltaY = (400 - 300) / 2 - 20 =
            // 30, which centres it in the 400-pixel span. A taller image is only moved up to the
            // top edge, or down so that its bottom meets bdImg's height.
            if (height < screenHeight) {

                deltaY = (screenHeight - height) / 2 - rect.top;

            } else if (rect.top > 0) {
                deltaY = -rect.top;

            } else if (rect.bottom < screenHeight) {

                deltaY = bdImg.getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            int screenWidth = 400;
            // Same rules horizontally against a fixed width of 400. A narrower image is centred,
            // and a wider one has a gap at its left or right side closed.
            if (width < screenWidth) {
                deltaX = (screenWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < screenWidth) {
                deltaX = screenWidth - rect.right;
            }
        }

        // Post-translation applies the shift after the existing scale, so the scale found above is
        // kept.
        matrix.postTranslate(deltaX, deltaY);

    }

    /**
     * Resets the label and icon to the default state first, then switches both to the active
     * colour and drawable when the panel is open. This way the button always matches bd_is_show.
     */
    private void updateCompareButton() {
        bd_txt.setTextColor(Color.parseColor("#FF000000"));
        bd_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bidui));
        if (bd_is_show) {
            bd_txt.setTextColor(Color.parseColor("#38b6ff"));
            bd_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bidui_act));
        }
    }

}
