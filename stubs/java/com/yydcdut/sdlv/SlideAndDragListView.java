// Small replacement for the SlideAndDragListView library (com.yydcdut.sdlv), written from the app's callers.
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView that shows each row followed by one button per {@link MenuItem} of its {@link Menu}
 * (no sliding, no dragging). A click on button i of row p calls the OnMenuItemClickListener with
 * (button, p, i, item direction); a click on the row content still reaches the OnItemClickListener.
 */
public class SlideAndDragListView extends ListView {
    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDeleteAnimationFinished(View view, int position);
    }

    private Menu menu;
    private OnDragDropListener dragDropListener;
    private OnMenuItemClickListener menuItemClickListener;

    public SlideAndDragListView(Context context) {
        super(context);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /** Wraps the adapter so each row carries the menu buttons; counts, items and ids are the adapter's. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        dragDropListener = listener;
    }

    /** Kept for the callers; rows never slide, so it is never called. */
    public void setOnSlideListener(OnSlideListener listener) {
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Kept for the callers; rows are never deleted by the list, so it is never called. */
    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
    }

    /** No drag: only tells the drag listener that a drag started at this position. */
    public void startDrag(int position) {
        if (dragDropListener != null) dragDropListener.onDragViewStart(position);
    }

    private static class Row extends LinearLayout {
        View content;
        int position;

        Row(Context context) {
            super(context);
        }
    }

    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        // Observers go straight to the wrapped adapter, so its notifyDataSetChanged reaches the list.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Row row = convertView instanceof Row ? (Row) convertView : newRow(parent.getContext());
            row.position = position;
            View content = inner.getView(position, row.content, parent);
            if (content != row.content) {
                if (row.content != null) row.removeView(row.content);
                row.addView(content, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.content = content;
            }
            content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(row, row.position + getHeaderViewsCount(), inner.getItemId(row.position));
                }
            });
            return row;
        }

        private Row newRow(Context context) {
            final Row row = new Row(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (menu == null) return row;
            for (int i = 0; i < menu.items.size(); i++) {
                final MenuItem item = menu.items.get(i);
                final int buttonPosition = i;
                Button button = new Button(context);
                button.setFocusable(false);
                button.setText(item.text);
                if (item.textColor != null) button.setTextColor(item.textColor);
                if (item.textSize > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
                if (item.background != null) {
                    Drawable.ConstantState state = item.background.getConstantState();
                    button.setBackground(state != null ? state.newDrawable().mutate() : item.background);
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener != null) {
                            // The int returned by the listener is ignored. In the library it
                            // chooses what happens next: nothing, slide the row back, or delete
                            // the row. Here a menu click never closes or removes a row.
                            menuItemClickListener.onMenuItemClick(v, row.position, buttonPosition, item.direction);
                        }
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return row;
        }
    }
}
