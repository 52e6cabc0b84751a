// Small replacement for the SlideAndDragListView library (com.yydcdut.sdlv), written from the app's callers.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

/** One menu button: width in px, background, text, text colour, text size in sp and direction. */
public class MenuItem {
    final int width;
    final Drawable background;
    final String text;
    final int direction;
    final Integer textColor;
    final int textSize;

    private MenuItem(Builder b) {
        width = b.width;
        background = b.background;
        text = b.text;
        direction = b.direction;
        textColor = b.textColor;
        textSize = b.textSize;
    }

    public static class Builder {
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private Drawable background;
        private String text;
        private int direction = 1;
        private Integer textColor;
        private int textSize;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setTextSize(int sp) {
            this.textSize = sp;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
