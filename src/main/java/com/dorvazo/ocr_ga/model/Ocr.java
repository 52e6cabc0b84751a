package com.dorvazo.ocr_ga.model;

/**
 * Answer of the numbers service; errno 0 means success.
 */
public class Ocr {
    private int errno;
    private String msg;
    private OrcData data;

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

    public OrcData getData() {
        return data;
    }

    public void setData(OrcData data) {
        this.data = data;
    }
}
