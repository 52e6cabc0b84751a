package com.dorvazo.ocr_ga.utils;

import java.util.List;

/**
 * One entry of the history file.
 */
public class ResultOrc {
    private String id;
    private String date;
    private String title;
    private List<ResultOrcItem> resultOrcItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ResultOrcItem> getResultOrcItems() {
        return resultOrcItems;
    }

    public void setResultOrcItems(List<ResultOrcItem> resultOrcItems) {
        this.resultOrcItems = resultOrcItems;
    }
}
