/*
 * Holds a list of OcrItem entries under words_result, null until set.
 */
package com.dorvazo.ocr_ga.model;

import java.util.List;

public class OrcData {
    private List<OcrItem> words_result;

    public List<OcrItem> getWords_result() {
        return words_result;
    }

    public void setWords_result(List<OcrItem> words_result) {
        this.words_result = words_result;
    }

}
