package com.dorvazo.ocr_ga.model;

/**
 * One laid-out line: its text, whether it starts a paragraph and whether it is indented.
 */
public class Item {
    private boolean tap;
    private boolean newLine;
    private String word;

    public boolean isTap() {
        return tap;
    }

    public void setTap(boolean tap) {
        this.tap = tap;
    }

    public boolean isNewLine() {
        return newLine;
    }

    public void setNewLine(boolean newLine) {
        this.newLine = newLine;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
