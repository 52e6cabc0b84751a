/*
 * Binds one RecyclerView row: the constructor makes the row clickable and gives it a selectable
 * background, and onClick reports the row's position to an AdapterView.OnItemClickListener. The
 * other helpers look views up through findViewById, where id 0 means the row itself, and set text,
 * images, tags, colors or visibility; most return this so calls chain during binding.
 */
package com.dorvazo.ocr_ga.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

public class SmartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final AdapterView.OnItemClickListener mListener;
    /**
     * Fallback position from setPosition, -1 until set; onClick uses it only when
     * getAdapterPosition reports none.
     */
    private int mPosition = -1;

    public SmartViewHolder(View itemView, AdapterView.OnItemClickListener listener) {
        super(itemView);
        this.mListener = listener;
        itemView.setOnClickListener(this);
        //Keep the original padding when applying the selectable background
        if (itemView.getBackground() == null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = itemView.getContext().getTheme();
            int paddingTop = itemView.getPaddingTop();
            int paddingBottom = itemView.getPaddingBottom();
            int paddingLeft = itemView.getPaddingLeft();
            int paddingRight = itemView.getPaddingRight();

            // When the theme lacks the attribute the background stays empty, but the padding is
            // still written back below.
            if (theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
                itemView.setBackgroundResource(typedValue.resourceId);
            }

            // Setting a background resource can replace the view's padding with the drawable's
            // own, so the four values read beforehand are restored.
            itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }


    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // getAdapterPosition is -1 while the holder is unbound or the adapter is mid-update,
            // so a click then falls back to mPosition; with both negative, or with no listener,
            // the click is dropped.
            int position = this.getAdapterPosition();
            if (position >= 0) {
                // The parent argument is null, so listeners must not rely on it.
                mListener.onItemClick(null, v, position, this.getItemId());
            } else if (mPosition > -1) {
                mListener.onItemClick(null, v, mPosition, this.getItemId());
            }
        }
    }

    public View findViewById(int id) {
        // Id 0 returns the row root, so any helper below can target the row itself; other ids give
        // null when absent.
        if (id == 0) {
            return itemView;
        }
        return itemView.findViewById(id);
    }


    public SmartViewHolder text(int id, CharSequence charSequence) {
        View view = findViewById(id);
        // instanceof is false for null, so a missing or non-text view is skipped silently.
        if (view instanceof TextView) {
            ((TextView) view).setText(charSequence);
        }
        return this;
    }


    public SmartViewHolder text(int id, int resId) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(resId);
        }
        return this;
    }

    public View tag(int id, String tag) {
        View view = findViewById(id);
        // Unlike gone and visible there is no null check, so the id must resolve to a view;
        // returns the view, not the holder.
        view.setTag(tag);
        return view;
    }

    public SmartViewHolder textColorId(int id, int colorId) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorId));
        }
        return this;
    }

    public SmartViewHolder image(int id, int resId) {
        View view = findViewById(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
        return this;
    }

    public SmartViewHolder image(int id, String url, Activity context) {
        View view = findViewById(id);
        if (view instanceof ImageView) {
            ImageView imageView = ((ImageView) view);
            // Made visible before loading so a hidden image shows; Glide ties the load to the
            // given Activity.
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context).load(url).into(imageView);
        }
        return this;
    }

    public SmartViewHolder bgVisible(int id) {
        // The id must resolve to a LinearLayout, or the cast or call fails.
        LinearLayout linearLayout = (LinearLayout) findViewById(id);
        linearLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public SmartViewHolder viewVisible(int id) {
        View view = findViewById(id);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public SmartViewHolder gone(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    public SmartViewHolder visible(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Same effect as visible but returns nothing, so it cannot be chained.
     */
    public void linearLayout(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setIsVisibility(int id, int visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible);
        }
    }
}
