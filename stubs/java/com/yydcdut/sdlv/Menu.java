// Small replacement for the SlideAndDragListView library (com.yydcdut.sdlv), written from the app's callers.
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/** The buttons shown with every row of a {@link SlideAndDragListView}, in the order added. */
public class Menu {
    final List<MenuItem> items = new ArrayList<>();

    public Menu(boolean wannaOver) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
