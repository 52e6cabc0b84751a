package com.dorvazo.ocr_ga.model;

/**
 * Field names follow the service's JSON keys.
 */
public class BankItem {
    private String bank_card_number;
    private String valid_date;
    private String bank_name;

    public String getBank_card_number() {
        return bank_card_number;
    }

    public void setBank_card_number(String bank_card_number) {
        this.bank_card_number = bank_card_number;
    }

    public String getValid_date() {
        return valid_date;
    }

    public void setValid_date(String valid_date) {
        this.valid_date = valid_date;
    }

    public String getBank_name() {
        return bank_name;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }
}
