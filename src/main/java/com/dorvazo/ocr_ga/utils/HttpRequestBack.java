package com.dorvazo.ocr_ga.utils;

/**
 * Receives the body of a successful request.
 */
public interface HttpRequestBack {
    void success(String jsonStr);
}
