/*
 * Holds one recognized text line: its words, an ItemLocation and the tap and new-line flags, the
 * pair OcrExec sets on Item for indents and paragraph breaks; both flags start false.
 */
package com.dorvazo.ocr_ga.model;

public class OcrItem {
    private boolean isTap;
    private boolean isNewLine;
    private ItemLocation location;
    private String words;

    public boolean isTap() {
        return isTap;
    }

    public void setTap(boolean tap) {
        isTap = tap;
    }

    public boolean isNewLine() {
        return isNewLine;
    }

    public void setNewLine(boolean newLine) {
        isNewLine = newLine;
    }

    public ItemLocation getLocation() {
        return location;
    }

    public void setLocation(ItemLocation location) {
        this.location = location;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

}
