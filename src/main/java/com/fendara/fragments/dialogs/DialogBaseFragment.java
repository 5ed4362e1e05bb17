/*
 * Base for the app's dialog fragments: it holds the DialogUpdateListener that subclasses call
 * back, styles the dialog window each time the fragment starts, and offers a simple error popup.
 * Subclasses choose dialogAnimation before onStart runs.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;

public class DialogBaseFragment extends DialogFragment {
    protected enum DIALOG_ANIMATION { NORMAL, LEFT_TO_RIGHT, RIGHT_TO_LEFT };
    protected DIALOG_ANIMATION dialogAnimation;
    protected DialogUpdateListener dialogUpdateListener;

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() returns null when the fragment is not shown as a dialog, and window styling
        // is skipped then.
        Dialog mDialog = getDialog();
        if (mDialog != null) {
            WindowManager.LayoutParams params;
            Window mWindow = mDialog.getWindow();
            params = mWindow.getAttributes();
            // Dims the screen behind to 0.7; FLAG_DIM_BEHIND is added with |= so flags already on
            // the window stay set.
            params.dimAmount = 0.7f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            mWindow.setAttributes(params);
            mWindow.setGravity(Gravity.CENTER);

            // Subclasses that never set an animation get NORMAL, so the switch below never
            // receives null.
            if (dialogAnimation == null) {
                dialogAnimation = DIALOG_ANIMATION.NORMAL;
            }
            switch (dialogAnimation) {
                case NORMAL:
                    mWindow.setWindowAnimations(R.style.DialogEnterFadeExitSlideAnimation);
                    break;
                case LEFT_TO_RIGHT:
                    mWindow.setWindowAnimations(R.style.DialogSlideLeftToRightAnimation);
                    break;
                case RIGHT_TO_LEFT:
                    mWindow.setWindowAnimations(R.style.DialogSlideRightToLeftAnimation);
                    break;
            }
        }
    }

    public void setDialogUpdateListener(DialogUpdateListener dialogUpdateListener) {
        this.dialogUpdateListener = dialogUpdateListener;
    }

    protected void showErrorDialog(String errorMessage) {
        new MaterialDialog.Builder(getActivity())
                .content(errorMessage).positiveText(R.string.OK)
                .autoDismiss(true)
                .show();
    }
}
