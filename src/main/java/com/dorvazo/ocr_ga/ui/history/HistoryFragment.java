/*
 * Shows saved OCR results as a swipeable list. A JSON array of ResultOrc records is read from a
 * text file in external storage into resultOrcList, which backs the adapter that draws each
 * record's title and image thumbnails. Setup is deferred: onCreateView posts initOp, which loads
 * the data, builds a two-button swipe menu, then wires the list and creates the shared toast. The
 * delete button rewrites the file without the chosen record's id. The edit button opens a dialog
 * that saves a new title, and tapping a row opens ResultActivity with that record's id.
 */
package com.dorvazo.ocr_ga.ui.history;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.activity.ResultActivity;
import com.dorvazo.ocr_ga.utils.FileTxtUtil;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.ResultOrc;
import com.dorvazo.ocr_ga.utils.ResultOrcItem;
import com.dorvazo.ocr_ga.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {
    private HistoryViewModel historyViewModel;
    /**
     * Starts empty, so the adapter reports zero rows until initData replaces it. A delete writes a
     * filtered copy of this list back to the history file, and a title edit writes this list
     * itself.
     */
    private List<ResultOrc> resultOrcList = new ArrayList<ResultOrc>(0);
    private SlideAndDragListView mListView;
    private Menu mMenu;
    private Toast mToast;
    private ApplicationInfo mDraggedEntity;
    private LinearLayout settingContainer;
    private LinearLayout sbContainer;
    private LinearLayout historyContainer;
    private ImageView settingImg;
    private ImageView sbImg;
    private ImageView historyImg;
    private TextView settingText;
    private TextView sbText;
    private TextView historyText;
    /**
     * Keys are image path + "_" + result id; each key gets one thumbnail in the row view being
     * bound.
     */
    private List<String> alAddImgPath = new ArrayList<>();
    private AVLoadingIndicatorView avLoadingIndicatorView;
    /**
     * Reads the resultOrcList field at every call rather than keeping its own copy, so rows only
     * match after notifyDataSetChanged follows a change to that field.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return resultOrcList.size();
        }

        @Override
        public Object getItem(int i) {
            return resultOrcList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are only as stable or distinct as ResultOrc's hashCode makes them.
            return resultOrcList.get(i).hashCode();
        }

        // Stored in the row view's tag, so a recycled row skips the findViewById lookups.
        class CustomViewHolder {
            public LinearLayout linearLayout;
            public TextView txtName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            CustomViewHolder customViewHolder;
            if (convertView == null) {
                customViewHolder = new CustomViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_custom, null);
                customViewHolder.txtName = view.findViewById(R.id.txt_item_edit);
                customViewHolder.linearLayout = view.findViewById(R.id.img_layout);
                view.setTag(customViewHolder);
            } else {
                view = convertView;
                customViewHolder = (CustomViewHolder) view.getTag();
            }
            ResultOrc resultOrc = (ResultOrc) getItem(position);
            List<ResultOrcItem> resultOrcItems = resultOrc.getResultOrcItems();
            // Title precedence: a non-empty stored title wins, else the first item's content, else
            // the fixed default text. For example, a record with no stored title and a
            // 120-character first item shows that item's first 50 characters.
            String title = "";
            if (resultOrcItems != null && !resultOrcItems.isEmpty()) {
                title = resultOrcItems.get(0).getContent();
                if (title != null && title.length() > 50) {
                    title = title.substring(0, 50);
                }
            }
            // A recycled row view still holds the thumbnails of the record it showed before.
            customViewHolder.linearLayout.removeAllViews();
            // Cleared for every row that is bound, so repeated paths are only detected within the
            // current record, never across rows.
            alAddImgPath.clear();
            // A null item list skips the loop and leaves the row with no thumbnails.
            for (int i = 0; resultOrcItems != null && i < resultOrcItems.size(); i++) {
                if (!alAddImgPath.contains(resultOrcItems.get(i).getPath() + "_" + resultOrc.getId())) {
                    addImg(customViewHolder.linearLayout, resultOrcItems.get(i).getPath());
                    alAddImgPath.add(resultOrcItems.get(i).getPath() + "_" + resultOrc.getId());
                }
            }
            if (resultOrc.getTitle() != null && !"".equals(resultOrc.getTitle())) {
                title = resultOrc.getTitle();
            }
            if (title == null || "".equals(title)) {
                title = "默认标题";
            }
            customViewHolder.txtName.setText(title);
            return view;
        }

        // Starts a drag from an Integer position stored in the touched view's tag. It returns
        // false, so the touch is not consumed.
        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object object = v.getTag();
                if (null != object && object instanceof Integer) {
                    mListView.startDrag((int) object);
                }
                return false;
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        historyViewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);

        final View root = inflater.inflate(R.layout.activity_histroy, container, false);
        avLoadingIndicatorView = root.findViewById(R.id.avi);
        new Thread(new Runnable() {
            @Override
            public void run() {
                avLoadingIndicatorView.show();
            }
        }).start();
        // initOp runs on the main looper 800 ms after the view is created, and the indicator is
        // hidden 500 ms after that, 1300 ms in all. A fragment left by then loads nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }
                initOp(root);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        avLoadingIndicatorView.hide();
                    }
                }, 500);

            }
        }, 800);

        return root;
    }

    /**
     * Order matters: initMenu must run before initUiAndListener, which attaches mMenu to the list.
     * The data is loaded before the adapter is set, so the first layout already sees the records.
     */
    private void initOp(View root) {
        initData();
        initMenu();
        initUiAndListener(root);
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
    }

    /**
     * Reads the file named by R.string.history_txt at the root of external storage. A null or
     * empty read leaves the current list unchanged.
     */
    public void initData() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileName = this.getString(R.string.history_txt);
        filePath += "/" + fileName;
        String content = FileTxtUtil.read(filePath);
        if (content != null && !content.equals("")) {
            resultOrcList = GsonUtil.stringToList(content, ResultOrc.class);
        }
    }

    /**
     * Index 0 is delete and index 1 is edit, matching the cases in onMenuItemClick. Each button is
     * 30 px wider than the dimension resource, and both are given direction -1.
     */
    public void initMenu() {
        mMenu = new Menu(true);
        mMenu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30).setBackground(Utils.getDrawable(getActivity(), R.drawable.btn_right0))
                .setText("删除").setDirection(-1).setTextColor(Color.WHITE).setTextSize(14).build());
        mMenu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30).setBackground(Utils.getDrawable(getActivity(), R.drawable.btn_left1))
                .setText("编辑").setDirection(-1).setTextColor(Color.WHITE).setTextSize(14).build());

    }

    public void initUiAndListener(View root) {
        mListView = root.findViewById(R.id.lv_edit);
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
     * Decodes the image through Utils.decodeBitmap with a 150 by 150 request and rotates it by the
     * angle Utils.getPictureDegree reports for the file. It then appends the image to the row's
     * thumbnail strip with a 3 px left margin.
     */
    private void addImg(LinearLayout linearLayout, String imgPath) {
        ImageView imgView = new ImageView(getActivity());
        Bitmap bitmap = Utils.decodeBitmap(imgPath, 150, 150);
        bitmap = Utils.rotateBitmap(Utils.getPictureDegree(imgPath), bitmap);
        imgView.setImageBitmap(bitmap);
        // These 40 by 40 params are replaced by the ones passed to addView below, so the 48 dp
        // size is the one applied.
        imgView.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts 48 dp to pixels: at density 3.0 this is 144 px, and the cast drops fractions,
        // so density 1.33 gives 63 px.
        int downImgWidth = (int) (48 * metrics.density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(downImgWidth, downImgWidth);
        layoutParams.leftMargin = 3;
        linearLayout.addView(imgView, layoutParams);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {


    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {

    }


    /**
     * The drag callbacks only toast the positions; the list order and the file stay as they are.
     */
    public void onDragViewStart(int beginPosition) {
        toast("onDragViewStart   beginPosition--->" + beginPosition);
    }


    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        toast("onDragDropViewMoved   fromPosition--->" + fromPosition + "  toPosition-->" + toPosition);
    }


    public void onDragViewDown(int finalPosition) {
        toast("onDragViewDown   finalPosition--->" + finalPosition);
    }


    /**
     * buttonPosition follows the menu order built in initMenu: 0 deletes the record and 1 opens
     * the title editor.
     */
    public int onMenuItemClick(View v, int position, int buttonPosition, int direction) {
        switch (buttonPosition) {
            case 0:
                // The record is taken before the list is replaced by the re-read, so its id comes
                // from the row the user saw.
                ResultOrc result = resultOrcList.get(position);
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String fileName = this.getString(R.string.history_txt);
                filePath += "/" + fileName;
                String content = FileTxtUtil.read(filePath);
                if (content != null && !content.equals("")) {
                    resultOrcList = GsonUtil.stringToList(content, ResultOrc.class);
                }
                List<ResultOrc> remainList = new ArrayList<>();
                // Keeps every record whose id differs from the clicked one, so all records sharing
                // that id are dropped from the file.
                for (ResultOrc resultOrc : resultOrcList) {
                    if (!resultOrc.getId().equals(result.getId())) {
                        remainList.add(resultOrc);
                    }
                }
                FileTxtUtil.write(filePath, GsonUtil.beanToString(remainList));
                resultOrcList.remove(position - mListView.getHeaderViewsCount());
                mAdapter.notifyDataSetChanged();
                break;
            case 1:
                layDialog(position);
                break;
        }
        // The value goes back to SlideAndDragListView. With direction -1, which both menu buttons
        // were given, either button yields 1; any other direction or button ends at 0.
        switch (direction) {
            case 1:
                switch (buttonPosition) {
                    case 0:
                        return 0;
                    case 1:
                        return 1;
                }
                break;
            case -1:
                switch (buttonPosition) {
                    case 0:
                        return 1;
                    case 1:
                        return 1;
                }
        }
        return 0;
    }

    /**
     * Only prints to standard output; the record was already removed in onMenuItemClick.
     */
    public void onItemDeleteAnimationFinished(View view, int position) {
        System.out.println(1);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the record's id and the source tag "history" are passed to ResultActivity, under
        // request code 100.
        ResultOrc result = (ResultOrc) resultOrcList.get(position);
        Intent intent = new Intent(getActivity(), ResultActivity.class);
        intent.putExtra("result", result.getId());
        intent.putExtra("from", "history");
        startActivityForResult(intent, 100);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return false;
    }


    /**
     * Reuses the single toast made in initOp, so rapid drag events replace its text instead of
     * queuing new toasts. mToast is null until initOp has run.
     */
    private void toast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }

    /**
     * position indexes resultOrcList. On confirm the whole list is written back with the new title.
     * Any exception is caught and shown, and the dialog then stays open.
     */
    private void layDialog(final int position) {
        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileName = this.getString(R.string.history_txt);
        final String realFilePath = filePath + "/" + fileName;
        // The dialog is built from a custom layout with its own confirm and cancel texts, so those
        // two listeners decide when it closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View dlView = LayoutInflater.from(this.getActivity()).inflate(R.layout.history_edit, null, false);
        builder.setView(dlView);
        final Dialog dialog = builder.create();

        final EditText edit = dlView.findViewById(R.id.edit_history);
        TextView editConfirmText = dlView.findViewById(R.id.edit_confirm);
        TextView editCancelText = dlView.findViewById(R.id.edit_cancel);
        editConfirmText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    String content = edit.getText().toString();
                    // The new title goes into the in-memory record, and the whole in-memory list
                    // is written back. This differs from delete, which re-reads the file first.
                    resultOrcList.get(position).setTitle(content);
                    FileTxtUtil.write(realFilePath, GsonUtil.beanToString(resultOrcList));
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        editCancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
