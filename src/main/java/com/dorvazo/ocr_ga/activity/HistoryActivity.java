/*
 * Lists the saved OCR history as rows with a swipe menu, and lets the user open a record, delete
 * it, or change its title. initData reads a JSON file at the external storage root, named by a
 * string resource, into resultOrcList and sorts it by date; the adapter draws every row from that
 * list. Deleting rewrites the file without the record and reloads it, while the edit dialog sets a
 * title on the in-memory record and writes the whole list back. Row positions from clicks and
 * menus are used directly as indexes into resultOrcList, so the list must match what the adapter
 * shows. The bottom bar only recolours its three tabs, and the first tab also opens MainActivity.
 */
package com.dorvazo.ocr_ga.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.utils.FileTxtUtil;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.ResultOrc;
import com.dorvazo.ocr_ga.utils.ResultOrcItem;
import com.dorvazo.ocr_ga.utils.Utils;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself every listener: onCreate registers it for the bottom-bar clicks, and
 * initUiAndListener registers it for all list callbacks.
 */
public class HistoryActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener
        , SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {

    private SlideAndDragListView mListView;
    /**
     * One Toast is reused by toast(), so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast mToast;
    /**
     * Built in initMenu and given to the list in initUiAndListener, so initMenu has to run first.
     */
    private Menu mMenu;
    private ApplicationInfo mDraggedEntity;

    //底部控件
    private  LinearLayout sbContainer;  //识别
    private  LinearLayout historyContainer;  //历史记录
    private  LinearLayout settingContainer;  //设置

    private ImageView sbImg;  //识别
    private TextView sbText;

    private ImageView historyImg;  //历史记录
    private TextView historyText;

    private ImageView settingImg;  //设置
    private TextView settingText;

    /**
     * Starts empty so the adapter can count zero rows when no history file content exists.
     * initData and the delete path replace this list rather than changing it in place.
     */
    private List<ResultOrc> resultOrcList = new ArrayList<>(0);
    /**
     * Scratch list shared by every getView call; each call clears it before use, so it never
     * carries paths from one row into the next.
     */
    private List<String> alAddImgPath = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histroy);
        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }
        sbContainer = findViewById(R.id.sb_container);  //识别
        historyContainer = findViewById(R.id.history_container);  //历史记录
        settingContainer = findViewById(R.id.setting_container);  //设置
        sbImg = findViewById(R.id.sb_img);  //识别
        sbText = findViewById(R.id.sb_text);
        historyImg = findViewById(R.id.history_img);  //历史记录
        historyText = findViewById(R.id.history_text);
        settingImg = findViewById(R.id.setting_img);  //设置
        settingText = findViewById(R.id.setting_text);
        findViewById(R.id.sb_container).setOnClickListener(this);
        findViewById(R.id.history_container).setOnClickListener(this);
        findViewById(R.id.setting_container).setOnClickListener(this);
        // Data is loaded before the adapter is attached, so the first layout already sees the
        // records. The menu is built before the list is set up, because setMenu needs it.
        initData();
        initMenu();
        initUiAndListener();
        mToast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    /**
     * Fills resultOrcList from the history file and sorts it. If the file text is null or empty,
     * the current list is left as it is.
     */
    public void initData(){
        String txtName = getString(R.string.history_txt);
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ txtName;
        String datumJson = FileTxtUtil.read(filePath);
        if (datumJson!=null&&!datumJson.equals("")) {
            resultOrcList = GsonUtil.stringToList(datumJson,ResultOrc.class);
            // Sorts in place in ascending date order, oldest first, by parsing each record's date
            // string with strToDate.
            resultOrcList.sort(new Comparator<ResultOrc>() {
                @Override
                public int compare(ResultOrc u1, ResultOrc u2) {
                    return strToDate(u1.getDate()).compareTo(strToDate(u2.getDate()));
                }
            });
        }
    }

    /**
     * Parses text in the pattern year-month-day hour:minute:second. On a parse failure it prints
     * the stack trace and returns null. A new formatter is made on each call, so no formatter is
     * shared.
     */
    public static Date strToDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Both buttons use direction -1, so they appear on the same side of the row. They are 30
     * pixels wider than the dimension resource. Button 0 is delete and button 1 is edit, matching
     * the branches in onMenuItemClick.
     */
    public void initMenu(){
        mMenu = new Menu(true);
        // Create different menu items.
        mMenu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width)+30)
                .setBackground(Utils.getDrawable(this,R.drawable.btn_right0)).setText("删除")
                .setDirection(-1).setTextColor(Color.WHITE).setTextSize(14)
                .build());
        mMenu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) +30)
                .setBackground(Utils.getDrawable(this,R.drawable.btn_left1)).setText("编辑")
                .setDirection(-1).setTextColor(Color.WHITE).setTextSize(14)
                .build());
    }

    public void initUiAndListener() {
        mListView = findViewById(R.id.lv_edit);
        mListView.setMenu(mMenu);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnDragDropListener(this);
        mListView.setOnSlideListener(this);
        mListView.setOnMenuItemClickListener(this);
        mListView.setOnItemDeleteListener(this);
        mListView.setOnScrollListener(this);
    }

    /**
     * Adds one thumbnail of the image at path to the end of the row's image strip.
     */
    private void addImg(LinearLayout linearLayout,String path) {
        ImageView imgBackground = new ImageView(this);
        Bitmap bitmap = Utils.decodeBitmap(path ,150,150);
        imgBackground.setImageBitmap(bitmap);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(40, 40);
        imgBackground.setLayoutParams(layoutParams);

        //设置背景图片的位置
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The size is 48 dp in pixels. At a density of 2.0 this gives 96 pixels square, and the
        // 3-pixel left margin spaces the thumbnails apart.
        int size = (int)(48 * dm.density);
        // These params, not the 40x40 ones set on the view, reach addView, so the thumbnail's
        // size comes from the display density.
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(size, size);
        rLp.leftMargin = 3;
        linearLayout.addView(imgBackground,rLp);
    }


    /**
     * Reads resultOrcList on every call, so after the list is replaced or edited,
     * notifyDataSetChanged is all it takes to redraw.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        // Starts dragging the row whose position is stored as the view's tag
        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    mListView.startDrag((Integer) tag);
                }
                return false;
            }
        };

        @Override
        public int getCount() {
            return resultOrcList.size();
        }

        @Override
        public Object getItem(int position) {
            return resultOrcList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the record's hashCode, so two records with equal hash codes get
            // the same id.
            return resultOrcList.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CustomViewHolder holder;
            // A fresh row inflates the layout and keeps its two views in a holder stored as the
            // tag. A recycled row reuses that holder.
            if (convertView == null) {
                holder = new CustomViewHolder();
                convertView = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_custom, null);
                holder.txtName = convertView.findViewById(R.id.txt_item_edit);
                holder.linearLayout = convertView.findViewById(R.id.img_layout);
                convertView.setTag(holder);
            } else {
                holder = (CustomViewHolder) convertView.getTag();
            }

            ResultOrc item = (ResultOrc) getItem(position);

            List<ResultOrcItem>  resultOrcItems = item.getResultOrcItems();
            String title = "";
            // The fallback title is built only from the first item's stored OCR response, taken as
            // a JSON string. A JSONException is printed and leaves whatever title was built up to
            // that point.
            if(resultOrcItems!=null&&!resultOrcItems.isEmpty()){
                String content = resultOrcItems.get(0).getContent();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(content);
                    // The text is read only when errno reads as "0". The data value is taken as a
                    // string and parsed again as an object holding words_result.
                    if ("0".equals(jsonObject.getString("errno"))) {
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        JSONArray words_result = data.getJSONArray("words_result");
                        for (int j = 0; j < words_result.length(); j++) {
                            JSONObject json = (JSONObject) words_result.get(j);
                            if (!json.isNull("words")) {
                                String words = json.getString("words");
                                if(words!=null){
                                    // A line ending in a full stop gets a line break. For example,
                                    // "Hello." followed by "World" becomes "Hello.\r\nWorld".
                                    // Other lines are joined with nothing between them.
                                    if(words.endsWith("。")||words.endsWith(".")){
                                        words = words+ "\r\n";
                                    }
                                }
                                title  = title + words;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A recycled row view still holds the thumbnails of the record it showed before.
            holder.linearLayout.removeAllViews();
            alAddImgPath.clear();
            for (int i =0;resultOrcItems!=null&&i<resultOrcItems.size();i++){
                // alAddImgPath holds the paths of this row, so a given image path is added as a
                // thumbnail only once per record.
                if(!alAddImgPath.contains(resultOrcItems.get(i).getPath())){
                    addImg(holder.linearLayout,resultOrcItems.get(i).getPath());
                    alAddImgPath.add(resultOrcItems.get(i).getPath());
                }
             }
            // A non-empty title the user saved always wins over the OCR text. The default title is
            // used only when both are empty.
            if(item.getTitle()!=null&&!"".equals(item.getTitle())){
                title = item.getTitle();
            }

            if(title==null||"".equals(title)){
                title = "默认标题";
            }
            holder.txtName.setText(title);
            return convertView;
        }

        class CustomViewHolder{
            public TextView txtName;
            public LinearLayout linearLayout;
        }
    };


    @Override
    public void onDragViewStart(int beginPosition) {
        toast("onDragViewStart   beginPosition--->" + beginPosition);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        toast("onDragDropViewMoved   fromPosition--->" + fromPosition + "  toPosition-->" + toPosition);
    }



    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onDragViewDown(int finalPosition) {
        toast("onDragViewDown   finalPosition--->" + finalPosition);
    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        // Button 0 deletes. The record is taken from the displayed list before the file is read
        // again, so itemPosition refers to what the user saw.
        if(0==buttonPosition){
            ResultOrc curResultOrc = resultOrcList.get(itemPosition);
            //存储历史记录
            String txtName = getString(R.string.history_txt);
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+txtName;
            String datumJson = FileTxtUtil.read(filePath);
            if (datumJson!=null&&!datumJson.equals("")) {
                resultOrcList = GsonUtil.stringToList(datumJson,ResultOrc.class);
            }
            List<ResultOrc> resultOrcList1 = new ArrayList<>();
            for ( ResultOrc resultOrc: resultOrcList) {
                // Every stored record with the same id as the chosen one is dropped, including
                // duplicates.
                if(!resultOrc.getId().equals(curResultOrc.getId())){
                    resultOrcList1.add(resultOrc);
                }
            }
            FileTxtUtil.write(filePath,GsonUtil.beanToString(resultOrcList1));
            // the list is read again from the file, so it shows what is stored, in date order
            initData();
            mAdapter.notifyDataSetChanged();
        }else if(1 == buttonPosition){
             //编辑
            layDialog(itemPosition);
        }
        // The value returned goes back to the list library. Both buttons here use direction -1, so
        // either button returns 1. A direction of 1 returns the button's own index, and any other
        // case returns 0.
        if (direction == 1) {
            switch (buttonPosition) {
                case 0:
                    return 0;
                case 1:
                    return 1;
            }
        } else if (direction == -1) {
            switch (buttonPosition) {
                case 0:
                    return 1;
                case 1:
                    return 1;
            }
        }
        return 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        System.out.println(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the result screen with the whole record as JSON and "from" set to "history", using
        // request code 100. This is the same code the first bottom tab uses.
        ResultOrc resultOrc = resultOrcList.get(position);
        Intent intent=new Intent(HistoryActivity.this,ResultActivity.class);
        intent.putExtra("result", GsonUtil.beanToString(resultOrc));
        intent.putExtra("from", "history");
        startActivityForResult(intent,100);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    private void toast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }


    @Override
    public void onClick(View v) {
        // Each branch first resets all three tabs to grey, then turns the tapped tab blue. Only
        // the first tab starts another activity.
        switch(v.getId()){
            case R.id.sb_container:
                unActiveSetting();
                sbImg.setImageResource(R.drawable.sb_a);
                sbText.setTextColor(Color.parseColor("#5caeff"));
                Intent intent  = new Intent(HistoryActivity.this,MainActivity.class);
                startActivityForResult(intent,100);
                break;
            case R.id.history_container:
                unActiveSetting();
                historyImg.setImageResource(R.drawable.ls_a);
                historyText.setTextColor(Color.parseColor("#5caeff"));
                break;
            case R.id.setting_container:
                unActiveSetting();
                settingImg.setImageResource(R.drawable.sz_a);
                settingText.setTextColor(Color.parseColor("#5caeff"));
                break;
        }
    }

    /**
     * Sets all three tabs to their inactive icons and grey text, so exactly one tab is highlighted
     * after a click.
     */
    private void unActiveSetting(){
        sbImg.setImageResource(R.drawable.sb);
        sbText.setTextColor(Color.parseColor("#8a8a8a"));
        historyImg.setImageResource(R.drawable.ls);
        historyText.setTextColor(Color.parseColor("#8a8a8a"));
        settingImg.setImageResource(R.drawable.sz);
        settingText.setTextColor(Color.parseColor("#8a8a8a"));
    }

    /**
     * position is the list position from the menu click, used unchanged as the index into
     * resultOrcList.
     */
    private void layDialog(int position){
        //存储历史记录
        String txtName = getString(R.string.history_txt);
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+txtName;
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
        LayoutInflater inflater = LayoutInflater.from(HistoryActivity.this);
        View dialogView = inflater.inflate(R.layout.history_edit,null,false);
        builder.setView(dialogView);
        // The dialog is created before the listeners are set, so both buttons can close this same
        // instance.
        final Dialog dialog = builder.create();
        EditText editText = dialogView.findViewById(R.id.edit_history);
        TextView confirm = dialogView.findViewById(R.id.edit_confirm);
        TextView cancel = dialogView.findViewById(R.id.edit_cancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                String text = editText.getText().toString();
                // The record is changed in place. The list is not reloaded, so it stays in the
                // sorted order in which the rows are shown.
                ResultOrc resultOrc = resultOrcList.get(position);
                resultOrc.setTitle(text);
                //写入后台文件
                FileTxtUtil.write(filePath,GsonUtil.beanToString(resultOrcList));
                mAdapter.notifyDataSetChanged();
                // Dismiss comes last. If reading, writing or refreshing throws, the dialog stays
                // open and says so.
                dialog.dismiss();
              }catch (Exception e){
                Toast.makeText(HistoryActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
              }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
