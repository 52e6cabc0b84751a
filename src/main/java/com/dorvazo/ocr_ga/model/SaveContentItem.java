package com.dorvazo.ocr_ga.model;

/**
 * One image of a stored record: its path and its recognised content.
 */
public class SaveContentItem {
    private String id;
    private String content;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
