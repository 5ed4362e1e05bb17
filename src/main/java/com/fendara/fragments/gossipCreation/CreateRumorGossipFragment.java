/*
 * Collects the rumor text and passes it on to the next creation step. Each time it resumes inside
 * MainActivity, it sets itself as the listener of both toolbar buttons. The left button leaves the
 * screen. The right button copies the EditText into the CreateGossipManager singleton and then
 * pushes the preview, so the text is already stored when that screen is built.
 */
package com.fendara.fragments.gossipCreation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.managers.CreateGossipManager;
import com.fendara.utils.KeybordUtils;

/**
 * First step of a rumor: the user types it. The toolbar's right button keeps the text in
 * CreateGossipManager and opens the preview, where the background and the tags are chosen.
 */
public class CreateRumorGossipFragment extends Fragment implements View.OnClickListener {

    private EditText editRumor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_rumor_gossip_layout, container, false);
        editRumor = (EditText) rootView.findViewById(R.id.fragment_create_rumor_gossip_edit_rumor);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // When SplashActivity.GOSSIP_APP equals 3, the red icons and the dark grey title are
            // used; otherwise the white ones are. All three toolbar calls share this test.
            mainActivity.updateToolbarBtnLeft(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_back_rouge : R.drawable.ic_back_blanc, true, this);
            mainActivity.updateToolbarBtnRight(SplashActivity.GOSSIP_APP == 3 ? R.drawable.ic_valid_rouge_selector : R.drawable.ic_valid_blanc_selector, true, this);
            mainActivity.updateTextTitle(R.string.TitleCreateRumor, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                KeybordUtils.hideKeyboard(getActivity());
                getActivity().onBackPressed();
                break;
            case R.id.toolbar_img_right:
                KeybordUtils.hideKeyboard(getActivity());
                // The text is stored before navigating, and an empty field is stored as an empty
                // string.
                CreateGossipManager.getInstance().setGossipText(editRumor.getText().toString());
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).executeFragment(new PreviewRumorGossipFragment(), false, false, false);
                }
                break;
        }
    }
}
