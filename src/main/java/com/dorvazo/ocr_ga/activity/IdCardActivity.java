/*
 * Shows one saved ID-card recognition record so the user can check it, edit it and pass it on.
 * onCreate reads the record id from the launching intent and loads the record through DBUtils. It
 * parses the record's JSON content into a list of SaveContentItem and takes the first item, whose
 * own JSON holds the recognized fields; initView then wires every button and shows the item's
 * source image. The six EditTexts are the shared state: copy, share and save all read their
 * current text, and doSave writes them back into the first item's JSON and then into the whole
 * record. The Matrix fields with CheckScale and center adjust a scale-and-translate transform for
 * that image.
 */
package com.dorvazo.ocr_ga.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.IdCardItem;
import com.dorvazo.ocr_ga.model.IdCardItemItem;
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

public class IdCardActivity extends AppCompatActivity {

    private Activity activity;
    private EditText name;
    private EditText sex;
    private EditText mz;
    private EditText borth;
    private EditText address;
    private EditText id_card;

    /**
     * The loaded record; its content is JSON for a list of SaveContentItem, and doSave rewrites
     * that content before updating the database.
     */
    private SaveDbData currentSaveDbData;

    private PhotoView bdImg;
    private LinearLayout but_bd_layout;
    private LinearLayout but_copy_layout;
    private LinearLayout but_export_layout;
    private LinearLayout but_gono_layout;

    /**
     * Id of the first content item; initView looks it up to find the image path, so it must be set
     * before initView runs.
     */
    private String currentItemId;

    private LinearLayout bdContent;
    private ImageView bd_img;
    private TextView bd_txt;
    /**
     * Whether the comparison panel bdContent is visible; flipped by the compare button and read by
     * updateCompareButton.
     */
    private boolean bd_is_show = false;

    private EditText title;
    private TextView save;
    private TextView id_card_copy;
    private TextView address_copy;
    private TextView name_copy;
    private String dbId;
    /**
     * Parsed content items; only index 0 is ever read or written, so an empty list throws in
     * get(0), which onCreate and doSave catch and report as a toast.
     */
    private List<SaveContentItem> currentItems;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // All of onCreate sits in one try, so a missing record, bad JSON or an empty item list
        // ends in a toast of the exception message; fields assigned before the failure stay
        // assigned.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.result_id_card_activity);
            this.activity = this;
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().hide();
            }
            // Status bar styling has its own empty catch so that a failure there does not stop the
            // record from loading.
            try {
                DeviceUtils.setStatusBarFullTransparent(activity);
                //这里判断一下版本，android 6.0 才开始支持修改状态栏颜色，所以这里小于6.0就不设置啦。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().setStatusBarColor(Color.WHITE);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } catch (Throwable throwable) {

            }
            this.dbId = activity.getIntent().getStringExtra("id");
            this.currentSaveDbData = DBUtils.getById(activity, this.dbId);

            this.currentItems = GsonUtil.stringToList(this.currentSaveDbData.getContent(), SaveContentItem.class);
            // currentItemId must be set before initView, which uses it to decode the image file.
            this.currentItemId = currentItems.get(0).getId();

            // initView must also run before the setText calls below, because it assigns the
            // EditText fields they write to.
            initView();

            // The first item's content is parsed again, this time into IdCardItem; routing each
            // getter through words() keeps a field missing from the JSON from throwing.
            IdCardItem itemItemBean = GsonUtil.stringToBean(this.currentItems.get(0).getContent(), IdCardItem.class);

            this.name.setText(words(itemItemBean.get姓名()));
            this.sex.setText(words(itemItemBean.get性别()));
            this.mz.setText(words(itemItemBean.get民族()));
            this.borth.setText(words(itemItemBean.get出生()));
            this.address.setText(words(itemItemBean.get住址()));
            this.id_card.setText(words(itemItemBean.get公民身份号码()));
            // The title comes from the record itself, not from the item JSON, and doSave writes it
            // back as a separate argument.
            this.title.setText(this.currentSaveDbData.getTitle());
        } catch (Throwable throwable) {
            Toast.makeText(this.activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        this.name = this.findViewById(R.id.name);
        this.sex = this.findViewById(R.id.sex);
        this.mz = this.findViewById(R.id.mz);
        this.borth = this.findViewById(R.id.borth);
        this.address = this.findViewById(R.id.address);
        this.id_card = this.findViewById(R.id.id_card);

        this.bdImg = this.findViewById(R.id.bdImg);

        this.bdContent = this.findViewById(R.id.bdContent);

        this.bd_txt = this.findViewById(R.id.bd_txt);

        this.bd_img = this.findViewById(R.id.bd_img);

        this.but_bd_layout = this.findViewById(R.id.but_bd_layout);

        this.title = this.findViewById(R.id.title);

        this.save = this.findViewById(R.id.save);

        this.but_copy_layout = this.findViewById(R.id.but_copy_layout);

        this.but_export_layout = this.findViewById(R.id.but_export_layout);

        this.but_gono_layout = this.findViewById(R.id.but_gono_layout);

        this.id_card_copy = this.findViewById(R.id.id_card_copy);

        this.address_copy = this.findViewById(R.id.address_copy);

        this.name_copy = this.findViewById(R.id.name_copy);

        // Showing the panel plays the move_in animation before making bdContent visible; hiding it
        // is immediate, with no animation. Both paths then restyle the button.
        this.but_bd_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bd_is_show = !bd_is_show;

                if (bd_is_show) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.move_in);
                    bdContent.startAnimation(animation);
                    bdContent.setVisibility(LinearLayout.VISIBLE);
                } else {
                    bdContent.setVisibility(LinearLayout.GONE);
                }

                updateCompareButton();
            }
        });
        this.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        this.but_copy_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the six fields in on-screen order with CRLF between them and none after
                // the last; the export handler builds the identical string.
                String targetString = name.getText().toString() + "\r\n"
                        + sex.getText().toString() + "\r\n"
                        + mz.getText().toString() + "\r\n"
                        + borth.getText().toString() + "\r\n"
                        + address.getText().toString() + "\r\n"
                        + id_card.getText().toString();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("successful", targetString));
                Toast.makeText(activity, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        this.but_export_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String targetString = name.getText().toString() + "\r\n"
                        + sex.getText().toString() + "\r\n"
                        + mz.getText().toString() + "\r\n"
                        + borth.getText().toString() + "\r\n"
                        + address.getText().toString() + "\r\n"
                        + id_card.getText().toString();
                // Hands the same text, through a chooser, to any app that accepts a plain-text
                // ACTION_SEND.
                Intent textIntent = new Intent();
                textIntent.setAction(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_TEXT, targetString);
                Intent share_intent = Intent.createChooser(textIntent, "导出");
                startActivity(share_intent);
            }
        });

        this.but_gono_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a single-image gallery picker with free-style crop, no compression and no
                // rotation, locked to portrait, that returns as soon as an image is picked. The
                // picker is built on MainActivity.activity and this screen finishes straight
                // after, so request code 1003 is answered outside this class.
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
                        .forResult(1003);
                finish();
            }
        });

        this.findViewById(R.id.ivNavigateBefore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 住址 复制按钮
         */
        this.address_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将文本内容放到系统剪贴板里。
                String text = address.getText().toString();
                // Each per-field copy button copies only that EditText's current text, including
                // edits that have not been saved.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("successful", text));
                Toast.makeText(activity, "住址复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        this.name_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将文本内容放到系统剪贴板里。
                String text = name.getText().toString();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("successful", text));
                Toast.makeText(activity, "姓名复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        this.id_card_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将文本内容放到系统剪贴板里。
                String text = id_card.getText().toString();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("successful", text));
                Toast.makeText(activity, "身份号码复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        // Decodes the first item's image from its stored path; bdCurrentBitmap keeps it so center
        // can measure the bitmap. A null from getCurrentItem throws here and ends in onCreate's
        // toast.
        Bitmap bitmap = BitmapFactory.decodeFile(getCurrentItem(currentItemId).getPath());
        this.bdImg.setImageBitmap(bitmap);
        this.bdCurrentBitmap = bitmap;
    }

    /**
     * Default animation style handed to the gallery picker.
     */
    private PictureWindowAnimationStyle mWindowAnimationStyle = new PictureWindowAnimationStyle();

    /**
     * The words of one field; "" for a field the recognition did not return.
     */
    private static String words(IdCardItemItem item) {
        return item == null ? "" : item.getWords();
    }

    /**
     * Linear search of currentItems by id; returns the first match, or null when none matches. The
     * id is the receiver of equals, so a null id throws NullPointerException instead of returning
     * null.
     */
    private SaveContentItem getCurrentItem(String id) {
        for (SaveContentItem currentItem : this.currentItems) {
            if (id.equals(currentItem.getId())) {
                return currentItem;
            }
        }
        return null;
    }

    /**
     * Re-parses the stored JSON of item 0 rather than building a new bean, so any properties not
     * set here keep their stored values. The six field objects are replaced with new ones whose
     * only set value is the typed words. Any throwable ends in the failure toast instead of the
     * success toast.
     */
    private void doSave() {
        try {
            IdCardItem itemItemBean = GsonUtil.stringToBean(this.currentItems.get(0).getContent(), IdCardItem.class);

            IdCardItemItem nameItem = new IdCardItemItem();
            nameItem.setWords(this.name.getText().toString());
            itemItemBean.set姓名(nameItem);

            IdCardItemItem sexItem = new IdCardItemItem();
            sexItem.setWords(this.sex.getText().toString());
            itemItemBean.set性别(sexItem);


            IdCardItemItem mzItem = new IdCardItemItem();
            mzItem.setWords(this.mz.getText().toString());
            itemItemBean.set民族(mzItem);

            IdCardItemItem borthItem = new IdCardItemItem();
            borthItem.setWords(this.borth.getText().toString());
            itemItemBean.set出生(borthItem);

            IdCardItemItem addressItem = new IdCardItemItem();
            addressItem.setWords(this.address.getText().toString());
            itemItemBean.set住址(addressItem);

            IdCardItemItem idCardItem = new IdCardItemItem();
            idCardItem.setWords(this.id_card.getText().toString());
            itemItemBean.set公民身份号码(idCardItem);

            // Item 0 must take its new JSON before the list is serialized on the next line, or the
            // record would keep the old field text.
            this.currentItems.get(0).setContent(GsonUtil.beanToString(itemItemBean));

            currentSaveDbData.setContent(GsonUtil.beanToString(this.currentItems));

            // The title is read from its EditText at this point, so a renamed title is stored by
            // the same update call as the content.
            DBUtils.update(activity, this.currentSaveDbData.getId(), this.currentSaveDbData.getContent(), title.getText().toString());
            Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
        } catch (Throwable throwable) {
            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upper bound on the x scale; CheckScale reverts to savedMatrix when a zoom goes past it.
     */
    static final float MAX_SCALE = 4.0f;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * matrix is the working transform; savedMatrix is the state CheckScale falls back to.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist;
    /**
     * Lower bound on the x scale, enforced by CheckScale.
     */
    float minScaleR = 0.1f;

    /**
     * 限制最大最小缩放比例
     */
    protected void CheckScale() {
        // p[0] is the x scale (Matrix.MSCALE_X), the only value checked, and the checks run only
        // in ZOOM mode. For example, 0.05 becomes setScale(0.1, 0.1), which replaces the whole
        // matrix and drops any translation; 5.0 copies savedMatrix back, undoing the step.
        float[] p = new float[9];
        matrix.getValues(p);
        if (mode == ZOOM) {
            if (p[0] < minScaleR) {
                matrix.setScale(minScaleR, minScaleR);
            }
            if (p[0] > MAX_SCALE) {
                matrix.set(savedMatrix);
            }
        }
    }

    /**
     * With both flags false, both deltas stay 0, so this call translates by (0, 0) and leaves
     * matrix unchanged.
     */
    protected void center() {
        center(false, false);
    }

    private Bitmap bdCurrentBitmap;
    /**
     * Gesture state: NONE, DRAG or ZOOM; CheckScale acts only when it is ZOOM.
     */
    private int mode = NONE;

    /**
     * 横向、纵向居中
     */
    private void center(boolean horizontal, boolean vertical) {
        // Switches the view to matrix scaling, then maps the bitmap bounds through a copy of
        // matrix. Because a copy is used, mapRect leaves matrix itself unchanged, and the mapped
        // rect gives the image's on-screen size and edges; bdCurrentBitmap must already be set.
        bdImg.setScaleType(ImageView.ScaleType.MATRIX);

        Matrix m = new Matrix();
        m.set(matrix);
        RectF rect = new RectF(0, 0, bdCurrentBitmap.getWidth(), bdCurrentBitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        // Content shorter than 400 is centered within 400: height 300 with top 20 gives deltaY =
        // (400 - 300) / 2 - 20 = 30. Taller content with a gap above moves up by top. Otherwise a
        // gap below is closed against bdImg.getHeight().
        if (vertical) {
            // 图片小于显示区域时上下居中
            if (height < 400) {
                deltaY = (400 - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < 400) {
                deltaY = bdImg.getHeight() - rect.bottom;
            }
        }

        // The same three cases, all against 400: width 300 with left 10 gives deltaX = 50 - 10 =
        // 40; left 15 on wider content gives -15; right 380 gives +20.
        if (horizontal) {
            // 图片小于显示区域时左右居中
            if (width < 400) {
                deltaX = (400 - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < 400) {
                deltaX = 400 - rect.right;
            }
        }
        // Only matrix changes here; the shift is applied after its existing transform.
        matrix.postTranslate(deltaX, deltaY);
    }

    private void updateCompareButton() {
        // Starts from the inactive look (black text, ic_bidui) and switches to #38b6ff and
        // ic_bidui_act only while the panel is shown, so every call fully sets both views.
        this.bd_txt.setTextColor(Color.parseColor("#FF000000"));
        this.bd_img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_bidui));


        if (bd_is_show) {
            this.bd_txt.setTextColor(Color.parseColor("#38b6ff"));
            this.bd_img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_bidui_act));
        }
    }
}
