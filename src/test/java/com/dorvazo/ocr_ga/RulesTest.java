/*
 * Checks, without any screen, the rules that recognition rests on: the paragraph layout and
 * failure handling of OcrExec.exec against a local MockWebServer, the daily count in
 * LocalCheckUtils, and the paging, update and lookup of DBUtils. As in RecognitionTest, the
 * dispatcher answers by path prefix from a map that each test fills. setUp also writes the single
 * JPEG that every exec call sends.
 */
package com.dorvazo.ocr_ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.dorvazo.ocr_ga.model.OcrExec;
import com.dorvazo.ocr_ga.model.SaveDbData;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The rules the recognition jobs rest on: OcrExec's layout, the daily free limit, the record table. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * LocalCheckUtils keeps the count in this file as date, underscore and count.
     */
    private static final String COUNT_FILE = ".TIME_OF_MY_XM_OCR";
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Context context = ApplicationProvider.getApplicationContext();
    private MockWebServer server;
    private String picture;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (request.getPath().startsWith(answer.getKey())) {
                        return new MockResponse().setBody(answer.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // The JPEG sent by every exec call in this class.
        picture = TestSupport.picture(context.getFilesDir(), "page.jpg").getPath();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    /**
     * Builds a words array; for example, lines("a", "b") gives [{"words":"a"},{"words":"b"}]. A
     * comma goes before each item after the first, since only then is the builder longer than "[".
     * Words go in unescaped, so they must not contain quotes or backslashes.
     */
    private static String lines(String... words) {
        StringBuilder sb = new StringBuilder("[");
        for (String w : words) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"words\":\"").append(w).append("\"}");
        }
        return sb.append("]").toString();
    }

    @Test
    public void linesAreJoinedIntoIndentedParagraphs() throws Throwable {
        answers.put("/ocr/get-token", "24.tok");
        // Line lengths are 5, 9, 3, 7 and 8. The first line (5 < 9) is indented. The third is 6
        // shorter than the second, so a blank line follows it, and it is not indented although 3 <
        // 7. The fourth (7 < 8) is indented.
        String page = lines("第一段开头", "第一段的第二行文字", "结尾。", "第二段开头文字", "第二段第二行文字");
        answers.put("/rest/2.0/ocr/v1/general_basic", "{\"log_id\":1,\"words_result_num\":5,\"words_result\":" + page + "}");
        // a line shorter than the next is indented; a line after one more than 3 shorter than its
        // predecessor starts a paragraph (and the line before it is not indented)
        String text = "         第一段开头第一段的第二行文字结尾。\r\n\r\n         第二段开头文字第二段第二行文字";
        // YS fetches the token, then sends the picture to general_basic.
        assertEquals(text, OcrExec.exec(picture, "YS"));
        answers.put("/ocrapi1", "{\"errorCode\":\"0\",\"lines\":" + page + "}");
        // SX sends the same lines to /ocrapi1 and gets the same layout.
        assertEquals(text, OcrExec.exec(picture, "SX"));
    }

    @Test
    public void failedServiceAnswers() throws Throwable {
        answers.put("/ocr/get-token", "");
        // An empty token makes exec return an empty string rather than throw.
        assertEquals("", OcrExec.exec(picture, "YS"));
        answers.put("/ocr/get-token", "24.expired");
        answers.put("/rest/2.0/ocr/v1/general_basic", "{\"error_code\":110,\"error_msg\":\"Access token invalid\"}");
        // An error_code answer from general_basic also gives an empty string.
        assertEquals("", OcrExec.exec(picture, "YS"));
        answers.put("/ocrapi1", "{\"errorCode\":\"1001\",\"lines\":[]}");
        try {
            // A non-zero handwriting errorCode throws instead, so callers must catch it.
            OcrExec.exec(picture, "SX");
            fail("handwriting error answer accepted");
        } catch (RuntimeException e) {
            assertEquals("文字提取错误", e.getMessage());
        }
    }

    @Test
    public void fourFreeRecognitionsADay() {
        // The date part of the count uses this pattern, in local time.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (int i = 0; i < 4; i++) {
            // Four checks pass. After four adds the count is _5, so the count starts at 1 and a
            // check passes only while it is at most 4.
            assertTrue(LocalCheckUtils.checkTimes(context));
            LocalCheckUtils.addTimes(context);
        }
        assertEquals(today + "_5", LocalCheckUtils.getContent(context, COUNT_FILE));
        assertFalse(LocalCheckUtils.checkTimes(context));
        // a count from another day starts over
        LocalCheckUtils.saveContent(context, "2000-01-01_9", COUNT_FILE);
        // When the stored date differs, checkTimes itself rewrites the file as today_1, whatever
        // the old count was.
        assertTrue(LocalCheckUtils.checkTimes(context));
        assertEquals(today + "_1", LocalCheckUtils.getContent(context, COUNT_FILE));
    }

    @Test
    public void recordsComeNewestFirstAndUpdateKeepsTypeAndDate() {
        // Creates the table, since no MainActivity start runs in this test.
        DBUtils.createTable(context);
        // Inserted out of date order, so the order of the list must come from the date.
        DBUtils.insert(context, "a", "1001", "2024-01-01 09:00:00", "印刷文字A", "[]");
        DBUtils.insert(context, "c", "1003", "2024-03-01 09:00:00", "身份证C", "[]");
        DBUtils.insert(context, "b", "1002", "2024-02-01 09:00:00", "手写文字B", "[]");
        // list takes a page number from 1 and a page size. Page 1 of size 2 holds c and b, the two
        // newest, and page 2 holds a.
        List<SaveDbData> first = DBUtils.list(context, 1, 2);
        assertEquals("c", first.get(0).getId());
        assertEquals("b", first.get(1).getId());
        List<SaveDbData> second = DBUtils.list(context, 2, 2);
        assertEquals(1, second.size());
        assertEquals("a", second.get(0).getId());

        // update takes the id, new content and new title, and leaves type and date as they were.
        DBUtils.update(context, "b", "[{\"content\":\"新\"}]", "改名");
        SaveDbData b = DBUtils.getById(context, "b");
        assertEquals("[{\"content\":\"新\"}]", b.getContent());
        assertEquals("改名", b.getTitle());
        assertEquals("1002", b.getType());
        // Page 1 of size 3 lists c, b, a, so index 1 is b, with its original date.
        assertEquals("2024-02-01 09:00:00", DBUtils.list(context, 1, 3).get(1).getDate());
        // An unknown id gives an object with a null id, not null itself.
        assertNull(DBUtils.getById(context, "missing").getId());
    }
}
