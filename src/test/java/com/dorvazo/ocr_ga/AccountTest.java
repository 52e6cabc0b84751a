package com.dorvazo.ocr_ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alipay.sdk.app.PayTask;
import com.dorvazo.ocr_ga.activity.BankCardActivity;
import com.dorvazo.ocr_ga.activity.BuyActivity;
import com.dorvazo.ocr_ga.activity.IdCardActivity;
import com.dorvazo.ocr_ga.activity.InputHyCodeActivity;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.MyHyCodeActivity;
import com.dorvazo.ocr_ga.activity.NumberActivity;
import com.dorvazo.ocr_ga.activity.ResultActivity;
import com.dorvazo.ocr_ga.activity.YongHuXy;
import com.dorvazo.ocr_ga.model.SaveContentItem;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.AuthUtils;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.LocalCheckUtils;
import com.dorvazo.ocr_ga.utils.TokenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 5, 6 and 7: update check, records tab, settings tab, member code, buying. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String BIND = "/pay/amount/binding";
    private static final String GET_CODE = "/pay/amount/get-code";
    private static final String BUY = "/pay/amount/buy-huiyuan";
    private static final String ORDER = "\"out_trade_no=1&total_amount=9.90&subject=OCR-member\"";

    /** The answer of the local server by path, and the last request it got on each path. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, RecordedRequest> asked = new ConcurrentHashMap<>();
    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        TokenUtils.token = "tok1";
        LocalCheckUtils.is_hy = 0;
        MainActivity.limitImg = 3;
        answers.put("/ocr/new-version", vo(0, "", "\"\""));
        server = TestSupport.server();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                String body = answers.getOrDefault(path, vo(-1, "not found", "null"));
                asked.put(path, request);
                return new MockResponse().setBody(body);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        PayTask.setResultStatusForTest(null);
        TestSupport.stop(server);
    }

    @Test
    public void updateCheckShowsTheNewerVersionAndItsButtonOpensTheUrl() {
        main();
        TestSupport.await(() -> asked.containsKey("/ocr/new-version"));
        assertEquals("1.0", asked.get("/ocr/new-version").getRequestUrl().queryParameter("version"));

        String url = "http://127.0.0.1/app/ocr-1.1.apk";
        answers.put("/ocr/new-version", vo(0, "success", "{\"url\":\"" + url + "\",\"content\":\"新版本 1.1 已发布\"}"));
        MainActivity second = main();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the first start, with empty data, showed nothing
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("新版本 1.1 已发布", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void recordsTabListsNewestFirstOpensEachTypeAndDeletes() throws IOException {
        MainActivity main = main();
        Class<?>[] screens = {ResultActivity.class, ResultActivity.class, IdCardActivity.class,
                BankCardActivity.class, NumberActivity.class};
        for (int i = 0; i < 5; i++) {
            List<SaveContentItem> items = new ArrayList<>();
            for (int n = 0; n <= i % 2; n++) {
                SaveContentItem item = new SaveContentItem();
                item.setPath(TestSupport.picture(main.getFilesDir(), i + "-" + n + ".jpg").getPath());
                item.setContent("text " + i);
                items.add(item);
            }
            DBUtils.insert(main, "id" + i, String.valueOf(1001 + i), "2024-05-0" + (i + 1) + " 10:00:00",
                    "title" + i, GsonUtil.beanToString(items));
        }
        RecyclerView rows = rows(tab(main, R.id.navigation_dashboard));
        assertEquals(5, rows.getChildCount());
        assertEquals("title3", text(rows.getChildAt(1), R.id.title1));
        assertEquals("2024-05-04 10:00:00 识别2张图片", text(rows.getChildAt(1), R.id.txtRemark));
        for (int row = 0; row < 5; row++) {
            rows.getChildAt(row).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[4 - row].getName(), open.getComponent().getClassName());
            assertEquals("id" + (4 - row), open.getStringExtra("id"));
        }

        rows.getChildAt(0).findViewById(R.id.del).performClick();
        rows = rows(StartTest.currentFragment(main));
        assertEquals(4, rows.getChildCount());
        assertEquals("title3", text(rows.getChildAt(0), R.id.title1));
        assertEquals(4, DBUtils.list(main, 1, 10).size());
    }

    @Test
    public void settingsTabClearsServiceMailMemberScreensAndPolicy() {
        Application app = ApplicationProvider.getApplicationContext();
        MainActivity main = main();
        MainActivity.hasP = false;
        DBUtils.insert(main, "id0", "1001", "2024-05-01 10:00:00", "title0", "[]");
        View setting = tab(main, R.id.navigation_notifications).getView();
        setting.findViewById(R.id.clear_all).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(tab(main, R.id.navigation_dashboard)).getAdapter().getItemCount());

        setting = tab(main, R.id.navigation_notifications).getView();
        setting.findViewById(R.id.ke_fu).performClick();
        assertEquals("您需要安装QQ客户端!", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        setting.findViewById(R.id.ke_fu).performClick();
        assertEquals("mqqwpa", shadowOf(main).getNextStartedActivity().getData().getScheme());

        setting.findViewById(R.id.send_but).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@ocr.example", mail.getDataString());

        int[] buttons = {R.id.input_code, R.id.hum};
        Class<?>[] screens = {InputHyCodeActivity.class, MyHyCodeActivity.class};
        for (int i = 0; i < 2; i++) {
            MainActivity.hasP = false;
            setting.findViewById(buttons[i]).performClick();
            Intent ask = shadowOf(main).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
            shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, new Intent());
            MainActivity.hasP = true;
            setting.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        setting.findViewById(R.id.yin_si).performClick();
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(YongHuXy.class.getName(), policy.getComponent().getClassName());
        YongHuXy screen = Robolectric.buildActivity(YongHuXy.class, policy).setup().get();
        screen.findViewById(R.id.ivNavigateBefore).performClick();
        assertTrue(screen.isFinishing());

        // without a mail app the system cannot open the mail
        shadowOf(app).checkActivities(true);
        setting.findViewById(R.id.send_but).performClick();
        assertEquals("该系统暂不支持打开系统邮件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberCodeBindsThenShowsCopiesAndBuys() {
        answers.put(BIND, vo(0, "success", "null"));
        InputHyCodeActivity input = start(InputHyCodeActivity.class);
        ((TextView) input.findViewById(R.id.hum)).setText("HY123");
        input.findViewById(R.id.bd).performClick();
        TestSupport.await(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("token=tok1&code=HY123", asked.get(BIND).getBody().readUtf8());

        answers.put(GET_CODE, vo(0, "", "{\"code\":\"HY123\",\"num\":\"0\"}"));
        MyHyCodeActivity my = start(MyHyCodeActivity.class);
        TestSupport.await(() -> my.findViewById(R.id.hy_div).getVisibility() == View.VISIBLE);
        assertEquals("tok1", asked.get(GET_CODE).getRequestUrl().queryParameter("token"));
        assertEquals("HY123", text(my.getWindow().getDecorView(), R.id.hy_code));
        assertEquals("剩余绑定设备：1", text(my.getWindow().getDecorView(), R.id.sy));
        assertEquals(View.GONE, my.findViewById(R.id.not_hy_div).getVisibility());
        my.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = my.getSystemService(ClipboardManager.class);
        assertEquals("HY123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        my.findViewById(R.id.ljgm_but).performClick();
        assertEquals(BuyActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberCodeEmptyOrRefusedAndNoCodeYet() {
        InputHyCodeActivity input = start(InputHyCodeActivity.class);
        input.findViewById(R.id.bd).performClick();
        assertEquals("请输入会员码", ShadowToast.getTextOfLatestToast());
        assertFalse(asked.containsKey(BIND));

        answers.put(BIND, vo(-1, "会员码无效", "null"));
        ((TextView) input.findViewById(R.id.hum)).setText("HY999");
        input.findViewById(R.id.bd).performClick();
        TestSupport.await(() -> "会员码无效".equals(ShadowToast.getTextOfLatestToast()));

        answers.put(GET_CODE, vo(0, "", "null"));
        MyHyCodeActivity my = start(MyHyCodeActivity.class);
        TestSupport.await(() -> my.findViewById(R.id.not_hy_div).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, my.findViewById(R.id.hy_div).getVisibility());
    }

    @Test
    public void buyingPaidMakesAMemberAndShowsTheCode() {
        answers.put(BUY, vo(0, "", ORDER));
        PayTask.setResultStatusForTest("9000");
        BuyActivity buy = start(BuyActivity.class);
        buy.findViewById(R.id.ljgm_but).performClick();
        TestSupport.await(buy::isFinishing);
        assertTrue(asked.get(BUY).getBody().readUtf8().startsWith("token=tok1&appName=OCR"));
        assertEquals(1, (int) LocalCheckUtils.is_hy);
        assertEquals(9, MainActivity.limitImg);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MyHyCodeActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyingWithoutTokenRefusedOrUnpaidFails() {
        TokenUtils.token = "";
        start(BuyActivity.class).findViewById(R.id.ljgm_but).performClick();
        assertEquals("非法购买", ShadowToast.getTextOfLatestToast());
        assertFalse(asked.containsKey(BUY));

        TokenUtils.token = "tok1";
        answers.put(BUY, vo(-1, "下单失败", "null"));
        start(BuyActivity.class).findViewById(R.id.ljgm_but).performClick();
        TestSupport.await(() -> "下单失败".equals(ShadowToast.getTextOfLatestToast()));

        answers.put(BUY, vo(0, "", ORDER));
        BuyActivity buy = start(BuyActivity.class);
        buy.findViewById(R.id.ljgm_but).performClick();
        TestSupport.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, (int) LocalCheckUtils.is_hy);
        assertEquals(3, MainActivity.limitImg);
        assertFalse(buy.isFinishing());
        assertNull(shadowOf(buy).getNextStartedActivity());
    }

    private static String vo(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    /** MainActivity with consent saved; only READ_PHONE_STATE granted, so start-up asks for nothing. */
    private static MainActivity main() {
        Application app = ApplicationProvider.getApplicationContext();
        AuthUtils.saveAuth("1", app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static Fragment tab(MainActivity main, int item) {
        main.findViewById(R.id.nav_view).findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return StartTest.currentFragment(main);
    }

    /** The records list after a layout pass, so that it has its rows. */
    private static RecyclerView rows(Fragment flow) {
        RecyclerView list = flow.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
