/*
 * Robolectric tests that drive recognition and history through the app's own activities and
 * fragment, with a local MockWebServer standing in for the server. setUp gives the server a
 * dispatcher that answers by path and records every requested path in paths, so tests can check
 * which endpoints were hit. Tests feed picker and crop outcomes through onActivityResult, take
 * each started intent off the shadow activity and build the next screen from it: MainActivity,
 * then crop requests, then ExecOrcActivity, then ResultActivity. History lives as JSON in
 * ocr_history.txt on external storage; tests write it before opening a screen and read it back
 * with stored().
 */
package com.dorvazo.ocr_ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dorvazo.ocr_ga.activity.ExecOrcActivity;
import com.dorvazo.ocr_ga.activity.HistoryActivity;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.ResultActivity;
import com.dorvazo.ocr_ga.model.ImageSender;
import com.dorvazo.ocr_ga.ui.history.HistoryFragment;
import com.dorvazo.ocr_ga.utils.AuthUtils;
import com.dorvazo.ocr_ga.utils.FileTxtUtil;
import com.dorvazo.ocr_ga.utils.GsonUtil;
import com.dorvazo.ocr_ga.utils.ResultOrc;
import com.dorvazo.ocr_ga.utils.ResultOrcItem;
import com.dorvazo.ocr_ga.utils.Sender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HistoryFlowTest {

    private MockWebServer server;
    /**
     * Request paths the dispatcher saw, in arrival order; JUnit makes a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<String> paths = new ArrayList<>();
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped again in tearDown.
        server = TestSupport.server();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                // Matching uses startsWith, so query strings do not matter. self-ocr answers in
                // the code/data-list form, do-ocr in the errno/words_result form, add-count with
                // data 3, and any other path with an empty success body.
                String body = path.startsWith("/ocr/self-ocr") ? "{\"code\":0,\"msg\":\"success\",\"data\":[{\"words\":\"line\"}]}"
                        : path.startsWith("/ocr/do-ocr") ? "{\"errno\":0,\"msg\":\"success\",\"data\":{\"words_result_num\":1,\"words_result\":[{\"words\":\"line\"}]}}"
                        : path.startsWith("/ocr/add-count") ? "{\"code\":0,\"msg\":\"success\",\"data\":3}"
                        : "{\"code\":0,\"msg\":\"\",\"data\":\"\"}";
                return new MockResponse().setBody(body);
            }
        });
        // Saved before any activity is built, so every screen a test opens finds this value
        // already stored.
        AuthUtils.saveAuth("1", app);
        // Granted by default; the mode-two test denies it again for its own run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Static fields keep their values between tests in one JVM, so each one is reset here. "3"
        // is the mode the picking test expects as the "type" extra.
        Sender.ocrType = "3";
        Sender.mTmpFile = null;
        // Cleared by reflection because this static field would otherwise carry a value over from
        // an earlier test.
        ReflectionHelpers.setStaticField(ExecOrcActivity.class, "timeSingle", null);
        // FileProvider keeps the roots it read (with an earlier test's storage folder) in a static map
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    /**
     * onActivityResult is protected, so it is called by reflection. This lets a test hand back
     * what a picker or crop screen would return without running one.
     */
    private static void result(Activity activity, int request, int code, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, request),
                ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data));
    }

    /**
     * The same path the tests write fixture entries to and stored() reads from.
     */
    private static String historyFile() {
        return new File(Environment.getExternalStorageDirectory(), "ocr_history.txt").getPath();
    }

    @Test
    public void pickedImagesAreCroppedRecognisedAndKeptInHistory() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File a = TestSupport.picture(dir, "a.jpg");
        File b = TestSupport.picture(dir, "b.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops intents started during setup, so the next one read is the first crop request.
        shadowOf(main).clearNextStartedActivities();

        // Two picked paths under the "selectItems" extra, returned for request 100 as the picker
        // would return them.
        Intent picked = new Intent().putStringArrayListExtra("selectItems", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        result(main, 100, Activity.RESULT_OK, picked);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(200, crop.requestCode);
        // the crop screen writes the cut image to the file it was given
        File cut = ReflectionHelpers.getField(main, "mCropImageFile");
        TestSupport.picture(cut.getParentFile(), cut.getName());
        // Finishing crop 200 makes the activity ask for crop 201. Cancelling that crop still
        // starts recognition, and its grid below holds both images.
        result(main, 200, Activity.RESULT_OK, null);
        crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(201, crop.requestCode);
        result(main, 201, Activity.RESULT_CANCELED, null);

        IntentForResult exec = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExecOrcActivity.class.getName(), exec.intent.getComponent().getClassName());
        assertEquals("3", exec.intent.getStringExtra("type"));
        ExecOrcActivity execActivity = Robolectric.buildActivity(ExecOrcActivity.class, exec.intent).setup().get();
        TextView progress = execActivity.findViewById(R.id.sbz);
        // Progress reads like "努力识别中(1/2)" with trailing dots; the pattern allows one digit for
        // the count, out of 2 images.
        TestSupport.await(() -> progress.getText().toString().matches("努力识别中\\(\\d/2\\)\\.*"));
        assertEquals(2, ((GridView) execActivity.findViewById(R.id.gridView)).getAdapter().getCount());
        // Recognition runs off the main thread, so the test polls until ResultActivity is
        // requested; the add-count call may come later, hence the second wait.
        TestSupport.await(() -> shadowOf(execActivity).peekNextStartedActivityForResult() != null);
        Intent show = shadowOf(execActivity).getNextStartedActivityForResult().intent;
        assertEquals(ResultActivity.class.getName(), show.getComponent().getClassName());
        TestSupport.await(() -> paths.contains("/ocr/add-count"));

        ResultActivity resultActivity = Robolectric.buildActivity(ResultActivity.class, show).setup().get();
        EditText text = resultActivity.findViewById(R.id.textContent);
        assertEquals("line", text.getText().toString());
        assertEquals(2, ((LinearLayout) resultActivity.findViewById(R.id.id_gallery)).getChildCount());
        List<ResultOrc> history = stored();
        assertEquals(1, history.size());
        // Item 1 holds the recognised text "line"; item 0 is the entry's first item.
        assertEquals("line", history.get(0).getResultOrcItems().get(1).getContent());
        // The crop output file from above is gone by the time the result screen is shown.
        assertFalse(cut.exists());

        text.setText("edited");
        resultActivity.findViewById(R.id.result_save).performClick();
        assertTrue(FileTxtUtil.read(historyFile()).contains("edited"));

        // the next batch sends only its own image
        result(main, 201, Activity.RESULT_CANCELED, null);
        // The earlier batch sent 2 images; this one must carry 1, so the first batch's images were
        // not kept for reuse.
        exec = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, GsonUtil.stringToList(exec.intent.getStringExtra("IMAGE_SENDER"), ImageSender.class).size());
    }

    @Test
    public void leavingTheOlderRecognitionOpensNoResult() throws Exception {
        File a = TestSupport.picture(Environment.getExternalStorageDirectory(), "a.jpg");
        // A hand-made IMAGE_SENDER list in the same JSON shape the app sends: one image with id,
        // path and corpPath.
        String senders = "[{\"id\":\"1\",\"path\":\"" + a.getPath() + "\",\"corpPath\":\"" + a.getPath() + "\"}]";
        Intent intent = new Intent(app, ExecOrcActivity.class).putExtra("IMAGE_SENDER", senders).putExtra("type", "3");
        ExecOrcActivity exec = Robolectric.buildActivity(ExecOrcActivity.class, intent).setup().get();
        exec.onBackPressed();
        // Gives the background recognition time to finish, then runs any posted main-thread work
        // before checking that nothing was started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(exec).peekNextStartedActivityForResult());
    }

    /**
     * Builds a history entry with exactly one item; Arrays.asList gives a fixed-size list.
     */
    private static ResultOrc entry(String id, String date, String title, String path, String content) {
        ResultOrc orc = new ResultOrc();
        orc.setId(id);
        orc.setDate(date);
        orc.setTitle(title);
        ResultOrcItem item = new ResultOrcItem();
        item.setPath(path);
        item.setContent(content);
        orc.setResultOrcItems(Arrays.asList(item));
        return orc;
    }

    private static List<ResultOrc> stored() {
        return GsonUtil.stringToList(FileTxtUtil.read(historyFile()), ResultOrc.class);
    }

    /** Lays the list out and returns its row views: the app's row, then the 删除 and 编辑 buttons. */
    private static LinearLayout row(ListView list, int position) {
        // An exact 480×800 measure and layout makes the ListView create its row views. It is
        // redone on each call, so changes made after an edit or delete show up. getChildAt only
        // reaches rows that are laid out, which holds for these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (LinearLayout) list.getChildAt(position);
    }

    private static String title(LinearLayout row) {
        return ((TextView) row.findViewById(R.id.txt_item_edit)).getText().toString();
    }

    /** An activity holding the fragment, 800 ms on, when the fragment has loaded its list. */
    private static FragmentActivity host(HistoryFragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // Set before setup() runs onCreate, so the theme is in place when the fragment's views are
        // inflated.
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity host = controller.setup().get();
        // commitNow adds the fragment at once, and idleFor then moves the looper clock on 800 ms.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return host;
    }

    @Test
    public void historyFragmentListsOpensRetitlesAndDeletes() throws Exception {
        File a = TestSupport.picture(Environment.getExternalStorageDirectory(), "a.jpg");
        FileTxtUtil.write(historyFile(), GsonUtil.beanToString(Arrays.asList(
                entry("1", "2020-01-01 10:00:00", null, a.getPath(), "first text"),
                entry("2", "2020-01-02 10:00:00", "Saved", a.getPath(), "second text"))));
        FragmentActivity host = host(new HistoryFragment());
        ListView list = host.findViewById(R.id.lv_edit);

        // Entry 1 has no title, so its content "first text" is shown; entry 2 shows its saved
        // title.
        assertEquals("first text", title(row(list, 0)));
        assertEquals("Saved", title(row(list, 1)));
        assertEquals(1, ((LinearLayout) row(list, 0).findViewById(R.id.img_layout)).getChildCount());

        // Child 0 is the app's row view; clicking it opens ResultActivity with "from" set to
        // "history".
        row(list, 0).getChildAt(0).performClick();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("history", open.getStringExtra("from"));
        ResultActivity shown = Robolectric.buildActivity(ResultActivity.class, open).setup().get();
        assertEquals("first text", ((EditText) shown.findViewById(R.id.textContent)).getText().toString());

        // Child 2, the edit button, opens a dialog. Confirming it closes the dialog, writes the
        // new title to the file and refreshes the row.
        row(list, 0).getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_history)).setText("Renamed");
        dialog.findViewById(R.id.edit_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Renamed", stored().get(0).getTitle());
        assertEquals("Renamed", title(row(list, 0)));

        assertEquals("删除", ((Button) row(list, 0).getChildAt(1)).getText().toString());
        // Deleting row 0 removes id "1" from both the file and the adapter, leaving only "Saved".
        row(list, 0).getChildAt(1).performClick();
        assertEquals("2", stored().get(0).getId());
        assertEquals(1, stored().size());
        assertEquals(1, list.getCount());
        assertEquals("Saved", title(row(list, 0)));
    }

    @Test
    public void historyActivityShowsOldestFirstDeletesByIdAndSwitchesTabs() throws Exception {
        File a = TestSupport.picture(Environment.getExternalStorageDirectory(), "a.jpg");
        String answer = "{\"errno\":0,\"data\":{\"words_result\":[{\"words\":\"line\"}]}}";
        // file order is not date order; two stored entries share id "1"
        FileTxtUtil.write(historyFile(), GsonUtil.beanToString(Arrays.asList(
                entry("2", "2020-01-03 10:00:00", "Saved", a.getPath(), answer),
                entry("1", "2020-01-01 10:00:00", null, a.getPath(), answer),
                entry("1", "2020-01-02 10:00:00", null, a.getPath(), "plain text"))));
        // File dates are 01-03, 01-01 and 01-02, so the list shows them as rows 2, 0 and 1. Row 0
        // has recognised JSON and shows "line"; row 1 has plain text and gets the default title.
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_edit);
        // oldest first; a saved title wins over the recognised words; no words gives the default title
        assertEquals("line", title(row(list, 0)));
        assertEquals("默认标题", title(row(list, 1)));
        assertEquals("Saved", title(row(list, 2)));

        row(list, 2).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("history", open.getStringExtra("from"));
        assertEquals("2", GsonUtil.stringToBean(open.getStringExtra("result"), ResultOrc.class).getId());

        // Row 0 has id "1". Both stored entries with that id go, so the file drops from 3 entries
        // to 1.
        row(list, 0).getChildAt(1).performClick();
        assertEquals(1, stored().size());
        assertEquals("2", stored().get(0).getId());
        assertEquals(1, list.getCount());
        assertEquals("Saved", title(row(list, 0)));

        // Switching to the settings tab turns its label blue and greys the history label;
        // sb_container leads back to MainActivity.
        activity.findViewById(R.id.setting_container).performClick();
        assertEquals(Color.parseColor("#5caeff"), ((TextView) activity.findViewById(R.id.setting_text)).getCurrentTextColor());
        assertEquals(Color.parseColor("#8a8a8a"), ((TextView) activity.findViewById(R.id.history_text)).getCurrentTextColor());
        activity.findViewById(R.id.sb_container).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aPhotoInModeTwoIsCroppedAndReadByDoOcrWithoutCountingUnpermitted() throws Exception {
        // Mode "2" works from a saved photo file instead of picked images. The phone-state
        // permission is denied, and the last check confirms that add-count is then never
        // requested.
        Sender.ocrType = "2";
        Sender.mTmpFile = TestSupport.picture(Environment.getExternalStorageDirectory(), "photo.jpg");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        // A null data Intent is fine here: in this mode the photo comes from Sender.mTmpFile, and
        // a single crop with request 201 follows.
        result(main, 100, Activity.RESULT_OK, null);
        assertEquals(201, shadowOf(main).getNextStartedActivityForResult().requestCode);
        File cut = ReflectionHelpers.getField(main, "mCropImageFile");
        TestSupport.picture(cut.getParentFile(), cut.getName());
        result(main, 201, Activity.RESULT_OK, null);

        Intent exec = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("2", exec.getStringExtra("type"));
        ExecOrcActivity execActivity = Robolectric.buildActivity(ExecOrcActivity.class, exec).setup().get();
        TestSupport.await(() -> shadowOf(execActivity).peekNextStartedActivityForResult() != null);
        ResultOrc orc = GsonUtil.stringToBean(shadowOf(execActivity).getNextStartedActivityForResult().intent.getStringExtra("result"), ResultOrc.class);
        assertEquals("line", orc.getResultOrcItems().get(0).getContent());
        // The result keeps the original photo path, not the crop output path.
        assertEquals(Sender.mTmpFile.getPath(), orc.getResultOrcItems().get(0).getPath());
        assertTrue(paths.contains("/ocr/do-ocr"));
        assertFalse(paths.contains("/ocr/add-count"));
    }

    @Test
    public void aNewResultGoesFirstInTheHistoryFileOnce() {
        FileTxtUtil.write(historyFile(), GsonUtil.beanToString(Arrays.asList(entry("B", null, null, "b", "b"), entry("A", null, null, "a", "a"))));
        Intent intent = new Intent(app, ResultActivity.class).putExtra("result", GsonUtil.beanToString(entry("C", null, null, "c", "c")));
        // The activity is created twice, via setup and then recreate. A total of 3 entries rather
        // than 4, with C at the front, shows the new result is stored once.
        Robolectric.buildActivity(ResultActivity.class, intent).setup().recreate();
        List<ResultOrc> history = stored();
        assertEquals(3, history.size());
        assertEquals("C", history.get(0).getId());
        assertEquals("B", history.get(1).getId());
        assertEquals("A", history.get(2).getId());
    }

    /** Binds row 1 into the view of row 0, as a scrolled list does; returns its thumbnail count. */
    private static int recycledThumbnails(BaseAdapter adapter, ListView list) {
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        return ((LinearLayout) row.findViewById(R.id.img_layout)).getChildCount();
    }

    @Test
    public void historyRowsShowTheirOwnThumbnails() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // An entry with no item list still gets a row, which shows the default title.
        ResultOrc empty = entry("3", "2020-01-03 10:00:00", null, null, null);
        empty.setResultOrcItems(null);
        FileTxtUtil.write(historyFile(), GsonUtil.beanToString(Arrays.asList(
                entry("1", "2020-01-01 10:00:00", null, TestSupport.picture(dir, "a.jpg").getPath(), "a"),
                entry("2", "2020-01-02 10:00:00", null, TestSupport.picture(dir, "b.jpg").getPath(), "b"), empty)));
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_edit);
        assertEquals("默认标题", title(row(list, 2)));
        assertEquals(1, recycledThumbnails(ReflectionHelpers.getField(activity, "mAdapter"), list));

        HistoryFragment fragment = new HistoryFragment();
        FragmentActivity host = host(fragment);
        assertEquals(1, recycledThumbnails(ReflectionHelpers.getField(fragment, "mAdapter"), host.findViewById(R.id.lv_edit)));
        // a fragment left before its list loads
        HistoryFragment left = new HistoryFragment();
        // Added and removed at once; the 1300 ms idle lets the pending load run after removal, and
        // the test passes only if that throws nothing.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, left).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(left).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }
}
