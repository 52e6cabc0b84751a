package com.dorvazo.ocr_ga.model;

import java.util.List;

public class OcrV1 {
    private List<OcrItemV1> words_result;

    public List<OcrItemV1> getWords_result() {
        return words_result;
    }

    public void setWords_result(List<OcrItemV1> words_result) {
        this.words_result = words_result;
    }
}
