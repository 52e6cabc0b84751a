/*
 * Parsed response for the doYD route in OcrExec, which treats any errorCode other than "0" as a
 * failure and a null lines list as no text.
 */
package com.dorvazo.ocr_ga.model;

import java.util.List;

public class OrcDataYD {

    private String errorCode;
    private List<OcrItemYd> lines;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<OcrItemYd> getLines() {
        return lines;
    }

    public void setLines(List<OcrItemYd> lines) {
        this.lines = lines;
    }

}
