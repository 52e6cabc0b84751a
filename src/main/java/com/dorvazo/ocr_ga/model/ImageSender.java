package com.dorvazo.ocr_ga.model;

/**
 * One picked image on its way through recognition: its paths, its text, and its status (null waiting, 2 running, 1 done).
 */
public class ImageSender {
    private String id;
    private String path;
    private String corpPath;
    private String cutPath;
    private String showExecPath;
    private String compressPath;
    private String content;
    private Integer status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCorpPath() {
        return corpPath;
    }

    public void setCorpPath(String corpPath) {
        this.corpPath = corpPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public String getShowExecPath() {
        return showExecPath;
    }

    public void setShowExecPath(String showExecPath) {
        this.showExecPath = showExecPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
