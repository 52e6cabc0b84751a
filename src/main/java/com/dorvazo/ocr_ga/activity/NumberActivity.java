/*
 * Shows one saved record's recognised text as editable rows and lets the user copy, share and save
 * it. onCreate reads the "id" extra, loads the record through DBUtils and parses its content JSON
 * into a list of SaveContentItem, selecting the first one. initView wires the buttons, shows the
 * selected item's image and builds a thumbnail strip. initNumberList builds one row per OcrItem.
 * The fields currentItems and currentItemId are shared by all of these. Row i must match OcrItem
 * i, because saving and switching write edits back by index.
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
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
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
import com.dorvazo.ocr_ga.model.OcrItem;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.model.SaveDbData;
import com.dorvazo.ocr_ga.other.GlideEngine;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.DeviceUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.photoview.PhotoView;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.scwang.smart.refresh.layout.util.SmartUtil;

import java.util.List;

public class NumberActivity extends AppCompatActivity {
    private LinearLayout number_content,img_list,bdContent,img_list_content;
    private Activity activity;
    private ImageView bd_img;
    private TextView bd_txt,save;
    private boolean bd_is_show=false;
    private PhotoView bdImg; //移动缩放的View
    private Bitmap bdCurrentBitmap; //当前图片的Bitmap
    static final float MAX_SCALE=4.0f;//最大缩放级别
    private Matrix matrix = new Matrix();// 移动的矩阵（核心类）
    private Matrix savedMatrix = new Matrix();// 用于记录一些矩阵
    private PointF start = new PointF();// 开始点
    private PointF mid = new PointF();// 2手指的中点
    private int mode = NONE;  //移动类型
    private static final int NONE = 0;  //非
    private static final int DRAG = 1;  //拖动
    private static final int ZOOM = 2;  //缩放
    private float oldDist; //用来实现两点缩放的参数
    private String dbId,currentItemId; //数据库中ID
    private SaveDbData currentSaveDbData;//数据库中数据封装层
    private List<SaveContentItem> currentItems; //数据库中数据内容封装对象
    float minScaleR=0.1f;  //最小缩放界限
    private LinearLayout but_bd_layout,but_copy_layout,but_export_layout,but_gono_layout; //底部按钮
    private EditText title;
    private PictureWindowAnimationStyle mWindowAnimationStyle = new PictureWindowAnimationStyle(); //样式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup, such as no record, an empty item list or bad JSON, is caught
        // and shown as a toast with the exception message; the screen may then be only partly
        // built.
        try {
            super.onCreate(savedInstanceState);
            setTheme(R.style.MyEditText);
            setContentView(R.layout.number_activity);
            activity = this;
            if (this.getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            // Status-bar styling errors are swallowed so they cannot stop the rest of setup.
            try {
                DeviceUtils.setStatusBarFullTransparent(activity);
                // The light status bar flag needs API 23 (M); older versions get only the
                // transparency set by DeviceUtils.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().setStatusBarColor(Color.WHITE);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } catch (Throwable e) {
            }
            Intent intent=activity.getIntent();  //获取主页面传过来的ID：用这ID在数据库中获取到当前对象。
            dbId=intent.getStringExtra("id");
            currentSaveDbData= DBUtils.getById(activity,dbId);
            currentItems= GsonUtil.stringToList(currentSaveDbData.getContent(),SaveContentItem.class);
            // currentItemId must be set before initView, because initView decodes that item's
            // image and the thumbnail strip marks it as selected; an empty list throws here and
            // ends in the outer catch.
            currentItemId=currentItems.get(0).getId();
            initView();  //初始化视图
            title.setText(currentSaveDbData.getTitle());
            initNumberList(); //初始化列表(主要是数据框)
            // The thumbnail strip is made visible only when the record holds more than one image.
            if(currentItems.size() > 1) //当有多张图片时，显示图片列表
                img_list_content.setVisibility(View.VISIBLE);
        } catch (Throwable throwables) {
            Toast.makeText(activity,throwables.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化列表（主要是数据框）
     */
    private void initNumberList(){
        // Cleared first because this runs again on every thumbnail switch, which would otherwise
        // append rows.
        number_content.removeAllViews(); //清空列表
        // When the content is null or empty no rows are built, so copy and export produce an empty
        // string and saving changes nothing.
        if(getCurrentItem(currentItemId).getContent()!=null && !"".equals(getCurrentItem(currentItemId).getContent())){
            List<OcrItem> list = GsonUtil.stringToList(getCurrentItem(currentItemId).getContent(),OcrItem.class);
            for (OcrItem item:list){
                LinearLayout layout = new LinearLayout(activity); //new 行
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); //整行的布局样式
                layout.setOrientation(LinearLayout.HORIZONTAL); //水平布局
                layout.setLayoutParams(layoutParams); //设置布局样式

                EditText num= new EditText(this); //new输入框
                // Width 0 with weight 1 lets the text box take all the row width that the copy
                // button leaves.
                LinearLayout.LayoutParams numParam = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f); //输入框布局
                numParam.rightMargin= SmartUtil.dp2px(20); //右边框
                // Null words show as an empty box, not the text "null".
                num.setText(item.getWords() == null ? "" : item.getWords()); //内容
                num.setLayoutParams(numParam); //布局样式

                TextView copy = new TextView(this); //复制按钮
                LinearLayout.LayoutParams copyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); //复制按钮布局样式
                copy.setPadding(SmartUtil.dp2px(6),SmartUtil.dp2px(6),SmartUtil.dp2px(6),SmartUtil.dp2px(6)); //内边距
                copy.setText("复制"); //内容
                copy.setBackground(getResources().getDrawable(R.drawable.ripple_with_color_mask)); //点击特效
                copy.setLayoutParams(copyParam); //设置样式
                copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads child 0 of its own row, the EditText, so it copies the text as
                        // currently edited rather than the original recognised words.
                        EditText edt= (EditText) ((LinearLayout)v.getParent()).getChildAt(0);
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("successful",edt.getText()));
                        Toast.makeText(activity,"复制成功！", Toast.LENGTH_SHORT).show();
                    }
                });
                layout.addView(num); //将输入框添加到行视图中
                layout.addView(copy); //将复制按钮添加到行视图中
                number_content.addView(layout); //将行视图添加到要显示的整个列表中。
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initView(){
        number_content = findViewById(R.id.number_content);
        img_list = findViewById(R.id.img_list);
        bdImg = findViewById(R.id.bdImg);
        bdContent = findViewById(R.id.bdContent);
        bd_txt = findViewById(R.id.bd_txt);
        bd_img = findViewById(R.id.bd_img);
        but_bd_layout = findViewById(R.id.but_bd_layout);
        title = findViewById(R.id.title);
        save = findViewById(R.id.save);
        but_copy_layout = findViewById(R.id.but_copy_layout);
        img_list_content= findViewById(R.id.img_list_content);
        but_export_layout= findViewById(R.id.but_export_layout);
        but_gono_layout= findViewById(R.id.but_gono_layout);
        // Toggles the bdContent panel; the move_in animation plays only when the panel is shown,
        // and updateCompareButton then syncs the button's colour and icon.
        but_bd_layout.setOnClickListener(new View.OnClickListener() { //底部按钮点击事件
            @Override
            public void onClick(View v) {
                bd_is_show=!bd_is_show;
                if(bd_is_show){//如果为true
                    Animation move_in = AnimationUtils.loadAnimation(activity, R.anim.move_in);
                    bdContent.startAnimation(move_in);
                    bdContent.setVisibility(View.VISIBLE);
                }else{ //如果为F
                    bdContent.setVisibility(View.GONE);
                }
                updateCompareButton();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {//保存按钮
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        // Joins every row's text with "\r\n", including after the last one: rows "12" and "34"
        // give "12\r\n34\r\n". It relies on each row's child 0 being the EditText built in
        // initNumberList.
        but_copy_layout.setOnClickListener(new View.OnClickListener() { //复制按钮
            @Override
            public void onClick(View v) {
                String str="";
                for (int i = 0;i<number_content.getChildCount();i++) {
                    str+= ((EditText)((LinearLayout)number_content.getChildAt(i)).getChildAt(0)).getText().toString()+"\r\n";
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("successful",str));
                Toast.makeText(activity,"复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        // Builds the same joined text as the copy button and hands it to a system chooser through
        // ACTION_SEND as plain text.
        but_export_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str="";
                for (int i = 0;i<number_content.getChildCount();i++) {
                    str+= ((EditText)((LinearLayout)number_content.getChildAt(i)).getChildAt(0)).getText().toString()+"\r\n";
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                Intent chooserIntent = Intent.createChooser(shareIntent, "导出");
                startActivity(chooserIntent);
            }
        });
        but_gono_layout.setOnClickListener(new View.OnClickListener() {//完成按钮
            @Override
            public void onClick(View v) {
                // The picker is started from MainActivity.activity, so result code 1005 goes to
                // that activity; this is what lets this screen finish right after launching it.
                PictureSelector.create(MainActivity.activity).openGallery(PictureMimeType.ofImage())
                        .isWeChatStyle(true)//微信风格
                        .enableCrop(true)// 是否裁剪
                        .freeStyleCropEnabled(true)
                        .loadImageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
                        .compress(false)// 是否压缩
                        .selectionMode(9)
                        .setPictureWindowAnimationStyle(mWindowAnimationStyle)// 自定义相册启动退出动画
                        .isSingleDirectReturn(true)
                        .rotateEnabled(false)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)// 竖屏
                        .forResult(1005);
                finish();
            }
        });
        findViewById(R.id.ivNavigateBefore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // decodeFile returns null when the path cannot be decoded, and the image view then shows
        // nothing; the bitmap is also kept in bdCurrentBitmap for center().
        Bitmap imageBitmap = BitmapFactory.decodeFile(getCurrentItem(currentItemId).getPath()); //获取图片
        bdImg.setImageBitmap(imageBitmap);//给图片赋值
        bdCurrentBitmap=imageBitmap;
        initListImage();//初始化图片集合
    }


    /**
     * Linear search over currentItems by id; returns null when nothing matches, and id must be
     * non-null because equals is called on it.
     */
    private SaveContentItem getCurrentItem(String id){
        for (SaveContentItem item:currentItems){
            if(id.equals(item.getId()))
                return item;
        }
        return null;
    }

    /**
     * 获取并保存数据
     */
    private void doSave() {
        try {
            // Re-parses the stored content so the edited words can be written back by row index;
            // rows were built from this same list in the same order.
            List<OcrItem> list= GsonUtil.stringToList(getCurrentItem(currentItemId).getContent(),OcrItem.class);
            for (int i=0;i<number_content.getChildCount();i++) {
                EditText item= (EditText)((LinearLayout)number_content.getChildAt(i)).getChildAt(0);
                list.get(i).setWords(item.getText().toString());
            }
            // The item is updated first and then the whole item list is serialised into the
            // record, so edits kept in memory for other items during thumbnail switches are saved
            // too.
            getCurrentItem(currentItemId).setContent(GsonUtil.beanToString(list));
            currentSaveDbData.setContent(GsonUtil.beanToString(currentItems));
            // The title comes from the editable title box, so renaming is saved along with the
            // content.
            DBUtils.update(activity,currentSaveDbData.getId(),currentSaveDbData.getContent(),title.getText().toString());
            Toast.makeText(activity,"保存成功", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(activity,"保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    //初始化集合布局
    private void initListImage(){
        // Rebuilt on each switch so that the blue marker moves to the newly selected thumbnail.
        img_list.removeAllViews();
        for (SaveContentItem item:currentItems){
            LinearLayout layout = new LinearLayout(activity);//new 图片列（主要写的是图片缩略图）
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SmartUtil.dp2px(60),SmartUtil.dp2px(60));  //布局样式
            layout.setOrientation(LinearLayout.VERTICAL); //垂直布局
            layout.setLayoutParams(layoutParams); //设置布局样式
            // The item id stored in the tag is what the click handler below reads to know which
            // item to switch to.
            layout.setTag(item.getId()); //储存ID
            ImageView imageView = new ImageView(activity); //缩略图
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); //填充方式
            LinearLayout.LayoutParams iptParam = new LinearLayout.LayoutParams(SmartUtil.dp2px(60),SmartUtil.dp2px(50)); //缩略图布局样式
            iptParam.gravity= Gravity.CENTER;//居中
            imageView.setLayoutParams(iptParam); //布局样式
            imageView.setPadding(SmartUtil.dp2px(2),SmartUtil.dp2px(2),SmartUtil.dp2px(2),SmartUtil.dp2px(2)); //内边距
            Bitmap bitmap=BitmapFactory.decodeFile(item.getPath());//获取图片
            // Scales and centre-crops the full image to 60x50 dp converted to pixels, matching the
            // size of the image view.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap,SmartUtil.dp2px(60),SmartUtil.dp2px(50));//改图片为缩略图
            imageView.setImageBitmap(bitmap); //给imageview 设置缩略图
            View sign=new View(activity); //选中时的样式
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(SmartUtil.dp2px(40),SmartUtil.dp2px(3));  //布局样式
            layoutParams2.gravity=Gravity.CENTER;
            sign.setLayoutParams(layoutParams2);
            // The margin is set after the params were attached, but it is the same object, so it
            // still applies at layout time.
            layoutParams2.topMargin=SmartUtil.dp2px(2);
            layout.addView(imageView); //将布局添加到集合
            // Only the selected item gets the coloured bar under its thumbnail.
            if(currentItemId.equals(item.getId())) {//当前选中项添加选中样式
                sign.setBackgroundColor(Color.parseColor("#38b6ff"));
                layout.addView(sign); //将布局添加到集合
            }
            img_list.addView(layout); //将布局添加到集合
            layout.setTag(item.getId()); //储存ID
            layout.setOnClickListener(new View.OnClickListener() { //点击事件
                @Override
                public void onClick(View v) {
                    // Before switching, the current rows are written back into the current item's
                    // content in memory only; nothing reaches the database until doSave.
                    List<OcrItem> list= GsonUtil.stringToList(getCurrentItem(currentItemId).getContent(),OcrItem.class); //将之前的数据保存
                    for (int i=0;i<number_content.getChildCount();i++) {
                        EditText item= (EditText)((LinearLayout)number_content.getChildAt(i)).getChildAt(0);
                        list.get(i).setWords(item.getText().toString());
                    }
                    getCurrentItem(currentItemId).setContent(GsonUtil.beanToString(list));
                    // After currentItemId changes, the image, the strip and the rows are rebuilt
                    // from the new item, in that order.
                    currentItemId= v.getTag().toString();//更换新数据
                    Bitmap imageBitmap = BitmapFactory.decodeFile(getCurrentItem(currentItemId).getPath()); //获取图片
                    bdImg.setImageBitmap(imageBitmap);//显示
                    bdCurrentBitmap=imageBitmap;
                    initListImage(); //初始化图片列表
                    initNumberList(); //初始化数据
                }
            });
        }

    }

    /**
     * 限制缩放范围：小于最小缩放级别时设为最小，大于最大缩放级别时还原
     */
    protected void CheckScale() {
        // Reads the nine matrix values and acts only while mode is ZOOM. An X scale below
        // minScaleR (0.1) is replaced by a plain 0.1 scale, and setScale also drops any
        // translation. An X scale above MAX_SCALE (4) restores savedMatrix, so a zoom to 5 returns
        // to the last saved state.
        float[] f = new float[9];//初始化九宫格
        matrix.getValues(f);//获取数值
        if (mode == ZOOM) {//缩放情况
            float x = f[Matrix.MSCALE_X]; //获取X方向缩放值
            if (x < minScaleR)
                matrix.setScale(minScaleR, minScaleR);//如果小于最小缩放级别
            if (f[Matrix.MSCALE_X] > MAX_SCALE)
                matrix.set(savedMatrix);//如果大于最大缩放级别
        }
    }

    /**
     * 横向、纵向居中
     */
    protected void center() {
        // With both flags false no offset is computed, so the only effect is switching bdImg to
        // MATRIX scale type.
        center(false, false);
    }

    /**
     * 横向、纵向居中
     *
     * @param horizontal
     *            ：是否水平居中
     * @param vertical
     *            : 是否垂直居中
     */
    private void center(boolean horizontal, boolean vertical) {
        bdImg.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix m = new Matrix();
        m.set(matrix);
        // Maps the bitmap bounds through a copy of the matrix to get the image's transformed
        // rectangle; bdCurrentBitmap must be non-null here.
        RectF rect = new RectF(0, 0, bdCurrentBitmap.getWidth(), bdCurrentBitmap.getHeight());
        m.mapRect(rect);

        float deltaX = 0, deltaY = 0;
        if (vertical) {
            // Vertical rule within a 400-unit height: a shorter image is centred, for example
            // height 200 with top 50 gives deltaY = (400-200)/2-50 = 50. Otherwise the top edge is
            // pulled up to 0, or the bottom edge is moved down.
            int screenHeight = 400;
            float height = rect.height();
            if (height < screenHeight) {
                deltaY = (screenHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < screenHeight) {
                deltaY = bdImg.getHeight() - rect.bottom;
            }
        }
        if (horizontal) {
            int screenWidth = 400;
            float width = rect.width();
            // Horizontal rule in the same way: a width of 1000 with left at 20 gives deltaX = -20,
            // which lines the left edge up with 0.
            if (width < screenWidth) {
                deltaX = (screenWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < screenWidth) {
                deltaX = screenWidth - rect.right;
            }
        }

        // The offset goes onto the shared matrix field; nothing in this method applies it to
        // bdImg.
        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 切换按钮
     */
    private void updateCompareButton() {
        //比对按钮状态切换
        bd_txt.setTextColor(Color.parseColor("#FF000000"));
        // Resets the button to black with the ic_bidui icon, then switches it to the blue active
        // colour and icon when the panel is shown.
        bd_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bidui));
        if(bd_is_show){
            bd_txt.setTextColor(Color.parseColor("#38b6ff"));
            bd_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bidui_act));
        }
    }

}
