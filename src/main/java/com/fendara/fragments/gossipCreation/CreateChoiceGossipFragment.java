/*
 * Lets the user choose between creating a rumor and creating a proof, then swaps in the matching
 * creation fragment through MainActivity. onCreateView sets clicked and not-clicked drawables on
 * the custom choice widgets and attaches the click listener to each container. Plain text views
 * get the listener directly instead. onResume sends a start analytics event and sets up the
 * toolbar, whose left button is routed back into this fragment's onClick as a back action. The
 * application reference set in onCreate is needed by the analytics calls in onResume and onClick.
 */
package com.fendara.fragments.gossipCreation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.views.widgets.LinearLayoutCreationChoice;
import com.fendara.views.widgets.TextViewCreationChoice;

public class CreateChoiceGossipFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = CreatePreuveGossipFragment.class.getSimpleName();

    GossipApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onCreate runs before onResume and onClick, which both pass it to the
        // analytics sender.
        application = (GossipApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_choice_gossip_layout, container, false);

        LinearLayout layoutRumor = (LinearLayout) rootView.findViewById(R.id.fragment_create_choice_gossip_linear_rumor);
        LinearLayout layoutPreuve = (LinearLayout) rootView.findViewById(R.id.fragment_create_choice_gossip_linear_preuve);

        TextView txtRumor = (TextView) rootView.findViewById(R.id.fragment_create_choice_gossip_txt_rumor);
        TextView txtPreuve = (TextView) rootView.findViewById(R.id.fragment_create_choice_gossip_txt_preuve);

        // With the custom widget, the text view gets its two drawable pairs and becomes the
        // container's child, and the container takes the click. If the container is not the custom
        // type, neither view gets a listener.
        if (txtRumor instanceof TextViewCreationChoice) {
            TextViewCreationChoice txtRumorCasted = (TextViewCreationChoice) txtRumor;
            txtRumorCasted.setDrawableShaderResourceNotClicked(R.drawable.bg_btn_choice);
            txtRumorCasted.setBackgroundNotClicked(R.drawable.btn_red);
            txtRumorCasted.setDrawableShaderResourceClicked(R.drawable.bg_grey);
            txtRumorCasted.setBackgroundClicked(R.drawable.ic_btn_rumeur_choice_over);

            if (layoutRumor instanceof LinearLayoutCreationChoice) {
                LinearLayoutCreationChoice layoutRumorCasted = (LinearLayoutCreationChoice) layoutRumor;
                layoutRumorCasted.setChild(txtRumorCasted);
                layoutRumorCasted.setOnClickListener(this);
            }
        } else {
            txtRumor.setOnClickListener(this);
        }

        // The proof choice uses the opposite colour pairing to the rumor choice: grey and white
        // when not clicked, the choice background when clicked.
        if (txtPreuve instanceof TextViewCreationChoice) {
            TextViewCreationChoice txtPreuveCasted = (TextViewCreationChoice) txtPreuve;
            txtPreuveCasted.setDrawableShaderResourceNotClicked(R.drawable.bg_grey);
            txtPreuveCasted.setBackgroundNotClicked(R.drawable.btn_white);
            txtPreuveCasted.setDrawableShaderResourceClicked(R.drawable.bg_btn_choice);
            txtPreuveCasted.setBackgroundClicked(R.drawable.ic_btn_preuve_choice_over);

            if (layoutPreuve instanceof LinearLayoutCreationChoice) {
                LinearLayoutCreationChoice layoutPreuveCasted = (LinearLayoutCreationChoice) layoutPreuve;
                layoutPreuveCasted.setChild(txtPreuveCasted);
                layoutPreuveCasted.setOnClickListener(this);
            }
        } else {
            txtPreuve.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // GA
        GoogleAnalyticsEventsSender.send(application, GoogleAnalyticsEventsSender.EV_CAT_GOSSIP, GoogleAnalyticsEventsSender.EV_ACT_START_GOSSIP, "");

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // GOSSIP_APP equal to 3 selects the red back icon and an empty title. Any other value
            // gives the white icon and the choice title.
            mainActivity.updateToolbarBtnLeft(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_back_rouge : R.drawable.ic_back_blanc, true, this);
            Log.i(TAG, "Update left button CCGF90");
            mainActivity.updateToolbarBtnRight(-1, false, this);//boolean reset color button, View.OnclickListener listener
            mainActivity.updateTextTitleCustom(View.GONE, View.VISIBLE);
            mainActivity.updateTextTitle(SplashActivity.GOSSIP_APP == 3 ? R.string.empty : R.string.TitleChoiceCreation, R.color.dark_grey_gossip);
        }
    }

    @Override
    public void onClick(View view) {
        // Container and text ids share a case because either view may be the one holding the
        // listener, depending on the widget types found in onCreateView.
        switch (view.getId()) {
            case R.id.fragment_create_choice_gossip_linear_rumor:
            case R.id.fragment_create_choice_gossip_txt_rumor:
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // The rumor screen opens only while the activity reports itself still resumed
                    // and not finishing, which keeps a late click from running a fragment
                    // transaction.
                    if (mainActivity.isStillResumed() && !mainActivity.isFinishing()) {
                        mainActivity.executeFragment(new CreateRumorGossipFragment(), false, false, false);
                    }
                }
                break;

            case R.id.fragment_create_choice_gossip_linear_preuve:
            case R.id.fragment_create_choice_gossip_txt_preuve:
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // For the proof screen only finishing is checked, and the last flag passed to
                    // executeFragment is true, unlike the rumor call.
                    if (!mainActivity.isFinishing()) {
                        mainActivity.executeFragment(new CreatePreuveGossipFragment(), false, false, true);
                    }
                }
                break;

            // Reached through the toolbar listener set in onResume. It logs a cancel event and
            // then delegates to the activity's back handling.
            case R.id.toolbar_img_left:
                if (getActivity() != null) {
                    // GA
                    GoogleAnalyticsEventsSender.send(application, GoogleAnalyticsEventsSender.EV_CAT_GOSSIP, GoogleAnalyticsEventsSender.EV_ACT_CANCEL_GOSSIP, "");
                    getActivity().onBackPressed();
                }
                break;
        }
    }
}
