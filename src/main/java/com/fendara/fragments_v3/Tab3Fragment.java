/*
 * Shows the channel grid for the current user and lets them toggle their subscriptions. onCreate
 * reads the subscribed channel IDs from the current ParseUser. onCreateView then draws the grid
 * from FetchChannelsManager's cache, or asks it to fetch, with this fragment as the listener; both
 * of its callbacks lead to populateChannels. Each tapped icon flips its ID in selectedChannelsId,
 * restyles the icon and its label, updates the count text and calls a cloud function. A successful
 * call sets the static doRefresh flag, so the next view creation skips the cache and fetches
 * again.
 */
package com.fendara.fragments_v3;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.FetchChannelsListener;
import com.fendara.managers.FetchChannelsManager;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Channel;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseImageView;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class takes full responsibility of delivering the list of channels along with selection;
 */
public class Tab3Fragment extends Fragment implements FetchChannelsListener {

    private static final String TAG = Tab3Fragment.class.getSimpleName();

    LinearLayout      layContainer;
    MainActivity      mainActivity;
    /**
     * Object IDs of the channels the user is subscribed to. The image load callbacks read it to
     * pre-mark rows, and every tap changes it, so the count label is always computed from this
     * list's size.
     */
    ArrayList<String> selectedChannelsId;
    /**
     * Static, so it is shared by every instance. It is set here after a successful subscribe or
     * unsubscribe, and once true it makes onCreateView fetch instead of reusing the cached channel
     * list.
     */
    static boolean doRefresh;
    TextView          tvChannelsNo;
    ProgressBar       progressChannels;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is reached through the parent fragment, so this fragment must sit inside
        // another fragment attached to a MainActivity, or the cast fails.
        mainActivity = (MainActivity) getParentFragment().getActivity();
        // A user with no stored list gets an empty one, so the size() and contains() calls later
        // need no null checks.
        selectedChannelsId = (ArrayList<String>) ParseUser.getCurrentUser().get("subscribedChannels");
        if (selectedChannelsId == null) {
            selectedChannelsId = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tab3, container, false);
        layContainer = (LinearLayout) rootView.findViewById(R.id.lay_container);
        progressChannels = (ProgressBar) rootView.findViewById(R.id.progress_channels);
        tvChannelsNo = (TextView) rootView.findViewById(R.id.tv_abonaments);
        //show channel no. from the real count
        tvChannelsNo.setText(getString(R.string.abonaments, String.valueOf(selectedChannelsId.size())));
        //deliver channels if possible from cached list
        ArrayList<Channel> mChannels = FetchChannelsManager.getInstance().getCachedChannels();
        // The server is asked when the cache is null or empty, or once doRefresh is set; the
        // result arrives through onFetchSuccess or onFetchFailed.
        if (mChannels == null || mChannels.size() <= 0 || doRefresh) {
            Log.i(TAG, "Get channels from parse");
            FetchChannelsManager.getInstance().fetchChannels(getActivity(), this);
        } else {
            Log.i(TAG, "Get channels from cache");
            populateChannels(mChannels);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides the toolbar's left icon and right button and shows the black logo for
        // this tab.
        mainActivity.updateToolbarLeftIconVisibility(false);
        mainActivity.updateToolbarBtnRight(0, false, null);
        mainActivity.updateToolbarBlackLogo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onFetchSuccess(ArrayList<Channel> channelObjects) {
        populateChannels(channelObjects);
    }

    @Override
    public void onFetchFailed(String error) {
        // On failure the cached list is used as a fallback. If there is none, nothing is drawn
        // and the spinner goes away.
        ArrayList<Channel> channelObjects = FetchChannelsManager.getInstance().getCachedChannels();
        if (channelObjects != null) {
            populateChannels(channelObjects);
        } else {
            progressChannels.setVisibility(View.GONE);
        }
    }

    /**
     * This function will create the list of channels and will populate each row with 7 channels. The
     * number of channels will be checked against the total count to prevent indexoutofboundsException
     *
     * @param channelObjects list of parse channel objects (Matching with the Channel object in app)
     */
    private void populateChannels(ArrayList<Channel> channelObjects) {
        // The spinner is hidden first, so it also disappears when the checks below draw nothing.
        progressChannels.setVisibility(View.GONE);
        // If this fragment is not the page currently shown, no rows are built even though data
        // arrived.
        if (getUserVisibleHint()) { // CHECK IF IS CURRENT ITEM FROM PARENT FRAGMENT
            // An empty list or a detached fragment leaves any rows already in the container as
            // they are; otherwise the old rows are removed before redrawing.
            if (channelObjects.size() > 0 && getActivity() != null) {
                layContainer.removeAllViews();
                //___START LAYOUT POPULATE
                for (int i = 0; i < channelObjects.size(); i += 7) {
                    final ArrayList<Channel> tempChannels = new ArrayList<>();
                    final ArrayList<ParseImageView> images = new ArrayList<>();
                    ArrayList<TextView> names = new ArrayList<>();
                    // Each row inflates its own panel and adds it to the container before its
                    // slots are filled.
                    final RelativeLayout panel = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_list_channels2, null);
                    layContainer.addView(panel);
                    final ParseImageView pImage1 = (ParseImageView) panel.findViewById(R.id.img_c1);
                    final ParseImageView pImage2 = (ParseImageView) panel.findViewById(R.id.img_c2);
                    final ParseImageView pImage3 = (ParseImageView) panel.findViewById(R.id.img_c3);
                    final ParseImageView pImage4 = (ParseImageView) panel.findViewById(R.id.img_c4);
                    final ParseImageView pImage5 = (ParseImageView) panel.findViewById(R.id.img_c5);
                    final ParseImageView pImage6 = (ParseImageView) panel.findViewById(R.id.img_c6);
                    final ParseImageView pImage7 = (ParseImageView) panel.findViewById(R.id.img_c7);
                    TextView pText1 = (TextView) panel.findViewById(R.id.tv_c1);
                    TextView pText2 = (TextView) panel.findViewById(R.id.tv_c2);
                    TextView pText3 = (TextView) panel.findViewById(R.id.tv_c3);
                    TextView pText4 = (TextView) panel.findViewById(R.id.tv_c4);
                    TextView pText5 = (TextView) panel.findViewById(R.id.tv_c5);
                    TextView pText6 = (TextView) panel.findViewById(R.id.tv_c6);
                    TextView pText7 = (TextView) panel.findViewById(R.id.tv_c7);
                    images.add(pImage1);
                    images.add(pImage2);
                    images.add(pImage3);
                    images.add(pImage4);
                    images.add(pImage5);
                    images.add(pImage6);
                    images.add(pImage7);
                    names.add(pText1);
                    names.add(pText2);
                    names.add(pText3);
                    names.add(pText4);
                    names.add(pText5);
                    names.add(pText6);
                    names.add(pText7);

                    int size;
                    // A full row takes 7 channels and the last partial row takes the remainder.
                    // For 16 channels, rows start at 0, 7 and 14, and the last row gets 16 % 7 =
                    // 2, so only its first two slots are filled.
                    if (i + 7 > channelObjects.size())
                        size = channelObjects.size() % 7;
                    else size = 7;
                    Log.i(TAG, "Size is" + size);
                    for (int j = 0; j < size; j++) {

                        // tempChannels is rebuilt for each row, so index j in it lines up with
                        // slot j in images and names.
                        tempChannels.add(channelObjects.get(i + j));
                        final String channelId = tempChannels.get(j).getObjectId();
                        final ImageView channelImage = images.get(j);
                        final TextView channelTxt = names.get(j);

                        images.get(j).setParseFile(tempChannels.get(j).getImageFile());
                        // The highlight for already subscribed channels is applied after the image
                        // loads, when there may be a drawable to tint; without one, the background
                        // color is used. The callback does not check e, so this also runs when
                        // loading fails.
                        images.get(j).loadInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                // set already selected channels
                                if (selectedChannelsId.contains(channelId)) {
                                    if (channelImage.getDrawable() != null) {
                                        channelImage.getDrawable().setColorFilter(0x68DC143C, PorterDuff.Mode.SRC_OVER);
                                        channelImage.invalidate();
                                    } else
                                        channelImage.setBackgroundColor(0x68DC143C);
                                    channelTxt.setPaintFlags(channelTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                }
                            }
                        });
                        // Only slots that receive a channel are made visible; the remaining slots
                        // keep the visibility set in the layout.
                        images.get(j).setVisibility(View.VISIBLE);

                        names.get(j).setText(tempChannels.get(j).getName());
                        names.get(j).setVisibility(View.VISIBLE);
                        setOverlayClickListener(images.get(j), names.get(j), channelId);
                    }
                }
                //___END LAYOUT POPULATE
            }
        } else
            Log.e(TAG, "fragment not visible hint!");

    }

    /**
     * This function will set the on click listener over the image of channel. It will add a color
     * filter over the image (marking it as selected) along with underlining the text
     *
     * @param image View that will be clicked
     */
    private void setOverlayClickListener(final View image, final TextView textView, final String channelId) {
        final View.OnClickListener overlayClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because this listener is attached only to the ParseImageView
                // slots built in populateChannels.
                ImageView view = (ImageView) v;
                // A tap toggles membership. An unselected ID is added, tinted with the same
                // overlay color used by the load callback, and underlined, then subscribed. A
                // selected ID is removed, its tint or background is cleared, and it is then
                // unsubscribed.
                if (!selectedChannelsId.contains(channelId)) {
                    selectedChannelsId.add(channelId);
                    if (view.getDrawable() != null) {
                        view.getDrawable().setColorFilter(0x68DC143C, PorterDuff.Mode.SRC_OVER);
                    } else {
                        view.setBackgroundColor(0x68DC143C);
                    }
                    view.invalidate();
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    // The local list and styling change at once, while the server call runs in the
                    // background; its outcome does not change them.
                    subscribeToChannel(channelId, true);
                } else {
                    selectedChannelsId.remove(channelId);
                    if (view.getDrawable() != null) {
                        view.getDrawable().clearColorFilter();
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                    view.invalidate();
                    // Only the underline is cleared; the other paint flags stay.
                    textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    subscribeToChannel(channelId, false);
                }
                //update channel number
                tvChannelsNo.setText(getString(R.string.abonaments, String.valueOf(selectedChannelsId.size())));
            }
        };
        image.setOnClickListener(overlayClick);
    }

    /**
     * This function will call the cloud code functions to subscribe/unsubscribe channels;
     *
     * @param channelID Channels to subscribe/unsubscribe
     * @param subscribe boolean to differentiate between subscribe/unsubscribe
     */
    private void subscribeToChannel(String channelID, boolean subscribe) {
        // Both the channel ID and the user's object ID go to the cloud function, and the subscribe
        // flag picks which function name is read from the string resources.
        ParseUser currentUser = ParseUser.getCurrentUser();
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel", channelID);
        params.put("user", currentUser.getObjectId());

        String functionName;
        if (subscribe) {
            functionName = getString(R.string.subscribe_to_channel);
        } else {
            functionName = getString(R.string.unsubscribe_to_channel);
        }

        Log.d(TAG, "Function: " + functionName + " channel " + channelID);
        ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Subscription succeeded!" + result);
                    // Setting doRefresh makes the next onCreateView fetch channels from the
                    // server. Setting GossipCacheManager's gossip channel list to null stops that
                    // cached list from being reused.
                    doRefresh = true;
                    //Clear the cached list of gossip
                    GossipCacheManager.getInstance().setListGossipChannels(null);
                } else {
                    // A failure is only logged, and the selection made by the tap stays as it is.
                    Log.e(TAG, "Subscription failed " + e.getMessage());
                }
            }
        });
    }

}
