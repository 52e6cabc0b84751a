/*
 * Shows saved recognition records from the local database in a list, lets the user delete one, and
 * opens a detail screen chosen by each record's type. onCreateView calls init to build the
 * RecyclerView, adapter and refresh layout, then loads records into the field list and hands that
 * list to the adapter. Item clicks look a record up by position in list, so list must always be
 * the same data last given to the adapter; onCreateView and del both reassign it just before
 * refreshing.
 */
package com.dorvazo.ocr_ga.ui.flow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.activity.BankCardActivity;
import com.dorvazo.ocr_ga.activity.IdCardActivity;
import com.dorvazo.ocr_ga.activity.NumberActivity;
import com.dorvazo.ocr_ga.activity.ResultActivity;
import com.dorvazo.ocr_ga.adapter.BaseRecyclerAdapter;
import com.dorvazo.ocr_ga.adapter.SmartViewHolder;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.model.SaveDbData;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class FlowFragment extends Fragment {

    private FlowViewModel flowViewModel;
    /**
     * Every load in this class asks DBUtils for page 1 with a page size of 1500; nothing here
     * changes either value.
     */
    private int pageNum = 1;
    private int pageSize = 1500;
    private BaseRecyclerAdapter<SaveDbData> adapter;
    private List<SaveDbData> list = new ArrayList<>(10);
    private RefreshLayout refreshLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        flowViewModel = ViewModelProviders.of(this).get(FlowViewModel.class);
        View root = inflater.inflate(R.layout.fragment_flow, container, false);
        // init must run first, because it creates the adapter and refreshLayout that the next
        // lines use.
        init(root);
        list = DBUtils.list(getActivity(),pageNum,pageSize);
        adapter.refresh(list);
        // Ends any refresh animation and clears the no-more-data state after the initial load.
        refreshLayout.finishRefresh();
        refreshLayout.resetNoMoreData();
        return root;
    }

    private void init(View root){
        RecyclerView rv  = root.findViewById(R.id.recyclerView);

        rv.setItemAnimator(new DefaultItemAnimator());
        // 设置布局管理器
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // 设置分割线样式
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new BaseRecyclerAdapter<SaveDbData>(R.layout.list_item) {
            @Override
            protected void onBindViewHolder(SmartViewHolder holder, SaveDbData model, final int position) {
                // Any failure while parsing content or binding is swallowed, so a malformed record
                // leaves its row only partly filled instead of crashing the list.
                try {
                    // Content is a JSON array of SaveContentItem, and its length becomes the image
                    // count in the remark; for example, three items show the date followed by
                    // "识别3张图片".
                    List<SaveContentItem> list =  GsonUtil.stringToList(model.getContent(),SaveContentItem.class);
                    holder.text(R.id.txtRemark,model.getDate() +" 识别"+list.size()+"张图片");
                    holder.text(R.id.title1,model.getTitle());
                    // The record id rides on the delete view's tag, so the click handler reads the
                    // id of the record bound at click time, even after the row is recycled.
                    holder.findViewById(R.id.del).setTag(model.getId());
                    holder.text(R.id.del,"删除");
                    holder.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = view.getTag().toString();
                            del(id);
                        }
                    });
                }catch (Throwable e){

                }
            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the fragment's list, which matches the adapter only while
                // both come from the same load.
                SaveDbData vo = list.get(i);
                String id = vo.getId();
                String type = vo.getType();

                // Codes 1001 and 1002 both open ResultActivity, 1003 to 1005 open the id card,
                // bank card and number screens, and any other type opens nothing; each passes the
                // id with request code 100.
                if("1001".equals(type)){
                    Intent it = new Intent(getActivity(), ResultActivity.class);
                    it.putExtra("id",id);
                    FlowFragment.this.startActivityForResult(it, 100);
                }
                if("1002".equals(type)){
                    Intent it = new Intent(getActivity(), ResultActivity.class);
                    it.putExtra("id",id);
                    FlowFragment.this.startActivityForResult(it, 100);
                }
                if("1003".equals(type)){
                    Intent it = new Intent(getActivity(), IdCardActivity.class);
                    it.putExtra("id",id);
                    FlowFragment.this.startActivityForResult(it, 100);
                }
                if("1004".equals(type)){
                    Intent it = new Intent(getActivity(), BankCardActivity.class);
                    it.putExtra("id",id);
                    FlowFragment.this.startActivityForResult(it, 100);
                }
                if("1005".equals(type)){
                    Intent it = new Intent(getActivity(), NumberActivity.class);
                    it.putExtra("id",id);
                    FlowFragment.this.startActivityForResult(it, 100);
                }
            }
        });
        rv.setAdapter(adapter);
        refreshLayout = (RefreshLayout)root.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableFooterFollowWhenNoMoreData(true);
    }

    /**
     * Deletes from the database, animates the row's removal if the id is found in list, then
     * reloads so that list and the adapter match the database again.
     */
    private void del(String id){
        DBUtils.delete(getActivity(),id);
        for (int i = 0;i < list.size();i++){
            SaveDbData vo = list.get(i);
            if(vo.getId().equals(id)){
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        list = DBUtils.list(getActivity(),pageNum,pageSize);
        adapter.refresh(list);
    }

}
