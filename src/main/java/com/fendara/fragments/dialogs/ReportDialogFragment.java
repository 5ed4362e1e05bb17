/*
 * Asks whether to report a gossip item, report it and block its author, or do nothing, and closes
 * itself after progress seconds. Reporting sets the current user as reporter and saves the item
 * with saveEventually; blocking also adds the item's creator to the user's blockedUsers array and
 * saves the user. The timer started in onCreateDialog is cancelled in onDismiss, and its task
 * posts the close to the main looper.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.models.Gossip;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

public class ReportDialogFragment extends DialogBaseFragment implements View.OnClickListener {

    private TextView btnYes, btnNo, btnBlock;
    /**
     * Read once when the fragment is constructed; it is null when no user is signed in.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();
    private Gossip gossipToReport;
    Timer timer;
    private int progress;

    public ReportDialogFragment() {
    }

    /**
     * Both values are kept only in fields. The empty constructor leaves gossipToReport null and
     * progress 0, which schedules the close with no delay.
     */
    public ReportDialogFragment(Gossip gossipItem, int progress ) {
        this.gossipToReport = gossipItem;
        this.progress = progress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogAnimation = DIALOG_ANIMATION.LEFT_TO_RIGHT;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_report_layout, null);

        btnYes = (TextView) view.findViewById(R.id.dialog_report_yes_btn);
        btnBlock = (TextView) view.findViewById(R.id.dialog_report_block_btn);
        btnNo = (TextView) view.findViewById(R.id.dialog_report_no_btn);

        btnYes.setOnClickListener(this);
        btnBlock.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        timer = new Timer();
        CustomTimerTask dismissDialog = new CustomTimerTask();
        // progress is in seconds: 5 gives a 5000 ms delay before the dialog closes itself. The
        // task runs on the Timer's own thread and hands the close to the main thread; the timer
        // is cancelled when the dialog goes away.
        timer.schedule(dismissDialog, progress * 1000);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_report_yes_btn:
                gossipToReport.setReportedBy(currentUser);
                gossipToReport.saveEventually();
                dismiss();
                break;
            case R.id.dialog_report_block_btn:
                gossipToReport.setReportedBy(currentUser);
                // add appends to the array field, so blocking the same author twice stores the
                // creator twice.
                currentUser.add("blockedUsers", gossipToReport.getCreatedBy());
                gossipToReport.saveEventually();
                currentUser.saveEventually();
                dismiss();
                break;
            case R.id.dialog_report_no_btn:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the pending task when the dialog closes first, whether by a button, back press or
        // an outside tap.
        timer.cancel();
        super.onDismiss(dialog);
    }

    class CustomTimerTask extends TimerTask {

        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // isAdded skips the close if the fragment was removed before the task ran;
                    // dismissAllowingStateLoss lets the close go through even after the activity
                    // has saved its state.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

}
