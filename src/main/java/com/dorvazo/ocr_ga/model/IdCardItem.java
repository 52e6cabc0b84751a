/*
 * Holds six IdCardItemItem entries with a getter and setter for each; every entry is null until
 * set.
 */
package com.dorvazo.ocr_ga.model;

public class IdCardItem {
    /**
     * Field names are kept exactly as written; a reflective mapping that takes keys from field
     * names depends on them, so renaming one changes which key fills it.
     */
    private IdCardItemItem 姓名;
    private IdCardItemItem 民族;
    private IdCardItemItem 住址;
    private IdCardItemItem 公民身份号码;
    private IdCardItemItem 出生;
    private IdCardItemItem 性别;

    public IdCardItemItem get姓名() {
        return 姓名;
    }

    public void set姓名(IdCardItemItem 姓名) {
        this.姓名 = 姓名;
    }

    public IdCardItemItem get民族() {
        return 民族;
    }

    public void set民族(IdCardItemItem 民族) {
        this.民族 = 民族;
    }

    public IdCardItemItem get住址() {
        return 住址;
    }

    public void set住址(IdCardItemItem 住址) {
        this.住址 = 住址;
    }

    public IdCardItemItem get公民身份号码() {
        return 公民身份号码;
    }

    public void set公民身份号码(IdCardItemItem 公民身份号码) {
        this.公民身份号码 = 公民身份号码;
    }

    public IdCardItemItem get出生() {
        return 出生;
    }

    public void set出生(IdCardItemItem 出生) {
        this.出生 = 出生;
    }

    public IdCardItemItem get性别() {
        return 性别;
    }

    public void set性别(IdCardItemItem 性别) {
        this.性别 = 性别;
    }

}
