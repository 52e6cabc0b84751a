/*
 * OcrServer: a local stand-in for every outside server the OCR app calls, so that all of its jobs
 * run against this machine. It replaces:
 *  - the app's own server: /ocr/get-token, /ocr/new-version, /ocr/self-ocr, /ocr/do-ocr, /ocr/add-count;
 *  - the text-recognition web APIs: /rest/2.0/ocr/v1/general_basic, /ocrapi1, /aidemo
 *    (general text, ID card, bank card, numbers); recognition is real, done by Debian's
 *    tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim), shaped into each API's answer;
 *  - the pay server: /pay/amount/... as a billing stand-in that never grants membership.
 * The app's server-address setting sends every request here, keeping path and query.
 *
 * Start (JDK 11+, no other libraries):  java stubs/server/OcrServer.java [port] [latestVersion]
 * Defaults: port 8100, latest version "1.0". Binds 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TYPE_IDCARD = "https://aip.baidubce.com/rest/2.0/ocr/v1/idcard";
    private static final String TYPE_NUMBERS = "https://aip.baidubce.com/rest/2.0/ocr/v1/numbers";
    private static final String[] ID_LABELS = {"姓名", "性别", "民族", "出生", "住址", "公民身份号码"};
    private static final Pattern ID_NUMBER = Pattern.compile("[0-9]{17}[0-9Xx]");
    private static final Pattern CARD_DATE = Pattern.compile("(?<!\\d)(0[1-9]|1[0-2])\\s*/\\s*(\\d{2})(?!\\d)");
    private static final Pattern DIGIT_RUN = Pattern.compile("\\d(?:\\d| (?=\\d))*");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern CJK_SPACE =
            Pattern.compile("(?<=[\\p{IsHan}\\u3000-\\u303F\\uFF00-\\uFFEF])\\s+(?=[\\p{IsHan}\\u3000-\\u303F\\uFF00-\\uFFEF])");
    private static final Pattern DATE_PARTS = Pattern.compile("(\\d{4})\\D*(\\d{1,2})\\D*(\\d{1,2})");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong LOG_ID = new AtomicLong(System.currentTimeMillis() * 1000);
    /** Access tokens handed out by /ocr/get-token; the oldest are forgotten past 1000. */
    private static final Set<String> TOKENS = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 1000;
                }
            }));
    private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();

    private static int port = 8100;
    private static String latest = "1.0";

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        if (args.length > 1) {
            latest = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OcrServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("OcrServer listening on http://127.0.0.1:" + port + " (latest version " + latest + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if (type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            switch (path) {
                case "/ocr/get-token": getToken(ex, p); break;
                case "/rest/2.0/ocr/v1/general_basic": generalBasic(ex, p); break;
                case "/ocrapi1": ocrApi1(ex, p); break;
                case "/aidemo": aiDemo(ex, p); break;
                case "/ocr/new-version": newVersion(ex, p); break;
                case "/ocr/self-ocr": selfOcr(ex, multipartFile(type, body, "image")); break;
                case "/ocr/do-ocr": doOcr(ex, multipartFile(type, body, "image")); break;
                case "/ocr/add-count": addCount(ex, p); break;
                case "/pay/amount/get-code":
                    send(ex, 200, isBlank(p.get("token")) ? vo(-1, "非法操作", "null") : vo(0, "", "null"));
                    break;
                case "/pay/amount/binding": send(ex, 200, vo(-1, "会员码无效", "null")); break;
                case "/pay/amount/buy-huiyuan": buy(ex, p); break;
                default: send(ex, 404, vo(-1, "not found", "null"));
            }
        } catch (Exception e) {
            System.err.println("OcrServer: " + e);
            try {
                send(ex, 500, vo(-1, "server error", "null"));
            } catch (IOException ignored) {
                // answer already started
            }
        } finally {
            ex.close();
        }
    }

    // ---- app's own server ----

    private static void getToken(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.get("token");
        String apToken = p.get("apToken");
        String answer = "";
        if (!isBlank(token) && apToken != null && apToken.equals(ap(token))) {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder("24.");
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            answer = sb.toString();
            TOKENS.add(answer);
        }
        send(ex, 200, "text/plain; charset=utf-8", answer);
    }

    /** The app's check: digits of s in order, even ones appended at the end, odd ones put in front. */
    static String ap(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                if ((c - '0') % 2 == 0) {
                    sb.append(c);
                } else {
                    sb.insert(0, c);
                }
            }
        }
        return sb.toString();
    }

    private static void newVersion(HttpExchange ex, Map<String, String> p) throws IOException {
        String v = p.get("version");
        String data = "\"\"";
        if (!isBlank(v) && compareVersions(v, latest) < 0) {
            data = "{\"url\":" + q("http://127.0.0.1:" + port + "/app/ocr-" + latest + ".apk")
                    + ",\"content\":" + q("新版本 " + latest + " 已发布，请下载更新。") + "}";
        }
        send(ex, 200, vo(0, "success", data));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long m = i < x.length ? number(x[i]) : 0;
            long n = i < y.length ? number(y[i]) : 0;
            if (m != n) {
                return m < n ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String d = part.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
    }

    private static void selfOcr(HttpExchange ex, byte[] image) throws IOException {
        List<String> lines = image == null ? null : recognise(image);
        send(ex, 200, lines == null ? vo(-1, "image format error", "null") : vo(0, "success", words(lines)));
    }

    private static void doOcr(HttpExchange ex, byte[] image) throws IOException {
        List<String> lines = image == null ? null : recognise(image);
        send(ex, 200, lines == null ? demoError("image format error")
                : demo("{\"words_result_num\":" + lines.size() + ",\"words_result\":" + words(lines) + "}"));
    }

    private static void addCount(HttpExchange ex, Map<String, String> p) throws IOException {
        String imei = p.getOrDefault("imei", "");
        long count;
        try {
            count = Long.parseLong(p.getOrDefault("count", "0").trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        long total = COUNTS.merge(imei, count, Long::sum);
        send(ex, 200, vo(0, "success", String.valueOf(total)));
    }

    // ---- pay server (never grants membership) ----

    private static void buy(HttpExchange ex, Map<String, String> p) throws IOException {
        if (isBlank(p.get("token"))) {
            send(ex, 200, vo(-1, "非法购买", "null"));
            return;
        }
        String order = "out_trade_no=" + System.currentTimeMillis() + (1000 + RANDOM.nextInt(9000))
                + "&total_amount=9.90&subject=" + p.getOrDefault("appName", "") + "-member";
        send(ex, 200, vo(0, "", q(order)));
    }

    // ---- text-recognition web APIs ----

    private static void generalBasic(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.get("access_token");
        // Any token from /ocr/get-token stays accepted until 1000 newer ones push it out of
        // TOKENS. There is no time limit, unlike a Baidu access token, which expires, so this
        // never answers that a token has expired.
        if (token == null || !TOKENS.contains(token)) {
            send(ex, 200, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
            return;
        }
        // The image is accepted with or without a leading "data:...;base64," header, since only
        // what follows the first comma is decoded (the whole string when there is no comma).
        // Baidu's general_basic asks for plain base64 without that header.
        List<String> lines = recogniseDataUri(p.get("image"));
        if (lines == null) {
            send(ex, 200, "{\"error_code\":216201,\"error_msg\":\"image format error\"}");
            return;
        }
        send(ex, 200, "{\"log_id\":" + LOG_ID.incrementAndGet() + ",\"words_result_num\":" + lines.size()
                + ",\"words_result\":" + words(lines) + "}");
    }

    private static void ocrApi1(HttpExchange ex, Map<String, String> p) throws IOException {
        List<String> lines = recogniseDataUri(p.get("imgBase"));
        send(ex, 200, lines == null ? "{\"errorCode\":\"1001\",\"lines\":[]}"
                : "{\"errorCode\":\"0\",\"lines\":" + words(lines) + "}");
    }

    private static void aiDemo(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = p.getOrDefault("type", "");
        if (!type.equals(TYPE_IDCARD) && !type.equals("bankcard") && !type.equals(TYPE_NUMBERS)) {
            send(ex, 200, demoError("unknown type"));
            return;
        }
        List<String> lines = recogniseDataUri(p.get("image"));
        if (lines == null) {
            send(ex, 200, demoError("image format error"));
        } else if (type.equals(TYPE_IDCARD)) {
            send(ex, 200, demo(idCard(lines)));
        } else if (type.equals("bankcard")) {
            send(ex, 200, demo(bankCard(lines)));
        } else {
            List<String> nums = new ArrayList<>();
            for (String line : lines) {
                Matcher m = DIGITS.matcher(line);
                while (m.find()) {
                    nums.add(m.group());
                }
            }
            send(ex, 200, demo("{\"words_result_num\":" + nums.size() + ",\"words_result\":" + words(nums) + "}"));
        }
    }

    /** ID card front: fields by their labels; the 18-character number anywhere. */
    static String idCard(List<String> lines) {
        Map<String, String> f = new HashMap<>();
        String number = "";
        int numberLine = -1;
        boolean labelSeen = false;
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = ID_NUMBER.matcher(lines.get(i).replace(" ", ""));
            if (m.find()) {
                number = m.group().toUpperCase();
                numberLine = i;
                break;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).replace(" ", "");
            for (String label : ID_LABELS) {
                int at = line.indexOf(label);
                if (at < 0) {
                    continue;
                }
                labelSeen = true;
                String value = line.substring(at + label.length());
                for (String other : ID_LABELS) {
                    int cut = value.indexOf(other);
                    if (cut >= 0) {
                        value = value.substring(0, cut);
                    }
                }
                if (label.equals("住址")) {
                    for (int j = i + 1; j < lines.size() && j != numberLine && !hasLabel(lines.get(j)); j++) {
                        value += lines.get(j).replace(" ", "");
                    }
                } else if (value.isEmpty() && i + 1 < lines.size() && i + 1 != numberLine
                        && !hasLabel(lines.get(i + 1))) {
                    value = lines.get(i + 1).replace(" ", "");
                }
                if (label.equals("出生")) {
                    Matcher d = DATE_PARTS.matcher(value);
                    value = d.find() ? d.group(1) + pad(d.group(2)) + pad(d.group(3)) : "";
                }
                f.putIfAbsent(label, value.trim());
            }
        }
        // Only two image_status values come out here: non_idcard when neither a label nor an ID
        // number was read, otherwise normal. Baidu's ID card API also reports cases such as a
        // reversed or blurred card, which this never does.
        if (!labelSeen && number.isEmpty()) {
            return "{\"image_status\":\"non_idcard\",\"words_result_num\":0,\"words_result\":{}}";
        }
        f.put("公民身份号码", number);
        StringBuilder sb = new StringBuilder("{\"image_status\":\"normal\",\"words_result_num\":6,\"words_result\":{");
        for (int i = 0; i < ID_LABELS.length; i++) {
            sb.append(i > 0 ? "," : "").append(q(ID_LABELS[i]))
                    .append(":{\"words\":").append(q(f.getOrDefault(ID_LABELS[i], ""))).append("}");
        }
        return sb.append("}}").toString();
    }

    private static boolean hasLabel(String line) {
        String s = line.replace(" ", "");
        for (String label : ID_LABELS) {
            if (s.contains(label)) {
                return true;
            }
        }
        return ID_NUMBER.matcher(s).find();
    }

    private static String pad(String s) {
        return s.length() == 1 ? "0" + s : s;
    }

    /** Bank card: the longest 12-19 digit run, a MM/YY date, a line naming a bank. */
    static String bankCard(List<String> lines) {
        String number = "";
        String date = "";
        String bank = "";
        for (String line : lines) {
            Matcher d = CARD_DATE.matcher(line);
            if (d.find() && date.isEmpty()) {
                date = d.group(1) + "/" + d.group(2);
            }
            Matcher m = DIGIT_RUN.matcher(CARD_DATE.matcher(line).replaceAll(" / "));
            while (m.find()) {
                String digits = m.group().replace(" ", "");
                if (digits.length() >= 12 && digits.length() <= 19 && digits.length() > number.length()) {
                    number = digits;
                }
            }
            if (bank.isEmpty() && line.contains("银行")) {
                bank = line;
            }
        }
        if (number.isEmpty()) {
            return "{\"result\":{\"bank_card_number\":\"\",\"valid_date\":\"\",\"bank_name\":\"\",\"bank_card_type\":0}}";
        }
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < number.length(); i += 4) {
            grouped.append(i > 0 ? " " : "").append(number, i, Math.min(i + 4, number.length()));
        }
        // bank_card_type is fixed at 1 whenever a number is found, and 0 only when none is. In
        // Baidu's bank card API, 1 means a debit card and 2 a credit card, so a credit card is
        // never reported here.
        return "{\"result\":{\"bank_card_number\":" + q(grouped.toString()) + ",\"valid_date\":" + q(date)
                + ",\"bank_name\":" + q(bank) + ",\"bank_card_type\":1}}";
    }

    // ---- recognition ----

    /** Lines of a "data:...;base64,..." image, or null when it cannot be decoded or read. */
    private static List<String> recogniseDataUri(String dataUri) {
        if (isBlank(dataUri)) {
            return null;
        }
        String b64 = dataUri.substring(dataUri.indexOf(',') + 1).trim().replace(' ', '+');
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return image.length == 0 ? null : recognise(image);
    }

    /** Runs tesseract on the image; its non-blank lines, trimmed, or null when it fails. */
    static List<String> recognise(byte[] image) {
        Path file = null;
        try {
            file = Files.createTempFile("ocr-", ".img");
            Files.write(file, image);
            Process proc = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!proc.waitFor(120, TimeUnit.SECONDS) || proc.exitValue() != 0) {
                proc.destroy();
                return null;
            }
            List<String> lines = new ArrayList<>();
            for (String line : out.split("\\R")) {
                line = CJK_SPACE.matcher(line.trim()).replaceAll("");
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (IOException | InterruptedException e) {
            System.err.println("OcrServer: tesseract failed: " + e);
            return null;
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                    // temp file left behind
                }
            }
        }
    }

    // ---- request parsing ----

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // malformed escape: skip the pair
            }
        }
        return map;
    }

    /** Bytes of the multipart/form-data part with the given name, or null. */
    static byte[] multipartFile(String contentType, byte[] body, String name) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !b.find()) {
            return null;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + b.group(1);
        for (String part : all.split(Pattern.quote(delim))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, end));
            if (n.find() && n.group(1).equals(name)) {
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // ---- JSON and responses ----

    private static String vo(int code, String msg, String dataJson) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + ",\"data\":" + dataJson + "}";
    }

    private static String demo(String dataJson) {
        return "{\"errno\":0,\"msg\":\"success\",\"data\":" + dataJson + "}";
    }

    private static String demoError(String msg) {
        return "{\"errno\":1,\"msg\":" + q(msg) + ",\"data\":\"\"}";
    }

    private static String words(List<String> lines) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < lines.size(); i++) {
            sb.append(i > 0 ? "," : "").append("{\"words\":").append(q(lines.get(i))).append("}");
        }
        return sb.append("]").toString();
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, JSON, json);
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
