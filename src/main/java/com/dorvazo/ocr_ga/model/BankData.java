package com.dorvazo.ocr_ga.model;

/**
 * Answer of the bank card service; errno 0 means success.
 */
public class BankData {
    private int errno;
    private String msg;
    private BankResult data;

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

    public BankResult getData() {
        return data;
    }

    public void setData(BankResult data) {
        this.data = data;
    }
}
