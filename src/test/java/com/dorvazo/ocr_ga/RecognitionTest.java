/*
 * Drives each recognition type end to end under Robolectric: a home-tab click starts the picture
 * picker, a picker result built here starts ExecActivity, ExecActivity's worker calls the local
 * MockWebServer, and the result screen it starts is built and used. The dispatcher answers by path
 * prefix from the answers map, which each test fills before it acts. setUp sets the static is_hy
 * flag to 0, stores consent and builds MainActivity, which pick and assertContinues rely on.
 * recognise keeps the id of the new record so that stored can read the saved content back through
 * DBUtils.
 */
package com.dorvazo.ocr_ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dorvazo.ocr_ga.activity.BankCardActivity;
import com.dorvazo.ocr_ga.activity.BuyActivity;
import com.dorvazo.ocr_ga.activity.ExecActivity;
import com.dorvazo.ocr_ga.activity.IdCardActivity;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.NumberActivity;
import com.dorvazo.ocr_ga.activity.ResultActivity;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.AuthUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 3 and 4: each recognition type from the home tab through ExecActivity to its result screen. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /**
     * Start of an aidemo answer with errno 0; each use appends the data object and one more
     * closing brace for this outer object.
     */
    private static final String DEMO = "{\"errno\":0,\"msg\":\"success\",\"data\":";
    /**
     * Maps a path prefix to a response body. It is concurrent because the server's dispatcher
     * thread reads it while a test adds entries. The first matching entry wins and the map's
     * iteration order is not fixed, so no key may be a prefix of a path that another key is meant
     * to answer.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Context context = ApplicationProvider.getApplicationContext();
    private MockWebServer server;
    private MainActivity main;
    /**
     * Holds the id extra of the last result screen opened by recognise; stored and the title check
     * look the record up by it.
     */
    private String recordId;

    @Before
    public void setUp() throws Exception {
        // TestSupport.server points NetHelp at this server through a system property, and tearDown
        // clears that property again.
        server = TestSupport.server();
        // Gives the new-version path a body in every test, so that request gets an answer rather
        // than a 404.
        answers.put("/ocr/new-version", "{\"code\":0,\"msg\":\"\",\"data\":\"\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // General-basic requests without the token 24.tok get an error_code 110 body. A
                // printed-text recognition therefore only succeeds with the token served under
                // /ocr/get-token. This check runs before the map lookup, which would otherwise
                // answer these requests.
                if (path.startsWith("/rest/2.0/ocr/v1/general_basic") && !path.contains("access_token=24.tok")) {
                    return new MockResponse().setBody("{\"error_code\":110,\"error_msg\":\"Access token invalid\"}");
                }
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (path.startsWith(answer.getKey())) {
                        return new MockResponse().setBody(answer.getValue());
                    }
                }
                // Any path with no answer gets a 404. An example is /aidemo in printedText.
                return new MockResponse().setResponseCode(404);
            }
        });
        // is_hy is static and fifthRecognitionOfTheDayOpensBuy sets it to 1, so it is reset here
        // before each test.
        LocalCheckUtils.is_hy = 0;
        // Stored consent lets MainActivity start without the first-start consent dialog that
        // StartTest covers.
        AuthUtils.saveAuth("1", context);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    /** Picks the pictures from the home tab item and hands them to ExecActivity; returns it. */
    private ExecActivity pick(int homeItem, int type, int pictures) throws Exception {
        // Moves DoubleUtils' last click time far into the past so this click is not ignored as a
        // fast double click. Half of Long.MIN_VALUE keeps now minus lastClickTime near 2^62,
        // within a long, where Long.MIN_VALUE itself would overflow.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        main.findViewById(homeItem).performClick();
        // The home item starts the picker for a result, with the recognition type as the request
        // code, for example 1001 for home_ys.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type, picker.requestCode);
        ArrayList<LocalMedia> media = new ArrayList<>();
        // Writes one small JPEG per picture, named p0.jpg, p1.jpg and so on, into the app's files
        // folder.
        for (int i = 0; i < pictures; i++) {
            LocalMedia m = new LocalMedia();
            m.setPath(TestSupport.picture(context.getFilesDir(), "p" + i + ".jpg").getPath());
            media.add(m);
        }
        // Returns the chosen media to MainActivity as the picker would, which makes MainActivity
        // start ExecActivity.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, media));
        Intent exec = shadowOf(main).getNextStartedActivity();
        assertEquals(ExecActivity.class.getName(), exec.getComponent().getClassName());
        // The type reaches ExecActivity as a string extra, not an int.
        assertEquals(String.valueOf(type), exec.getStringExtra("TYPE"));
        // Clears the queue so that later checks on main, such as assertContinues, see only intents
        // started after this point.
        shadowOf(main).clearNextStartedActivities();
        // Building ExecActivity begins its recognition; callers either wait for its result screen
        // or for its failure.
        return Robolectric.buildActivity(ExecActivity.class, exec).setup().get();
    }

    /** Runs a whole recognition and builds the result screen it opens. */
    private <T extends Activity> T recognise(int homeItem, int type, int pictures, Class<T> screen) throws Exception {
        ExecActivity exec = pick(homeItem, type, pictures);
        // ExecActivity works off the main thread, so await keeps running the main looper until the
        // result screen has been started. It fails after 20 seconds.
        TestSupport.await(() -> shadowOf(exec).peekNextStartedActivity() != null);
        Intent result = shadowOf(exec).getNextStartedActivity();
        assertEquals(screen.getName(), result.getComponent().getClassName());
        // Each result screen gets the id of the record saved for this recognition.
        recordId = result.getStringExtra("id");
        return Robolectric.buildActivity(screen, result).setup().get();
    }

    /**
     * Text of the first item of the primary clip; this fails if nothing has been copied yet.
     */
    private String clip() {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Export starts a chooser, and the exported text sits in the intent wrapped inside it as
     * EXTRA_INTENT.
     */
    private String exported(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Reads the content of the record from the last recognise from the database again on every
     * call, so it reflects saves made since.
     */
    private String stored() {
        return DBUtils.getById(context, recordId).getContent();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "continue" opens the picker again on MainActivity for the same type and closes the screen. */
    private void assertContinues(Activity activity, int type) {
        // Uses the same double-click reset as pick, because this click can come soon after the
        // screen's earlier clicks.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        click(activity, R.id.but_gono_layout);
        // The picker is started on main, not on the result screen, with the same type as the
        // request code.
        assertEquals(type, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printedText() throws Exception {
        // This body is the token that the dispatcher requires on general-basic requests.
        answers.put("/ocr/get-token", "24.tok");
        answers.put("/rest/2.0/ocr/v1/general_basic", "{\"log_id\":1,\"words_result_num\":2,"
                + "\"words_result\":[{\"words\":\"春眠不觉晓\"},{\"words\":\"处处闻啼鸟\"}]}");
        ResultActivity result = recognise(R.id.home_ys, 1001, 1, ResultActivity.class);
        // Both lines have five characters. With the rules RulesTest checks, the first is not
        // shorter than the next and no break is due, so they are joined with no indent or
        // separator.
        assertEquals("春眠不觉晓处处闻啼鸟", text(result, R.id.textContent));
        assertTrue(stored().contains("春眠不觉晓处处闻啼鸟"));
        // The day count ends in _2 after one recognition. RulesTest shows a fresh day counting
        // from 1, and each recognition adds one.
        assertTrue(LocalCheckUtils.getContent(context, ".TIME_OF_MY_XM_OCR").endsWith("_2"));

        // Save, copy and send all use the edited text in the view, not the recognised text.
        type(result, R.id.textContent, "春眠不觉晓，处处闻啼鸟。");
        click(result, R.id.result_save);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().contains("春眠不觉晓，处处闻啼鸟。"));
        click(result, R.id.copyBut);
        assertEquals("春眠不觉晓，处处闻啼鸟。", clip());
        click(result, R.id.send_but);
        assertEquals("春眠不觉晓，处处闻啼鸟。", exported(result));
        // The check button shows the cut picture in vaildICutImg.
        click(result, R.id.vaildBut);
        ImageView image = result.findViewById(R.id.vaildICutImg);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // Back starts MainActivity and finishes the result screen.
        click(result, R.id.back_text_result);
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void handwriting() throws Exception {
        // Handwriting is sent to /ocrapi1, and the screen shows the words of its lines array.
        answers.put("/ocrapi1", "{\"errorCode\":\"0\",\"lines\":[{\"words\":\"手写的字\"}]}");
        ResultActivity result = recognise(R.id.home_sx, 1002, 1, ResultActivity.class);
        assertEquals("手写的字", text(result, R.id.textContent));
    }

    @Test
    public void idCard() throws Exception {
        // The aidemo answer keys each ID-card field by its label, and the screen puts each field
        // into its own view.
        answers.put("/aidemo", DEMO + "{\"image_status\":\"normal\",\"words_result_num\":6,\"words_result\":{"
                + "\"姓名\":{\"words\":\"张三\"},\"性别\":{\"words\":\"男\"},\"民族\":{\"words\":\"汉\"},"
                + "\"出生\":{\"words\":\"19900101\"},\"住址\":{\"words\":\"北京市东城区一号\"},"
                + "\"公民身份号码\":{\"words\":\"110101199001011234\"}}}}");
        IdCardActivity card = recognise(R.id.home_sfz, 1003, 1, IdCardActivity.class);
        assertEquals("张三", text(card, R.id.name));
        assertEquals("男", text(card, R.id.sex));
        assertEquals("汉", text(card, R.id.mz));
        assertEquals("19900101", text(card, R.id.borth));
        assertEquals("北京市东城区一号", text(card, R.id.address));
        assertEquals("110101199001011234", text(card, R.id.id_card));
        assertTrue(text(card, R.id.title).startsWith("身份证"));

        click(card, R.id.name_copy);
        assertEquals("张三", clip());
        click(card, R.id.address_copy);
        assertEquals("北京市东城区一号", clip());
        click(card, R.id.id_card_copy);
        assertEquals("110101199001011234", clip());
        // Copy-all and export join the six fields in screen order with CRLF and no trailing
        // separator.
        String all = "张三\r\n男\r\n汉\r\n19900101\r\n北京市东城区一号\r\n110101199001011234";
        click(card, R.id.but_copy_layout);
        assertEquals(all, clip());
        click(card, R.id.but_export_layout);
        assertEquals(all, exported(card));

        // Edited field and title text are both saved to the record with id recordId.
        type(card, R.id.name, "李四");
        type(card, R.id.title, "我的证件");
        click(card, R.id.save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().contains("李四"));
        assertEquals("我的证件", DBUtils.getById(context, recordId).getTitle());

        // bd_layout shows the picture panel with the picture loaded.
        click(card, R.id.but_bd_layout);
        assertEquals(View.VISIBLE, card.findViewById(R.id.bdContent).getVisibility());
        assertNotNull(((ImageView) card.findViewById(R.id.bdImg)).getDrawable());
        assertContinues(card, 1003);
    }

    @Test
    public void bankCard() throws Exception {
        // bank_card_type is part of the answer but shows in none of the three checked views.
        answers.put("/aidemo", DEMO + "{\"result\":{\"bank_card_number\":\"6222 0212 3456 7890\","
                + "\"valid_date\":\"12/30\",\"bank_name\":\"中国工商银行\",\"bank_card_type\":1}}}");
        BankCardActivity card = recognise(R.id.home_yhk, 1004, 1, BankCardActivity.class);
        assertEquals("6222 0212 3456 7890", text(card, R.id.card_no));
        assertEquals("12/30", text(card, R.id.valid_time));
        assertEquals("中国工商银行", text(card, R.id.bank_name));

        click(card, R.id.card_copy);
        assertEquals("6222 0212 3456 7890", clip());
        click(card, R.id.bank_name_copy);
        assertEquals("中国工商银行", clip());
        // Copy-all and export join card number, valid date and bank name with CRLF and no trailing
        // separator.
        String all = "6222 0212 3456 7890\r\n12/30\r\n中国工商银行";
        click(card, R.id.but_copy_layout);
        assertEquals(all, clip());
        click(card, R.id.but_export_layout);
        assertEquals(all, exported(card));

        // Only the edited date is checked in the saved content.
        type(card, R.id.valid_time, "11/31");
        click(card, R.id.save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().contains("11/31"));

        click(card, R.id.but_bd_layout);
        assertEquals(View.VISIBLE, card.findViewById(R.id.bdContent).getVisibility());
        assertContinues(card, 1004);
    }

    /**
     * Returns the text field of row i. Each row in number_content is a LinearLayout whose first
     * child holds the number and whose second child copies that row when clicked.
     */
    private EditText row(Activity activity, int i) {
        LinearLayout rows = activity.findViewById(R.id.number_content);
        return (EditText) ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void numbers() throws Exception {
        // Both pictures get this same answer, so each image's rows start as 2024 and 365.
        answers.put("/aidemo", DEMO + "{\"words_result_num\":2,\"words_result\":[{\"words\":\"2024\"},{\"words\":\"365\"}]}}");
        NumberActivity numbers = recognise(R.id.home_sz, 1005, 2, NumberActivity.class);
        LinearLayout rows = numbers.findViewById(R.id.number_content);
        assertEquals(2, rows.getChildCount());
        assertEquals("2024", row(numbers, 0).getText().toString());
        ((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("365", clip());
        click(numbers, R.id.but_copy_layout);
        // Unlike the card screens, copy-all ends every row with CRLF, including the last. It
        // covers only the rows of the image on show, not both images.
        assertEquals("2024\r\n365\r\n", clip());
        click(numbers, R.id.but_export_layout);
        assertEquals("2024\r\n365\r\n", exported(numbers));

        // edits of each image survive switching between them
        LinearLayout images = numbers.findViewById(R.id.img_list);
        // One thumbnail per picture. Clicking a thumbnail swaps number_content to that image's
        // rows after keeping the current edits.
        assertEquals(2, images.getChildCount());
        row(numbers, 0).setText("1111");
        images.getChildAt(1).performClick();
        // The second image still shows 2024, so editing the first did not leak into it.
        assertEquals("2024", row(numbers, 0).getText().toString());
        row(numbers, 0).setText("2222");
        images.getChildAt(0).performClick();
        assertEquals("1111", row(numbers, 0).getText().toString());
        images.getChildAt(1).performClick();
        assertEquals("2222", row(numbers, 0).getText().toString());

        click(numbers, R.id.save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Save stores the edits of both images, not just the one on show.
        assertTrue(stored().contains("1111") && stored().contains("2222"));
        assertContinues(numbers, 1005);
    }

    /** Waits for the toast of a failed recognition and for the screen to close, which ends its worker. */
    private void assertFails(ExecActivity exec, String toast) {
        // Waits for the failure toast, since the worker posts it after its request returns.
        TestSupport.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Waits for ExecActivity to finish, which ends its worker, so no later request runs into
        // the next case.
        TestSupport.await(exec::isFinishing);
        // A failed recognition starts no result screen.
        assertNull(shadowOf(exec).peekNextStartedActivity());
    }

    @Test
    public void serviceErrorsStopTheRecognition() throws Exception {
        // A non-zero errno fails the bank-card recognition with the service-error toast.
        answers.put("/aidemo", "{\"errno\":1,\"msg\":\"image format error\",\"data\":\"\"}");
        assertFails(pick(R.id.home_yhk, 1004, 1), "服务异常");
        // An errno-0 answer with image_status non_idcard still fails, with its own toast.
        answers.put("/aidemo", DEMO + "{\"image_status\":\"non_idcard\",\"words_result_num\":0,\"words_result\":{}}}");
        assertFails(pick(R.id.home_sfz, 1003, 1), "非身份证");
        // an image that cannot be compressed
        Intent missing = new Intent(context, ExecActivity.class).putExtra("TYPE", "1001")
                .putExtra("IMAGE_SENDER", "[{\"id\":\"m\",\"cutPath\":\"/missing.jpg\",\"showExecPath\":\"/missing.jpg\"}]");
        // The IMAGE_SENDER list names a path with no file, so compression fails and its message,
        // path included, becomes the toast.
        assertFails(Robolectric.buildActivity(ExecActivity.class, missing).setup().get(), "file not found: /missing.jpg");
    }

    @Test
    public void anIdCardWithoutOneFieldShowsAndKeepsTheOthers() throws Exception {
        // Writes a record straight to the database, holding one item whose content has only two of
        // the six ID-card fields.
        SaveContentItem item = new SaveContentItem();
        item.setId("i");
        item.setPath(TestSupport.picture(context.getFilesDir(), "card.jpg").getPath());
        item.setContent("{\"姓名\":{\"words\":\"张三\"},\"住址\":{\"words\":\"北京市\"}}");
        DBUtils.insert(context, "card", "1003", "2020-01-01 10:00:00", "身份证1", GsonUtil.beanToString(Arrays.asList(item)));
        // Opens the card screen by record id alone, so no recognition or network call takes place.
        IdCardActivity card = Robolectric.buildActivity(IdCardActivity.class, new Intent().putExtra("id", "card")).setup().get();
        assertEquals("北京市", text(card, R.id.address));
        assertEquals("身份证1", text(card, R.id.title));
        // Saving with fields missing keeps the fields that are present.
        click(card, R.id.save);
        assertTrue(DBUtils.getById(context, "card").getContent().contains("北京市"));
    }

    @Test
    public void fifthRecognitionOfTheDayOpensBuy() throws Exception {
        answers.put("/ocrapi1", "{\"errorCode\":\"0\",\"lines\":[{\"words\":\"字\"}]}");
        // Four recognitions in one day use up the free count checked in RulesTest.
        for (int i = 0; i < 4; i++) {
            recognise(R.id.home_sx, 1002, 1, ResultActivity.class);
        }
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        click(main, R.id.home_sx);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // An empty picker result is enough here. With the count used up, it leads to the limit
        // toast and BuyActivity instead of ExecActivity.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("今日免费次数已用完", ShadowToast.getTextOfLatestToast());
        assertEquals(BuyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With is_hy at 1, the same picker result starts ExecActivity even though the day's count
        // is used up.
        LocalCheckUtils.is_hy = 1;
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(ExecActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
