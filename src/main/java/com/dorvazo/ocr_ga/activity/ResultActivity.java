/*
 * Shows the text recognized from one or more images and lets the user edit, save, copy or share
 * it. initResult picks one of three sources from the intent extras: a database record by id, the
 * history file, or JSON passed in. It flattens the result into resultMap. initView builds a
 * thumbnail strip from that map, and setItemClick makes one path current and fills the editor. The
 * current path then drives saveEdit, which writes edited text back to the store the result came
 * from, and the image panel, whose view takes drag and pinch gestures through a shared matrix.
 */
package com.dorvazo.ocr_ga.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.model.SaveDbData;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.FileTxtUtil;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.ResultOrc;
import com.dorvazo.ocr_ga.utils.ResultOrcItem;
import com.dorvazo.ocr_ga.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText textView;
    private ImageView vaildButImg;
    private TextView vaildButText;
    private ImageView copyButImg;
    private TextView copyButText;
    private ImageView sendButImg;
    private TextView sendButText;
    private RelativeLayout jcContainer;
    private ImageView imageView;
    /**
     * Path of the image whose text is in the editor. setItemClick sets it, and saveEdit and the
     * image panel read it. It stays empty until an entry is shown.
     */
    private String currentPath = "";
    private RelativeLayout relativeLayout;
    /**
     * Uses the same view id as imageView, so both fields point at one view: the large image panel
     * that takes gestures.
     */
    private ImageView vaildICutImgView;
    private LinearLayout mGallery;
    private LayoutInflater mInflater;

    /**
     * Keyed by image path in the result's order, so items with the same path collapse into one
     * entry and the last content read wins.
     */
    private Map<String, String> resultMap;
    private ResultOrc resultOrc;

    /**
     * Gesture state for the touch handler: DRAG after one finger goes down, ZOOM after a second
     * finger lands more than 10 px from the first, NONE after any finger lifts.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * matrix is the live transform of the panel. savedMatrix holds it as it was when the current
     * gesture began, so each move is applied from that start rather than added to the last move.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    // 两个手指的开始距离
    private float oldDist;
    private PointF start = new PointF();
    // 中点
    private PointF mid = new PointF();
    /**
     * Bounds that CheckScale applies to the x scale read back from matrix during a zoom.
     */
    float minScaleR = 0.1f;
    static final float MAX_SCALE = 4f;

    DisplayMetrics dm;
    /**
     * Decoded from a drawable in onCreate and used only for its size when center maps bounds.
     */
    Bitmap bitmap;

    /**
     * Null or empty for a fresh result, which makes back return to MainActivity.
     */
    String from="";

    /**
     * The ocr_flow record shown when the screen is opened with an "id", else null.
     */
    private SaveDbData saveDbData;
    /**
     * The record's items parsed from its content; saveEdit edits these and writes them back as the
     * record's new content.
     */
    private List<SaveContentItem> saveContentItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // 隐藏标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mInflater = LayoutInflater.from(this);

        textView = findViewById(R.id.textContent);
        vaildButImg = findViewById(R.id.vaildBut_img);
        vaildButText = findViewById(R.id.vaildBut_text);
        copyButImg = findViewById(R.id.copyBut_img);
        copyButText = findViewById(R.id.copyBut_text);
        sendButImg = findViewById(R.id.send_but_img);
        sendButText = findViewById(R.id.send_but_text);
        jcContainer = findViewById(R.id.jc_container);
        imageView = findViewById(R.id.vaildICutImg);
        imageView.setVisibility(View.INVISIBLE);

        vaildICutImgView = findViewById(R.id.vaildICutImg);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        findViewById(R.id.back_text_result).setOnClickListener(this);
        findViewById(R.id.result_save).setOnClickListener(this);
        findViewById(R.id.copyBut).setOnClickListener(this);
        findViewById(R.id.vaildBut).setOnClickListener(this);
        findViewById(R.id.send_but).setOnClickListener(this);


        relativeLayout = findViewById(R.id.valid_img);

        // initResult must run before initView and the loop below, since both read resultMap.
        initResult();

        initView();

        vaildICutImgView.setImageMatrix(matrix);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ban);

        initCutImg();

        /**
         * 把第一个显示在画面
         */
        for (Map.Entry<String, String> stringStringEntry : resultMap.entrySet()) {
            setItemClick(stringStringEntry.getKey());
            break;
        }

    }

    private void initResult() {
        Intent intent =getIntent();
        // When "from" is history, "result" is compared with record ids; in the last branch it is
        // parsed as JSON. With an "id" extra it is not read.
        String result = intent.getStringExtra("result");
        from = intent.getStringExtra("from");
        String id = intent.getStringExtra("id");
        if (id != null) {
            // A stored record: each of its images becomes an item of the shown result.
            saveDbData = DBUtils.getById(this, id);
            saveContentItems = GsonUtil.stringToList(saveDbData.getContent(), SaveContentItem.class);
            resultOrc = new ResultOrc();
            resultOrc.setId(id);
            List<ResultOrcItem> items = new ArrayList<>();
            for (SaveContentItem saveContentItem : saveContentItems) {
                ResultOrcItem item = new ResultOrcItem();
                item.setPath(saveContentItem.getPath());
                item.setContent(saveContentItem.getContent());
                items.add(item);
            }
            resultOrc.setResultOrcItems(items);
        } else if("history".equals(from)){
            String file = getString(R.string.history_txt);
            /**
             * 文件存储路径
             */
            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file;
            String istr = FileTxtUtil.read(savePath);
            List<ResultOrc> list = new ArrayList<>();
            //如果ResultOrc列表不为空
            if (istr != null && !istr.equals("")) {
                list = GsonUtil.stringToList(istr, ResultOrc.class);
            }
            // A match replaces result with that record's JSON, so the parse below reads the stored
            // copy. With no match the extra is parsed as it came; if several records share the id,
            // the last one wins.
            for (ResultOrc resultOrc : list) {
                if(resultOrc.getId().equals(result)){
                    result = GsonUtil.beanToString(resultOrc);
                }
            }
            resultOrc = GsonUtil.stringToBean(result, ResultOrc.class);
        }else{
            resultOrc = GsonUtil.stringToBean(result, ResultOrc.class);
            // A fresh result is written to the history file once, here, before the screen is
            // built; a screen rebuilt with the same result (for example on rotation) adds nothing.
            saveFile(resultOrc);
        }
        //循环添加图片和内容
        if (resultOrc != null) {
            List<ResultOrcItem> resultOrcItems = resultOrc.getResultOrcItems();
            // Built only when resultOrc is non-null; otherwise resultMap stays null.
            resultMap = new LinkedHashMap<>(resultOrcItems.size());
            for (ResultOrcItem resultOrcItem : resultOrcItems) {
                resultMap.put(resultOrcItem.getPath(), resultOrcItem.getContent());
            }
        }
    }

    private void initView() {
        try{
            // 初始化View
            mGallery = findViewById(R.id.id_gallery);
            // k marks the first item, so only the first thumbnail gets the selected background,
            // matching the entry onCreate shows first.
            int k=0;
            for (Map.Entry<String, String> stringStringEntry : resultMap.entrySet()) {
                final String path = stringStringEntry.getKey();
                View view = mInflater.inflate(R.layout.result_image_item, mGallery, false);
                ImageView imageView = view.findViewById(R.id.result_image_item_id);

                // Thumbnails are decoded at 200x200 and rotated by the degree read for the same
                // path. One image that fails still leaves its item and the later ones.
                try {
                    Bitmap smallBitmap = Utils.decodeBitmap(path,200,200);
                    int degree = Utils.getPictureDegree(path);
                    imageView.setImageBitmap(Utils.rotateBitmap(degree,smallBitmap));
                } catch (Exception e) {
                    Toast.makeText(ResultActivity.this,"图片错误",Toast.LENGTH_SHORT).show();
                }
                if(k==0){
                    imageView.setBackgroundResource(R.drawable.shape_gray_square_bg);
                    k=100;
                }

                //获得所有的layout
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the selection from every item before marking the tapped one. Each
                        // inflated item must be a LinearLayout whose first child is the thumbnail,
                        // or the casts throw.
                        int count = mGallery.getChildCount();
                        LinearLayout iv;
                        ImageView iv2;
                        for (int i = 0; i < count; i++) {
                            //获得layout
                            iv = (LinearLayout) mGallery.getChildAt(i);
                            //获得imageview
                            iv2=(ImageView)iv.getChildAt(0);
                            iv2.setBackgroundResource(0);
                        }
                        v.setBackgroundResource(R.drawable.shape_gray_square_bg);
                        int degree = Utils.getPictureDegree(path);
                        // The panel gets a 780x1080 decode, larger than the 200x200 thumbnail,
                        // rotated by the same degree; setItemClick then swaps the editor text to
                        // this path.
                        Bitmap smallBitmap = Utils.decodeBitmap(path,780,1080);
                        Bitmap bitmap= Utils.rotateBitmap(degree,smallBitmap);
                        vaildICutImgView.setImageBitmap(bitmap);
                        setItemClick(path);
                    }
                });
                mGallery.addView(view);
            }
        }catch (Exception e){
            Toast.makeText(ResultActivity.this,"图片错误",Toast.LENGTH_SHORT).show();
        }

    }

    private void setItemClick(String path) {
        String content = resultMap.get(path);
        currentPath = path;
        textView.setText(content);
    }

    /**
     * Adds a fresh result to the history file unless a record with the same id is already there.
     * The whole list is read, changed in memory and written back.
     */
    private void saveFile(ResultOrc resultOrc) {
        Utils.jxResult(resultOrc);
        String file = getString(R.string.history_txt);
        /**
         * 文件存储路径
         */
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file;
        String istr = FileTxtUtil.read(savePath);
        List<ResultOrc> resultOrcs = new ArrayList<>();
        //如果ResultOrc列表不为空
        if (istr != null && !istr.equals("")) {
            resultOrcs = GsonUtil.stringToList(istr, ResultOrc.class);
        }
        for (ResultOrc orc : resultOrcs) {
            if (resultOrc.getId().equals(orc.getId())) {
                return;
            }
        }
        // The new record goes first, so the file stays newest first: file [B, A] plus C gives
        // [C, B, A].
        //倒序逆序
        resultOrcs.add(0, resultOrc);
        FileTxtUtil.write(savePath, GsonUtil.beanToString(resultOrcs));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_text_result:
                // A fresh result has no "from", so back brings MainActivity forward with
                // FLAG_ACTIVITY_CLEAR_TOP before this screen closes.
                if(from==null||"".equals(from)){
                    Intent intent1 = new Intent();
                    intent1.setClass(this, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                }
                finish();
                break;
            case R.id.result_save:
                saveEdit();
                break;
            case R.id.copyBut:
                setActive(R.id.copyBut);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("successful", textView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show();
                // Height 0 and weight 0 collapse the image panel, so copying also closes it.
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 0);
                relativeLayout.setLayoutParams(layoutParams2);
                imageView.setVisibility(View.INVISIBLE);
                break;
            case R.id.vaildBut:
                setActive(R.id.vaildBut);
                // The visibility is read once, before either branch changes it, so showing the
                // panel in the first branch does not make the second branch hide it again.
                int visibility = imageView.getVisibility();
                if (visibility == View.INVISIBLE) {
                    //赋予高度
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            0, 6);
                    relativeLayout.setLayoutParams(layoutParams);
                    relativeLayout.setBackgroundResource(R.color.colorAccent);
                    imageView.setVisibility(View.VISIBLE);

                    mGallery = findViewById(R.id.id_gallery);
                }
                if (visibility == View.VISIBLE) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            0, 0);
                    relativeLayout.setLayoutParams(layoutParams);
                    imageView.setVisibility(View.INVISIBLE);

                    // Hiding the panel also undoes the highlight setActive just gave this
                    // button.
                    vaildButImg.setImageResource(R.drawable.bd);
                    vaildButText.setTextColor(Color.parseColor("#8a8a8a"));
                }
                // After either branch the current image is decoded at 780x1080 into the panel,
                // even when it was just hidden.
                int degree = Utils.getPictureDegree(currentPath);
                Bitmap bitmap= Utils.decodeBitmap(currentPath,780,1080);
                bitmap= Utils.rotateBitmap(degree,bitmap);
                imageView.setImageBitmap(bitmap);
                jcContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 0));
                break;
            case R.id.send_but:
                setActive(R.id.send_but);
                imageView.setVisibility(View.INVISIBLE);
                jcContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 0));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Appending "" turns the editable text into a plain String for the extra.
                intent.putExtra(Intent.EXTRA_TEXT, textView.getText() + "");
                startActivity(Intent.createChooser(intent, "导出"));
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 0);
                relativeLayout.setLayoutParams(layoutParams3);
                imageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * 保存串改
     */
    private void saveEdit() {
        if (saveDbData != null) {
            // The edited text goes back into the record's item for the current image.
            for (SaveContentItem saveContentItem : saveContentItems) {
                // Every item with the current path is updated, not only the first.
                if (currentPath.equals(saveContentItem.getPath())) {
                    saveContentItem.setContent(textView.getText().toString());
                }
            }
            resultMap.put(currentPath, textView.getText().toString());
            // The title is passed back unchanged; only the content is replaced.
            DBUtils.update(this, saveDbData.getId(), GsonUtil.beanToString(saveContentItems), saveDbData.getTitle());
            Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
            return;
        }
        String file = getString(R.string.history_txt);
        /**
         * 文件存储路径
         */
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file;
        String istr = FileTxtUtil.read(savePath);
        List<ResultOrc> resultOrcs = new ArrayList<>();
        //如果ResultOrc列表不为空
        if (istr != null && !istr.equals("")) {
            resultOrcs = GsonUtil.stringToList(istr, ResultOrc.class);
        }

        // Only the record with this screen's id changes, and within it only the first item with
        // the current path. The map is updated only when such an item is found, but the list is
        // written back either way.
        for (ResultOrc orc : resultOrcs) {
            if(resultOrc.getId().equals(orc.getId())){
                List<ResultOrcItem> resultOrcItems = orc.getResultOrcItems();
                if(resultOrcItems!=null&&!resultOrcItems.isEmpty()){
                    for (ResultOrcItem resultOrcItem : resultOrcItems) {
                        if(currentPath.equals(resultOrcItem.getPath())){
                            resultOrcItem.setContent(textView.getText().toString());
                            resultMap.put(currentPath,textView.getText().toString());
                            break;
                        }
                    }
                }
            }
        }

        FileTxtUtil.write(savePath, GsonUtil.beanToString(resultOrcs));
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置活动状态
     *
     * @param id
     */
    private void setActive(int id) {
        // Resets all three buttons to grey, then highlights the one matching id; an id not listed
        // leaves all three grey.
        vaildButImg.setImageResource(R.drawable.bd);
        vaildButText.setTextColor(Color.parseColor("#8a8a8a"));
        copyButImg.setImageResource(R.drawable.copy);
        copyButText.setTextColor(Color.parseColor("#8a8a8a"));
        sendButImg.setImageResource(R.drawable.dc);
        sendButText.setTextColor(Color.parseColor("#8a8a8a"));
        switch (id) {
            case R.id.vaildBut:
                vaildButImg.setImageResource(R.drawable.bd_c);
                vaildButText.setTextColor(Color.parseColor("#008577"));
                break;
            case R.id.copyBut:
                copyButImg.setImageResource(R.drawable.copy_c);
                copyButText.setTextColor(Color.parseColor("#008577"));
                break;
            case R.id.send_but:
                sendButImg.setImageResource(R.drawable.dc_c);
                sendButText.setTextColor(Color.parseColor("#008577"));
                break;
        }
    }

    private void initCutImg() {
        vaildICutImgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
                // for any finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // 主点按下
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        break;
                    // 副点按下
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // A second finger within 10 px of the first is ignored, which keeps
                        // oldDist away from zero before it becomes a divisor.
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                        break;



                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture. A finger still down moves nothing until
                    // a fresh ACTION_DOWN starts a new drag.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 是一个手指拖动
                        if (mode == DRAG) {
                            matrix.set(savedMatrix);
                            // The offset is measured from where the finger went down and applied
                            // to savedMatrix. A finger 30 px right of start moves the image 30 px,
                            // however many events came between.
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        }
                        // 两个手指滑动
                        else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                // Scale is relative to the distance at the second touch: 100 px
                                // growing to 150 px gives 1.5 about the midpoint saved then.
                                float scale = newDist / oldDist;
                                matrix.postScale(scale, scale, mid.x, mid.y);// 縮放
                            }
                        }
                        break;
                }
                // The matrix is handed to the view before CheckScale and center adjust it.
                view.setImageMatrix(matrix);
                CheckScale();
                center();
                // Returning true consumes the event, so the view keeps receiving the gesture's
                // later events.
                return true;
            }

            /**
             * 两点的距离
             *
             */
            private float spacing(MotionEvent event) {
                // Reads pointers 0 and 1, so two touches must be down: for (0,0) and (30,40) it
                // returns 50.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            /**
             * 两点的中点
             *
             */
            private void midPoint(PointF point, MotionEvent event) {
                // For (0,0) and (30,40) the midpoint is (15,20).
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }

        });

    }

    /**
     * 限制最大最小缩放比例
     *
     */
    protected void CheckScale() {

        // f[0] is the matrix's x scale. During a zoom, a scale below minScaleR turns matrix into a
        // bare 0.1 scale, dropping any translation. A scale above MAX_SCALE returns matrix to the
        // gesture's starting state.
        final float[] f = new float[9];
        matrix.getValues(f);
        if (mode == ZOOM) {
            // 不小于最小缩放比例
            if (f[0] < minScaleR) {
                matrix.setScale(minScaleR, minScaleR);
            }
            if (f[0] > MAX_SCALE) {
                matrix.set(savedMatrix);
            }
        }

    }

    /**
     * 剪切图片居中
     */
    protected void center() {
        center(false, false);
    }

    /**
     * 剪切图片位置算法
     *
     * @param horizontal
     * @param vertical
     */
    private void center(boolean horizontal, boolean vertical) {
        // Switches the panel to matrix scaling, which setImageMatrix needs before its matrix
        // affects drawing.
        vaildICutImgView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix m = new Matrix();
        m.set(matrix);
        // The bitmap field's bounds mapped through matrix give the drawn size and edges.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;

        // With height 200 and top 50, the image is centered in a 400 px box: deltaY = (400 - 200)
        // / 2 - 50 = 50. A taller image is pulled up to top 0, or moved so its bottom meets the
        // view's height.
        if (vertical) {
            final int screenHeight = 400;

            /**
             * 如果图片高小于框值高
             */
            if (height < screenHeight) {
                deltaY = (screenHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < screenHeight) {
                deltaY = vaildICutImgView.getHeight() - rect.bottom;
            }
        }

        // The same rule runs across a 400 px width: width 100 with left 20 gives deltaX = (400 -
        // 100) / 2 - 20 = 130.
        if (horizontal) {
            int width0 = 400;
            if (width < width0) {
                deltaX = (width0 - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < width0) {
                deltaX = width0 - rect.right;
            }
        }
        // center() passes false for both flags, so both deltas stay 0 and this translate leaves
        // matrix unchanged.
        matrix.postTranslate(deltaX, deltaY);
    }

    @Override
    public void onBackPressed() {
        // Matches the back text: a fresh result returns to MainActivity before this screen closes.
        if(from==null||"".equals(from)){
            Intent intent1 = new Intent();
            intent1.setClass(this, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
        }
        finish();
    }
}
