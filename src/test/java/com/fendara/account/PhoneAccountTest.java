/*
 * Runs the phone linking flow against the local server, with the SIM country set to France before
 * each main activity is built. The connect dialog leads to the phone dialog, whose number is
 * turned into E.164 form. The SMS code dialog then takes the code, which the test reads straight
 * from the server's Verification class. On success a thanks dialog appears and the number's owner
 * becomes the current Parse user. Other tests check that closing the code dialog mid-check still
 * links the number, that the country wheel picks a country and its dialling code, that an
 * unparsable number keeps the phone dialog open, and that a wrong code changes nothing.
 */
package com.fendara.account;

import static com.fendara.account.AccountDialogs.click;
import static com.fendara.account.AccountDialogs.text;
import static com.fendara.account.AccountDialogs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.TestSupport;
import com.fendara.fragments.dialogs.ConnectDialogFragment;
import com.fendara.fragments.dialogs.PutPhoneNumberDialogFragment;
import com.fendara.fragments.dialogs.PutSMSCodeDialogFragment;
import com.fendara.views.widgets.wheelView.WheelView;
import com.parse.ParseUser;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Random;

/**
 * Linking a phone number, from the dialogs Settings shows, on a device whose SIM is French.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    private AccountDialogs ui;
    /**
     * The main activity's fragment manager, used to show dialogs directly and to look them up by
     * tag.
     */
    private FragmentManager fragments;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before AccountDialogs builds the activity, so the phone dialog's default country is
        // France.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        ui = new AccountDialogs();
        fragments = ui.main.getSupportFragmentManager();
    }

    @Test
    public void linkingAFrenchNumberMakesItsOwnerTheCurrentUser() throws Exception {
        // Starts from the connect dialog, whose button opens the phone dialog under
        // TAG_PUT_PHONE_DIALOG.
        ConnectDialogFragment.newInstance(true, false, "TAG_CONNECT_DIALOG", ui).show(fragments, "TAG_CONNECT_DIALOG");
        click(ui.shown("TAG_CONNECT_DIALOG"), R.id.dialog_connect_btn_connect);
        DialogFragment phone = ui.shown("TAG_PUT_PHONE_DIALOG");
        // A random national number: 06 followed by eight zero-padded digits, so nextInt 42 gives
        // 0600000042.
        String number = String.format("06%08d", new Random().nextInt(100000000));
        // Drops the leading 0 and prefixes +33, so 0600000042 becomes +33600000042, the form the
        // title and the server records are checked against.
        final String e164 = "+33" + number.substring(1);
        ((EditText) view(phone, R.id.dialog_put_phone_edit_phone)).setText(number);
        click(phone, R.id.dialog_put_phone_btn_validate);

        DialogFragment sms = ui.shown("TAG_PUT_SMS_CODE_DIALOG");
        assertEquals("Type the code sent to " + e164, text(sms, R.id.dialog_put_sms_txt_title));
        // The code is read from the server, not from an SMS. The where clause is a JSON match on
        // the E.164 phone, URL-encoded, and the first result's code is used.
        String where = URLEncoder.encode(new JSONObject().put("phone", e164).toString(), "UTF-8");
        String code = TestSupport.rest("GET", "classes/Verification?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("code");
        ((EditText) view(sms, R.id.dialog_put_sms_edit_code)).setText(code);
        click(sms, R.id.dialog_put_sms_btn_validate);

        DialogFragment success = ui.shown("TAG_SUCCESS_DIALOG");
        assertEquals("Thanks!", text(success, R.id.dialog_connect_txt_title));
        // The current user changes asynchronously, so the test waits until its phone field equals
        // the number.
        TestSupport.await(() -> e164.equals(ParseUser.getCurrentUser().getString("phone")), 20000);
        JSONObject owner = TestSupport.rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
        assertEquals(e164, owner.getString("phone"));
        // hashedPhone must be the MD5 hex of the E.164 number.
        assertEquals(DigestUtils.md5Hex(e164), owner.getString("hashedPhone"));
        // The success dialog's button reports an update under its own tag.
        click(success, R.id.dialog_connect_btn_connect);
        assertTrue(ui.calls.contains("update TAG_SUCCESS_DIALOG"));
    }

    @Test
    public void aCodeDialogClosedWhileTheCodeIsCheckedStillLinksTheNumber() throws Exception {
        PutPhoneNumberDialogFragment.newInstance(ui).show(fragments, "TAG_PUT_PHONE_DIALOG");
        DialogFragment phone = ui.shown("TAG_PUT_PHONE_DIALOG");
        // Typed already in E.164 form, +336 then eight digits, so the number does not depend on
        // the selected country.
        final String e164 = String.format("+336%08d", new Random().nextInt(100000000));
        ((EditText) view(phone, R.id.dialog_put_phone_edit_phone)).setText(e164);
        click(phone, R.id.dialog_put_phone_btn_validate);
        DialogFragment sms = ui.shown("TAG_PUT_SMS_CODE_DIALOG");
        String where = URLEncoder.encode(new JSONObject().put("phone", e164).toString(), "UTF-8");
        ((EditText) view(sms, R.id.dialog_put_sms_edit_code)).setText(TestSupport.rest("GET", "classes/Verification?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("code"));
        click(sms, R.id.dialog_put_sms_btn_validate);
        // The container tap follows the validate click with no wait between them. Even so, linking
        // must still complete, and no success dialog may be showing.
        click(sms, R.id.dialog_put_sms_parent_container);
        TestSupport.await(() -> e164.equals(ParseUser.getCurrentUser().getString("phone")), 20000);
        assertFalse(ui.isShown("TAG_SUCCESS_DIALOG"));
    }

    @Test
    public void phoneDialogOpensOnTheDeviceCountryOffersTheWheelAndKeepsAnUnparsableNumber() {
        PutPhoneNumberDialogFragment.newInstance(ui).show(fragments, "TAG_PUT_PHONE_DIALOG");
        DialogFragment phone = ui.shown("TAG_PUT_PHONE_DIALOG");
        assertEquals("France", text(phone, R.id.dialog_put_phone_txt_country));
        assertEquals("+33", text(phone, R.id.dialog_put_phone_txt_code_country));

        click(phone, R.id.dialog_put_phone_txt_country);
        WheelView wheel = (WheelView) view(phone, R.id.dialog_put_phone_wheelView);
        // Advances the main looper clock by 500 ms so the wheel's showing has run before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // The wheel's third child is taken as the middle row, and it must show France with a flag
        // drawable.
        View centre = wheel.getChildAt(2);
        assertEquals("France", ((TextView) centre.findViewById(R.id.country_name)).getText().toString());
        assertNotNull(((ImageView) centre.findViewById(R.id.flag)).getDrawable());
        // a drag by one row brings the next country to the middle, and a tap there chooses it
        drag(wheel, centre.getHeight() * 3 / 2);
        // The drag moved 1.5 row heights, for example 150 px for a 100 px row. The row now at
        // index 2 is clicked, which must choose Germany with +49.
        wheel.getChildAt(2).performClick();
        assertEquals("Germany", text(phone, R.id.dialog_put_phone_txt_country));
        assertEquals("+49", text(phone, R.id.dialog_put_phone_txt_code_country));

        ((EditText) view(phone, R.id.dialog_put_phone_edit_phone)).setText("not a number");
        click(phone, R.id.dialog_put_phone_btn_validate);
        // Idles the main looper so any reaction to the bad number has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.getDialog().isShowing());
        assertEquals(View.VISIBLE, view(phone, R.id.dialog_put_phone_btn_validate).getVisibility());
        // No SMS code dialog may have been added for a number that could not be parsed.
        assertNull(fragments.findFragmentByTag("TAG_PUT_SMS_CODE_DIALOG"));
    }

    @Test
    public void aWrongCodeLeavesTheSmsDialogOpen() {
        String before = ParseUser.getCurrentUser().getObjectId();
        // Opens the code dialog directly on a fixed number, so no code is requested and none can
        // match.
        PutSMSCodeDialogFragment.newInstance("+33600000000", ui).show(fragments, "TAG_PUT_SMS_CODE_DIALOG");
        final DialogFragment sms = ui.shown("TAG_PUT_SMS_CODE_DIALOG");
        // the server's codes have four digits
        ((EditText) view(sms, R.id.dialog_put_sms_edit_code)).setText("99999");
        click(sms, R.id.dialog_put_sms_btn_validate);
        // The validate button becoming visible again marks the end of the check. After it, the
        // dialog must still be open, no success dialog shown, and the current user unchanged.
        TestSupport.await(() -> view(sms, R.id.dialog_put_sms_btn_validate).getVisibility() == View.VISIBLE, 20000);
        assertTrue(sms.getDialog().isShowing());
        assertFalse(ui.isShown("TAG_SUCCESS_DIALOG"));
        assertEquals(before, ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * Sends down, move and up events 10 ms apart at the view's horizontal centre, moving up by dy
     * from the vertical centre. For a 400 px tall view with dy 150, the touch goes from y 200 to y
     * 50.
     */
    private static void drag(View view, int dy) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y - dy, 0));
    }
}
