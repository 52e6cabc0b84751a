/*
 * Wraps one IdCardItem under words_result, the property name OcrV1 also uses.
 */
package com.dorvazo.ocr_ga.model;

public class DataWordsResult {
    private IdCardItem words_result;

    public IdCardItem getWords_result() {
        return words_result;
    }

    public void setWords_result(IdCardItem words_result) {
        this.words_result = words_result;
    }
}
