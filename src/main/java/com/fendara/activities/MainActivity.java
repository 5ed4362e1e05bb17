package com.fendara.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.camera.CameraHost;
import com.camera.CustomCameraHost;
import com.fendara.R;
import com.fendara.feature.watched.WatchedListFragment;
import com.fendara.fragments.HomeListGossipFragment;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments.settings.MyGossipsFragment;
import com.fendara.fragments_v3.MainFragment;
import com.fendara.fragments_v3.itemGossips.ImageGossipFragment_v3;
import com.fendara.fragments_v3.itemGossips.TextGossipFragment_v3;
import com.fendara.fragments_v3.itemGossips.VideoGossipFragment_v3;
import com.fendara.managers.LikesManager;
import com.fendara.models.Gossip;
import com.fendara.utils.Constants;

/**
 * Host of every screen: a toolbar that the shown fragment sets up, over a container of fragments.
 */
public class MainActivity extends AppCompatActivity {

    public static int s_width;
    public static float density;

    private View toolbar;
    private ImageView imgLeft;
    private ImageView imgRight;
    private ImageView imgLogo;
    private TextView txtTitle;
    private TextView txtTitleCustom;
    private ViewGroup rightViewContainer;

    private boolean stillResumed = false;

    /**
     * The screen last put in place of another with no back-stack entry of its own while the back
     * stack was that deep: back takes it away with the entry it stands in.
     */
    private Fragment unstacked;
    private int unstackedDepth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        s_width = metrics.widthPixels;
        density = metrics.density;

        toolbar = findViewById(R.id.toolbar);
        imgLeft = (ImageView) findViewById(R.id.toolbar_img_left);
        imgRight = (ImageView) findViewById(R.id.toolbar_img_right);
        imgLogo = (ImageView) findViewById(R.id.toolbar_img_logo);
        txtTitle = (TextView) findViewById(R.id.toolbar_txt_title);
        txtTitleCustom = (TextView) findViewById(R.id.toolbar_txt_title_custom);
        rightViewContainer = (ViewGroup) findViewById(R.id.toolbar_right_container);

        LikesManager.getInstance(this).fetchLikedGossips();

        if (savedInstanceState == null) {
            if (SplashActivity.GOSSIP_APP == 3) {
                // app 3: the tabs home
                executeFragment(new MainFragment(), false, false, false);
            } else {
                executeFragment(HomeListGossipFragment.getInstance(true), false, false, false);
            }
        }
    }

    /**
     * Opens the detail with comments of the gossip at that position of the cached list.
     */
    public void loadGossip(Gossip gossip, int position) {
        Fragment detail;
        if (gossip.getType().equalsIgnoreCase(Constants.GOSSIP_TYPE.RUMOR.name())) {
            detail = TextGossipFragment_v3.getInstance(position, false, -1);
        } else if (gossip.getVideoUrl() != null && gossip.getVideoUrl().length() > 0) {
            detail = VideoGossipFragment_v3.getInstance(position, false, -1);
        } else {
            detail = ImageGossipFragment_v3.getInstance(position, false, -1);
        }
        executeFragment(detail, false, false, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stillResumed = true;
    }

    @Override
    protected void onPause() {
        stillResumed = false;
        super.onPause();
    }

    public boolean isStillResumed() {
        return stillResumed;
    }

    /**
     * The who-watched list and my gossip's detail are added over the screen below: back closes
     * the list first, and once the detail is gone the my-gossips grid it hid shows again.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment watched = fragmentManager.findFragmentByTag(WatchedListFragment.class.getName());
        if (watched != null) {
            fragmentManager.beginTransaction().remove(watched).commit();
            return;
        }
        if (unstacked != null && unstacked.isAdded() && fragmentManager.getBackStackEntryCount() == unstackedDepth) {
            fragmentManager.beginTransaction().remove(unstacked).commit();
        }
        super.onBackPressed();
        Fragment grid = fragmentManager.findFragmentByTag(MyGossipsFragment.class.getName());
        if (grid != null && grid.isHidden()) {
            fragmentManager.beginTransaction().show(grid).commit();
        }
    }

    /**
     * Shows the fragment, tagged with its class name.
     *
     * @param add            add it over the current screen instead of replacing it
     * @param clearBackStack empty the back stack first
     * @param addToBackStack make it undone by back; else a replaced screen goes with the back-stack
     *                       entry it stands in
     */
    public void executeFragment(Fragment fragment, boolean add, boolean clearBackStack, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearBackStack) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (add) {
            transaction.add(R.id.main_container, fragment, tag);
        } else {
            transaction.replace(R.id.main_container, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        } else if (!add && fragmentManager.getBackStackEntryCount() > 0) {
            unstacked = fragment;
            unstackedDepth = fragmentManager.getBackStackEntryCount();
        }
        transaction.commit();
    }

    public View getToolbar() {
        return toolbar;
    }

    /**
     * A new camera host for the proof screen.
     */
    public CameraHost getCameraHost() {
        return new CustomCameraHost(this);
    }

    /**
     * @param drawableRes the icon, or -1 to keep the current one
     */
    public void updateToolbarBtnLeft(int drawableRes, boolean visible, View.OnClickListener listener) {
        updateButton(imgLeft, drawableRes, visible, listener);
    }

    /**
     * @param drawableRes the icon, or -1 (or 0) to keep the current one
     */
    public void updateToolbarBtnRight(int drawableRes, boolean visible, View.OnClickListener listener) {
        rightViewContainer.removeAllViews();
        rightViewContainer.setVisibility(View.GONE);
        updateButton(imgRight, drawableRes, visible, listener);
    }

    private void updateButton(ImageView button, int drawableRes, boolean visible, View.OnClickListener listener) {
        if (drawableRes > 0) {
            button.setImageResource(drawableRes);
        }
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * Puts the layout beside the right button; its likes count shows the gossip's, and its share
     * button shares the gossip page that is shown.
     */
    public void updateToolbarRightView(int layoutRes, Gossip gossip) {
        rightViewContainer.removeAllViews();
        View view = LayoutInflater.from(this).inflate(layoutRes, rightViewContainer, true);
        TextView likes = (TextView) view.findViewById(R.id.tv_likes);
        if (likes != null && gossip != null) {
            likes.setText(String.valueOf(gossip.getLikesNo()));
        }
        View share = view.findViewById(R.id.toolbar_img_share);
        if (share != null) {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemGossipBaseFragment page = shownGossipPage();
                    if (page != null) {
                        page.shareGossip();
                    }
                }
            });
        }
        rightViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The gossip on screen: the detail, or the current page of the feed's pager; else null.
     */
    private ItemGossipBaseFragment shownGossipPage() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (shown instanceof ItemGossipBaseFragment) {
            return (ItemGossipBaseFragment) shown;
        }
        if (shown != null && shown.getChildFragmentManager().getFragments() != null) {
            for (Fragment page : shown.getChildFragmentManager().getFragments()) {
                if (page instanceof ItemGossipBaseFragment && page.getUserVisibleHint()) {
                    return (ItemGossipBaseFragment) page;
                }
            }
        }
        return null;
    }

    public void updateToolbarLeftIconVisibility(boolean visible) {
        imgLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateTextTitle(String title, int colorRes) {
        imgLogo.setVisibility(View.GONE);
        txtTitle.setText(title);
        txtTitle.setTextColor(getResources().getColor(colorRes));
        txtTitle.setVisibility(View.VISIBLE);
        txtTitleCustom.setVisibility(View.GONE);
    }

    public void updateTextTitle(int stringRes, int colorRes) {
        updateTextTitle(getString(stringRes), colorRes);
    }

    /**
     * @param visibility of the custom title
     * @param stringRes  its text, or 0 to keep it
     */
    public void updateTextTitleCustom(int visibility, int stringRes) {
        if (stringRes != 0) {
            txtTitleCustom.setText(stringRes);
            imgLogo.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
        }
        txtTitleCustom.setVisibility(visibility);
    }

    public void updateTitleClickListener(View.OnClickListener listener) {
        txtTitle.setOnClickListener(listener);
    }

    public void updateToolbarBlackLogo() {
        showLogo(R.drawable.logo_black);
    }

    public void updateToolbarWhiteLogo() {
        showLogo(R.drawable.logo_white);
    }

    private void showLogo(int drawableRes) {
        txtTitle.setVisibility(View.GONE);
        txtTitleCustom.setVisibility(View.GONE);
        imgLogo.setImageResource(drawableRes);
        imgLogo.setVisibility(View.VISIBLE);
    }

    public void onNetworkUnavailable() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.BadNetwork)
                    .content(R.string.BadNetworkDescription)
                    .positiveText(R.string.OK)
                    .show();
        }
    }
}
