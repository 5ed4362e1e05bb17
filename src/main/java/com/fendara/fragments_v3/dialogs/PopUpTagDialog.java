/*
 * Asks whether to open a tagged gossip in a companion chat app. No closes the dialog and has
 * MainActivity show a new MainFragment. Yes checks for a network connection, then starts the chat
 * app's conversations screen with the gossip and author IDs as extras, or sends the user to the
 * app's store listing if it is not installed. Without a connection, an error dialog is shown
 * instead.
 */
package com.fendara.fragments_v3.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.fragments_v3.MainFragment;
import com.fendara.utils.NetworkUtils;
import com.fendara.utils.StringUtils;

public class PopUpTagDialog extends DialogFragment {
    private static final String ARG_GOSSIP_ID = "tagged_gossip_id";
    private static final String ARG_AUTHOR_ID = "tagged_gossip_author_id";

    /**
     * Both IDs go into the arguments and are read only when Yes launches the chat app.
     */
    public static PopUpTagDialog newInstance(String gossipId,String authorId) {
        PopUpTagDialog popup = new PopUpTagDialog();
        Bundle args = new Bundle();
        args.putString(ARG_GOSSIP_ID, gossipId);
        args.putString(ARG_AUTHOR_ID, authorId);
        popup.setArguments(args);
        return popup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomPopUp);
        View view = getActivity().getLayoutInflater().inflate(R.layout.pop_up_tagged, null);
        Button btnNo = (Button) view.findViewById(R.id.btn_no);
        Button btnYes = (Button) view.findViewById(R.id.btn_yes);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a MainActivity for the cast on the next line to hold.
                dialog.dismiss();
                        ((MainActivity) getActivity()).executeFragment(new MainFragment(), false, false, false);
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                boolean internetExist = NetworkUtils.isInternetExist(getActivity());
                if (internetExist) {
                    String chatPackName = "com.fendara.chatapp";
                    // The explicit component names an activity inside the other package, so it is
                    // started only after that package is found on the device.
                    if (StringUtils.existsPackage(getActivity(), chatPackName)) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.fendara.chatapp", "com.fendara.activities.ConversationsActivity"));
                        intent.putExtra("gossip_tagged_id",getArguments().getString(ARG_GOSSIP_ID));
                        intent.putExtra("gossip_author_id",getArguments().getString(ARG_AUTHOR_ID));
                        startActivity(intent);
                    } else {
                        try {
                            // The market URI needs an installed store app to handle it; if no app
                            // can, the same listing is opened as a web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + chatPackName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + chatPackName)));
                        }
                    }
                } else {
                    StringUtils.showErrorDialog(getActivity(), getString(R.string.ErrorNetwork));
                }

            }
        });
        // No title, centered, and closable with back or by touching outside, the same window setup
        // as the contacts dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
