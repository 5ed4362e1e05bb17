/*
 * Shows the preview step for a text rumor: the rumor text from CreateGossipManager over a
 * swipeable color pager, plus a contact list held in fields inherited from
 * PreviewGossipBaseFragment. The toolbar's right button runs the checks in onClick. When they
 * pass, saveGossip builds a Gossip from the manager's text, the pager's current color and the
 * current user, converts the tagged contacts to JSON, and saves in the background.
 * SplashActivity.GOSSIP_APP switches the toolbar colors, whether the contact list shows and
 * whether tagging is required.
 */
package com.fendara.fragments.gossipCreation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.managers.CreateGossipManager;
import com.fendara.models.Gossip;
import com.fendara.utils.Constants;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.utils.KeybordUtils;
import com.fendara.utils.NetworkUtils;
import com.fendara.views.adapters.ColorPagerAdapter;
import com.fendara.views.widgets.loopViewPager.LoopViewPager;
import com.fendara.views.widgets.slidingUpLayout.SlidingUpPanelLayout;
import com.nineoldandroids.animation.ObjectAnimator;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreviewRumorGossipFragment extends PreviewGossipBaseFragment {

    private final static String TAG = PreviewRumorGossipFragment.class.getSimpleName();

    // View
    private View mRootView;
    private TextView txtRumor;
    private LoopViewPager viewPager;
    private LinearLayout tagPeopleHereContainer;

    // Adapter and model
    private ColorPagerAdapter colorPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview_rumor_gossip_layout, container, false);

        mRootView = rootView;
        tagPeopleHereContainer = (LinearLayout) rootView.findViewById(R.id.tag_people_here_container);
        viewPager = (LoopViewPager) rootView.findViewById(R.id.fragment_preview_rumor_gossip_loopViewPager);
        txtRumor = (TextView) rootView.findViewById(R.id.fragment_preview_rumor_gossip_Textview_rumor);
        slidingUpLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.fragment_preview_rumor_gossip_sliding_layout);
        listViewContacts = (ListView) rootView.findViewById(R.id.fragment_preview_rumor_gossip_listview_Contacts);

        // In GOSSIP_APP mode 2 the contact list is hidden, and onClick also lets that mode save
        // with no tagged contact.
        if(SplashActivity.GOSSIP_APP == 2){
            listViewContacts.setVisibility(View.GONE);
        }

        // Hands the inflated view to the base-class overload only after every field above,
        // including the inherited slidingUpLayout and listViewContacts, is bound.
        onCreateView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // saveGossip reads colorPagerAdapter, so it relies on this callback having run first.
        colorPagerAdapter = new ColorPagerAdapter(getActivity());
        viewPager.setAdapter(colorPagerAdapter);
        // Update model and view
        txtRumor.setText(CreateGossipManager.getInstance().getGossipText());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_back_blanc, true, this);
            Log.i(TAG, "Update left button CPRGF85");
            // Mode 3 uses the red validate icon and a dark grey title; every other mode uses
            // white, the same choice updateTitleText makes.
            mainActivity.updateToolbarBtnRight(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_valid_rouge_selector : R.drawable.ic_valid_blanc_selector, true, this);
            mainActivity.updateTextTitle(R.string.TitleCreateRumor, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
        }

        // Closes any keyboard still open when this screen resumes.
        KeybordUtils.hideKeyboard(getActivity());
    }

    private void saveGossip() {
        // The saved color is the one for whatever page the color pager shows at save time, looked
        // up through the adapter.
        final String color = colorPagerAdapter.getColorAtPosition(viewPager.getCurrentItem());
        ParseUser currentUser = ParseUser.getCurrentUser();
        final CreateGossipManager gossipManager = CreateGossipManager.getInstance();
        // ParseObject.create returns an instance of the registered Gossip subclass; nothing is
        // sent until saveInBackground.
        final Gossip gossipItem = ParseObject.create(Gossip.class);
        gossipItem.setColor(color);
        gossipItem.setText(gossipManager.getGossipText());
        gossipItem.setType(Constants.GOSSIP_TYPE.RUMOR.toString());
        gossipItem.setCreatedBy(currentUser);
        // Linked users are set only after the asynchronous contact-to-JSON conversion reports
        // success, so the save itself waits for that conversion.
        getJsonContact(new ConvertContactsToJsonListener() {
            @Override
            public void onConvertContactsSuccess(ArrayList<JSONObject> listContacts) {
                gossipItem.setLinkedUsers(listContacts);
                gossipItem.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.i(TAG, "Gossip saved with success");
                            // On success the saved object is passed to the base class's
                            // fetchGossips and an analytics event labelled "text" is sent.
                            fetchGossips(gossipItem);
                            GoogleAnalyticsEventsSender.send(application,
                                    GoogleAnalyticsEventsSender.EV_CAT_GOSSIP,
                                    GoogleAnalyticsEventsSender.EV_ACT_CREATED_GOSSIP,
                                    "text");
                        } else {
                            // Failed
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // A failed save dismisses the progress dialog shown in onClick and
                            // shows a generic error alert; the save is not retried.
                            e.printStackTrace();
                            showAlertDialog(getString(R.string.ErrorTitle), getString(R.string.ErrorGeneric), getString(R.string.OK));
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The base class handles every click first; the cases below add this screen's own
        // handling.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                // Only mode 2 goes back from the left button here; in other modes only
                // super.onClick acts on it.
                if(SplashActivity.GOSSIP_APP == 2){
                    getActivity().onBackPressed();
                }
                break;

            case R.id.toolbar_img_right:
                // When updateListTags returns true, the click only updates the tags and nothing is
                // saved.
                if (updateListTags()) {
                    // Tag list was updated, nothing to save yet
                } else if ((SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) && (listContactsChecked == null || listContactsChecked.size() == 0)) {
                    // Modes 1 and 3 need at least one checked contact; a null or empty
                    // listContactsChecked shows a toast and shakes the search view instead of
                    // saving.
                    Toast.makeText(getActivity(), R.string.UserTagMandatory, Toast.LENGTH_SHORT).show();
                    // The search view shakes along X through shrinking offsets of 25, 15 and then
                    // 6, and ends at 0 so it returns to its place.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mSearchView, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
                    anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    anim.start();

                } else if(!NetworkUtils.isInternetExist(getActivity())){
                    Toast.makeText(getActivity(), R.string.BadNetwork, Toast.LENGTH_SHORT).show();
                } else {
                    // Check internet
                    if (NetworkUtils.isInternetExist(getActivity())) {
                        // The progress dialog is shown before the save starts and, in the save
                        // callback, is dismissed only on failure.
                        if(progressDialog != null)
                            progressDialog.show();
                        saveGossip();
                    } else {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).onNetworkUnavailable();
                    }
                }
                break;
        }
    }

    @Override
    protected void updateTitleText(MainActivity mainActivity) {
        // Same title and mode-dependent color as onResume sets.
        mainActivity.updateTextTitle(R.string.TitleCreateRumor, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
    }

}
