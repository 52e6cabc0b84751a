/*
 * Turns an image file into text by base64-encoding it as a JPEG data URI and posting it to a
 * remote OCR endpoint. exec picks the endpoint by type, converts the returned lines to Item
 * objects in jxBDOcr, which sets paragraph and indent flags from line lengths, and joins them in
 * appendWord. execIdCard, execBankCard and execNum post the same encoding with other form fields
 * and return the response body unparsed.
 */
package com.dorvazo.ocr_ga.model;

import com.dorvazo.ocr_ga.utils.Base64Encoder;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.ImageUtils;
import com.dorvazo.ocr_ga.utils.NetHelp;
import com.dorvazo.ocr_ga.utils.TokenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;

public class OcrExec {

    private static int YD_ERROR_TIMES;
    private static int BD_ERROR_TIMES;

    public static String exec(String path, String type) throws Throwable {
        List<Item> items;
        // Only the exact string "SX" takes the doYD route; any other value, null included, goes to
        // doBD.
        if ("SX".equals(type)) {
            items = doYD(path, type);
            return appendWord(items);
        }
        items = doBD(path, type);
        return appendWord(items);

    }

    private static List<Item> doBD(String path, String type) throws Throwable {
        //请求token
        Map<String, String> params = new HashMap<>(1);
        // A timestamp plus a random UUID makes the token unique per request; it is sent with its
        // TokenUtils.ap value to fetch an access token.
        String token = System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        params.put("token", token);
        String apToken = TokenUtils.ap(token);
        params.put("apToken", apToken);
        String accessToken = NetHelp.get("https://ocr-server.example:8100/ocr/get-token", params);
        // No access token gives an empty list, so exec returns "" instead of throwing.
        if (accessToken == null || "".equals(accessToken)) {
            return new ArrayList<>();
        }
        File imageFile = new File(path);
        byte[] imageByte = ImageUtils.getImageByte(imageFile);
        String encode = Base64Encoder.encode(imageByte);
        encode = "data:image/jpeg;base64," + encode;
        String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=${access_token}".replace("${access_token}", accessToken);
        FormBody form = new FormBody.Builder()
                .add("image", encode)
                .build();

        String result = NetHelp.post(url, form);
        OcrV1 data = GsonUtil.stringToBean(result, OcrV1.class);
        // A body that does not parse or holds no words also ends as "" from exec.
        if (data == null || data.getWords_result() == null || data.getWords_result().isEmpty()) {
            return new ArrayList<>();
        }
        return jxBDOcr(data.getWords_result());
    }

    private static List<Item> doYD(String path, String type) throws Throwable {
        File imageFile = new File(path);
        byte[] imageByte = ImageUtils.getImageByte(imageFile);
        String encode = Base64Encoder.encode(imageByte);
        encode = "data:image/jpeg;base64," + encode;
        String url = "https://aidemo.youdao.com/ocrapi1";
        FormBody form = new FormBody.Builder()
                .add("imgBase", encode)
                .add("lang", "auto")
                .build();
        String result = NetHelp.post(url, form);
        OrcDataYD data = GsonUtil.stringToBean(result, OrcDataYD.class);
        // An empty or unparseable body, or any errorCode but "0", counts a failure and throws, so
        // the caller gets an exception rather than "".
        if (data == null || !"0".equals(data.getErrorCode())) {
            YD_ERROR_TIMES++;
            throw new RuntimeException("文字提取错误");
        }
        // A success code with no lines is not an error and gives an empty list.
        if (data.getLines() == null) {
            return new ArrayList<>();
        }
        List<OcrItemYd> lines = data.getLines();
        List<OcrItemV1> words = new ArrayList<>();
        // Each line is copied into an OcrItemV1 holding only its words, so both routes share
        // jxBDOcr.
        for (OcrItemYd line : lines) {
            OcrItemV1 v1 = new OcrItemV1();
            v1.setWords(line.getWords());
            words.add(v1);
        }
        return jxBDOcr(words);
    }

    private static List<Item> jxBDOcr(List<OcrItemV1> words_result) {
        List<Item> items = new ArrayList<>();
        boolean newLine = false;
        for (int i = 0; i < words_result.size(); i++) {
            OcrItemV1 line = words_result.get(i);
            Item item = new Item();
            item.setTap(false);
            item.setNewLine(newLine);
            // Null words become "" before any length is read; the previous line was normalized in
            // its own pass, so the comparison below never sees null.
            line.setWords(line.getWords() == null ? "" : line.getWords());
            item.setWord(line.getWords());
            if (i != 0) {
                OcrItemV1 previous = words_result.get(i - 1);
                if (line.getWords().length() < (previous.getWords().length() - 3)) {
                    newLine = true;
                } else {
                    newLine = false;
                }
            } else {
                newLine = false;
            }
            items.add(item);
        }

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (i < items.size() - 1) {
                Item next = items.get(i + 1);
                // An item is tapped when strictly shorter than the next and the next does not
                // start a paragraph; the last item never is. Lengths 10 then 15 tap the first.
                if (item.getWord().length() <= (next.getWord().length() - 1) && !next.isNewLine()) {
                    item.setTap(true);
                }
            }
        }
        return items;
    }

    private static String appendWord(List<Item> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // A flagged item opens a new paragraph after a blank line; other lines are joined with
            // no separator.
            if (item.isNewLine()) {
                sb.append("\r\n");
                sb.append("\r\n");
            }
            if (item.isTap()) {
                // Tapped items get nine leading spaces.
                sb.append("         ");
            }
            sb.append(item.getWord());
        }

        return sb.toString();
    }

    public static String execIdCard(String path) throws Exception {
        File imageFile = new File(path);
        byte[] imageByte = ImageUtils.getImageByte(imageFile);
        String encode = Base64Encoder.encode(imageByte);
        encode = "data:image/jpeg;base64," + encode;
        String url = "https://ai.baidu.com/aidemo";
        FormBody form = new FormBody.Builder()
                .add("image", encode)
                .add("id_card_side", "front")
                .add("detect_photo", "false")
                .add("type", "https://aip.baidubce.com/rest/2.0/ocr/v1/idcard")
                .build();
        return NetHelp.post(url, form);
    }

    public static String execBankCard(String path) throws Exception {
        File imageFile = new File(path);
        byte[] imageByte = ImageUtils.getImageByte(imageFile);
        String encode = Base64Encoder.encode(imageByte);
        encode = "data:image/jpeg;base64," + encode;
        String url = "https://ai.baidu.com/aidemo";
        FormBody form = new FormBody.Builder()
                .add("image", encode)
                .add("type", "bankcard")
                .build();
        return NetHelp.post(url, form);
    }

    public static String execNum(String path) throws Exception {
        File imageFile = new File(path);
        byte[] imageByte = ImageUtils.getImageByte(imageFile);
        String encode = Base64Encoder.encode(imageByte);
        encode = "data:image/jpeg;base64," + encode;
        String url = "https://ai.baidu.com/aidemo";
        FormBody form = new FormBody.Builder()
                .add("image", encode)
                .add("type", "https://aip.baidubce.com/rest/2.0/ocr/v1/numbers")
                .build();
        return NetHelp.post(url, form);
    }
}
