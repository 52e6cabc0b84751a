/*
 * Wraps a single BankItem under the result property.
 */
package com.dorvazo.ocr_ga.model;

public class BankResult {
    private BankItem result;

    public BankItem getResult() {
        return result;
    }

    public void setResult(BankItem result) {
        this.result = result;
    }
}
