package com.dorvazo.ocr_ga.model;

public class OcrItemYd {
    private String words;

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
