/*
 * Holds a list of ImageSender objects; the getter returns the stored reference, null until set.
 */
package com.dorvazo.ocr_ga.model;

import java.util.List;

public class ListItemData {
    private List<ImageSender> imageSenderList;

    public List<ImageSender> getImageSenderList() {
        return imageSenderList;
    }

    public void setImageSenderList(List<ImageSender> imageSenderList) {
        this.imageSenderList = imageSenderList;
    }
}
