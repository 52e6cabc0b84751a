/*
 * Checks how MainActivity starts under Robolectric. On first start a consent dialog shows, and its
 * policy link opens the privacy screen. Agreeing stores consent "1", fills TokenUtils.token,
 * creates the ocr_flow table and leaves the home tab on show, after which the bottom navigation
 * switches among the three tab fragments. Declining finishes the activity and stores no consent,
 * and a start after consent shows no dialog.
 */
package com.dorvazo.ocr_ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.YongHuXy;
import com.dorvazo.ocr_ga.ui.flow.FlowFragment;
import com.dorvazo.ocr_ga.ui.home.HomeFragment;
import com.dorvazo.ocr_ga.ui.setting.SettingFragment;
import com.dorvazo.ocr_ga.utils.AuthUtils;
import com.dorvazo.ocr_ga.utils.TokenUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the nav host's primary fragment, which the navigation component sets to the
     * destination on show.
     */
    static Fragment currentFragment(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void firstStartAsksConsentThenInitialisesAndTabsSwitch() {
        // Empties the static token so that the later check proves agreeing filled it.
        TokenUtils.token = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so the dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(AuthUtils.readAuth(activity));

        // the policy link opens the privacy screen
        TextView sm = dialog.findViewById(R.id.sm);
        // The first clickable span in the dialog text is the policy link; calling onClick does
        // what a tap on it would.
        ClickableSpan[] spans = ((Spanned) sm.getText()).getSpans(0, sm.getText().length(), ClickableSpan.class);
        spans[0].onClick(sm);
        assertEquals(YongHuXy.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // tyi agrees. The looper idle after it lets the work started by agreeing finish before the
        // checks.
        dialog.findViewById(R.id.tyi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("1", AuthUtils.readAuth(activity));
        assertFalse(TokenUtils.token.isEmpty());
        // Opens the app's database file directly to confirm that agreeing created the ocr_flow
        // table.
        SQLiteDatabase db = activity.openOrCreateDatabase("ocr_flow.db", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name='ocr_flow'", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();

        assertTrue(currentFragment(activity) instanceof HomeFragment);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Each tab click needs a looper idle before the navigation's fragment change shows.
        nav.findViewById(R.id.navigation_dashboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(activity) instanceof FlowFragment);
        nav.findViewById(R.id.navigation_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(activity) instanceof SettingFragment);
        nav.findViewById(R.id.navigation_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(activity) instanceof HomeFragment);
    }

    @Test
    public void laterStartSkipsTheDialog() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Agreeing on the first activity stores the consent that the second start reads.
        ShadowDialog.getLatestDialog().findViewById(R.id.tyi).performClick();
        first.finish();
        // Clears the latest dialog, so null afterwards means the second start showed none.
        ShadowDialog.reset();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(second.isFinishing());
    }

    @Test
    public void decliningClosesTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // not_ty declines, which finishes the activity at once without idling the looper.
        ShadowDialog.getLatestDialog().findViewById(R.id.not_ty).performClick();
        assertTrue(controller.get().isFinishing());
        assertNull(AuthUtils.readAuth(controller.get()));
    }
}
