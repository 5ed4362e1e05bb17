package com.fendara.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fendara.R;
import com.fendara.TestSupport;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.fragments.gossipCreation.CreateChoiceGossipFragment;
import com.fendara.fragments.gossipCreation.CreateRumorGossipFragment;
import com.fendara.fragments.gossipCreation.PreviewRumorGossipFragment;
import com.fendara.fragments_v3.MainFragment;
import com.fendara.views.widgets.loopViewPager.LoopViewPager;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * A rumor: choose rumor, type it, pick a background, tag contacts (one removed again), post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AddressBook.App.class)
public class CreateRumorTest {

    @Test
    public void typedRumorOnChosenBackgroundWithTwoTagsIsStoredLikedAndBackHome() throws Exception {
        final MainActivity main = Creation.startOnChoice();
        Creation.tap(main, R.id.fragment_create_choice_gossip_txt_rumor, false);
        assertTrue(Creation.shown(main) instanceof CreateRumorGossipFragment);

        String text = "rumor " + UUID.randomUUID();
        ((EditText) main.findViewById(R.id.fragment_create_rumor_gossip_edit_rumor)).setText(text);
        Creation.clickRight(main);
        assertTrue(Creation.shown(main) instanceof PreviewRumorGossipFragment);

        // second background of R.array.listColor, "#F2994A|#EB5757"
        LoopViewPager pager = (LoopViewPager) main.findViewById(R.id.fragment_preview_rumor_gossip_loopViewPager);
        assertEquals(0, pager.getCurrentItem());
        pager.arrowScroll(View.FOCUS_RIGHT);
        assertEquals(1, pager.getCurrentItem());

        // the index bar, then the contacts in name order with a letter header where the letter changes
        TestSupport.await(() -> main.findViewById(R.id.fragment_tag_contact_listview).isLaidOut(), 10000);
        Creation.idle(100);
        String screen = TestSupport.describe(main);
        assertTrue(screen, screen.contains("  TextView: #\n  TextView: A\n  TextView: B\n"));
        assertTrue(screen, screen.contains("  TextView: Z\n  AppCompatTextView: A\n  AppCompatCheckedTextView: Anna Lopez\n"
                + "  AppCompatTextView: B\n  AppCompatCheckedTextView: Bea Moreau\n  AppCompatCheckedTextView: Bob Martin\n"));
        Creation.tag(main, AddressBook.NAMES[0]);
        Creation.tag(main, AddressBook.NAMES[1]);
        ListView tags = (ListView) main.findViewById(R.id.fragment_preview_rumor_gossip_listview_Contacts);
        tags.getAdapter().getView(0, null, tags).findViewById(R.id.listview_tags_row_btn_delete).performClick();
        Creation.tag(main, AddressBook.NAMES[2]);
        assertEquals(2, tags.getAdapter().getCount());
        Creation.clickRight(main);

        TestSupport.await(() -> Creation.shown(main) instanceof MainFragment, 20000);
        JSONObject gossip = Creation.storedGossip(text);
        assertEquals("RUMOR", gossip.getString("type"));
        assertEquals("f2994a|eb5757", gossip.getString("color"));
        assertEquals(Creation.userId(), gossip.getJSONObject("createdBy").getString("objectId"));
        JSONArray tagged = gossip.getJSONArray("linkedUsers");
        assertEquals(2, tagged.length());
        assertEquals(AddressBook.NAMES[2], tagged.getJSONObject(0).getString("username"));
        assertEquals(Hex.encodeHexString(DigestUtils.md5(AddressBook.PHONES[1].replace(" ", ""))),
                tagged.getJSONObject(1).getJSONArray("phones").getString(0));

        String like = "{\"linkedGossip\":{\"__type\":\"Pointer\",\"className\":\"Gossip\",\"objectId\":\"" + gossip.getString("objectId") + "\"}}";
        TestSupport.await(() -> Creation.first("Like", like) != null, 10000);

        main.findViewById(R.id.main_btn_create).performClick();
        Creation.idle(100);
        assertTrue("another one from the tabs home", Creation.shown(main) instanceof CreateChoiceGossipFragment);
    }

    @Test
    public void backFromTheRumorPreviewShowsTheHomeAlone() throws Exception {
        MainActivity main = Creation.startOnChoice();
        Creation.tap(main, R.id.fragment_create_choice_gossip_txt_rumor, false);
        ((EditText) main.findViewById(R.id.fragment_create_rumor_gossip_edit_rumor)).setText("back");
        Creation.clickRight(main);
        assertTrue(Creation.shown(main) instanceof PreviewRumorGossipFragment);
        main.onBackPressed();
        Creation.idle(100);
        assertEquals("[HomeListGossipFragment]", TestSupport.screens(main));
    }

    @Test
    public void untaggedRumorIsRefusedWithTheShakeInFlavours1And3AndPostedInFlavour2() throws Exception {
        MainActivity main = Creation.startOnChoice();
        Creation.tap(main, R.id.fragment_create_choice_gossip_linear_rumor, true);
        String text = "untagged " + UUID.randomUUID();
        ((EditText) main.findViewById(R.id.fragment_create_rumor_gossip_edit_rumor)).setText(text);
        Creation.clickRight(main);
        try {
            for (int app : new int[]{1, 3}) {
                SplashActivity.GOSSIP_APP = app;
                Creation.assertRefusedWithShake(main);
            }
            SplashActivity.GOSSIP_APP = 2;
            Creation.clickRight(main);
            TestSupport.await(() -> Creation.storedGossip(text) != null, 20000);
            assertEquals(0, Creation.storedGossip(text).getJSONArray("linkedUsers").length());
        } finally {
            SplashActivity.GOSSIP_APP = 1;
        }
    }
}
