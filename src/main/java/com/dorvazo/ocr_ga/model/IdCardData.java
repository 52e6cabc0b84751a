package com.dorvazo.ocr_ga.model;

/**
 * Answer of the ID card service; errno 0 means success.
 */
public class IdCardData {
    private int errno;
    private String msg;
    private DataWordsResult data;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataWordsResult getData() {
        return data;
    }

    public void setData(DataWordsResult data) {
        this.data = data;
    }
}
