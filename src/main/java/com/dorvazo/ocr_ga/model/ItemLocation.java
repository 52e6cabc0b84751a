package com.dorvazo.ocr_ga.model;

/**
 * Where a recognised line stands in the image; nothing reads its fields yet.
 */
public class ItemLocation {
}
