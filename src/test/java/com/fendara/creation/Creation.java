package com.fendara.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.TestSupport;
import com.fendara.activities.MainActivity;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.views.widgets.fastScrollListView.StickyListHeadersListView;
import com.nineoldandroids.animation.ValueAnimator;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

/**
 * Steps the creation tests share: a new user on the main screen, the creation choice, tagging a
 * contact in the sliding panel, and reading what the server stored.
 */
final class Creation {

    private Creation() {
    }

    /** A new user on the main screen, once the feed has answered, taps its "+". */
    static MainActivity startOnChoice() throws Exception {
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        TestSupport.await(() -> !main.getString(R.string.LoadingNewGossips).equals(
                ((TextView) main.findViewById(R.id.fragment_begin_txt_title)).getText().toString()), 20000);
        main.findViewById(R.id.toolbar_img_right).performClick();
        idle(100);
        assertTrue(shown(main) instanceof CreateChoiceGossipFragment);
        return main;
    }

    /** A finger's tap on the view, at its centre or near its left edge, as the window gets it. */
    static void tap(MainActivity main, int id, boolean edge) {
        View view = main.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + (edge ? 2 : view.getWidth() / 2f), y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static void clickRight(MainActivity main) {
        main.findViewById(R.id.toolbar_img_right).performClick();
        idle(100);
    }

    /** Opens the panel, finds the name with the search field and checks it. */
    static void tag(MainActivity main, final String name) {
        final StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.fragment_tag_contact_listview);
        TestSupport.await(() -> list.getAdapter() != null, 10000);
        main.findViewById(R.id.fragment_tag_contact_btn_fake_search).performClick();
        ((EditText) main.findViewById(R.id.tag_people)).setText(name.substring(0, 3));
        TestSupport.await(() -> list.getAdapter().getCount() == 1, 10000);
        list.performItemClick(null, 0, 0);
        idle(100);
    }

    /** Posting is refused: the message the code has, a shake running, nothing stored. */
    static void assertRefusedWithShake(MainActivity main) {
        ShadowToast.reset();
        main.findViewById(R.id.toolbar_img_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.UserTagMandatory), ShadowToast.getTextOfLatestToast());
        assertTrue(ValueAnimator.getCurrentAnimationsCount() >= 1);
        idle(1000);
        assertEquals(0f, main.findViewById(R.id.tag_people).getTranslationX(), 0f);
    }

    static JSONObject storedGossip(String text) throws Exception {
        return first("Gossip", "{\"text\":\"" + text + "\"}");
    }

    static JSONObject first(String className, String where) throws Exception {
        JSONArray results = TestSupport.rest("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        return results.length() > 0 ? results.getJSONObject(0) : null;
    }

    static String userId() {
        return ParseUser.getCurrentUser().getObjectId();
    }
}
