/*
 * Shows the current user's own gossips as a three-column grid, loaded in onActivityCreated from a
 * Parse cloud function whose name comes from a string resource. Each returned Gossip is wrapped as
 * a MyGossip and handed to the adapter, and the result count feeds a plural title. Tapping a cell
 * puts the gossip in GossipCacheManager, opens a video, image or text detail fragment, hides this
 * grid and registers it as the detail's callback. The detail can later call onItemRemoved to drop
 * that position. Toolbar buttons are reset on resume and whenever the grid is shown again.
 */
package com.fendara.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.fragments.itemGossips.ImageGossipFragment;
import com.fendara.fragments.itemGossips.ItemGossipBaseFragment;
import com.fendara.fragments.itemGossips.TextGossipFragment;
import com.fendara.fragments.itemGossips.VideoGossipFragment;
import com.fendara.managers.GossipCacheManager;
import com.fendara.models.Gossip;
import com.fendara.models.MyGossip;
import com.fendara.utils.NetworkUtils;
import com.fendara.views.adapters.MyGossipsRecyclerViewAdapter;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the listener for the toolbar button, for grid cell taps and for the detail fragments'
 * refresh callback, all through this one object.
 */
public class MyGossipsFragment extends Fragment implements View.OnClickListener, MyGossipsRecyclerViewAdapter.MyGossipRecyclerClickListener, ItemGossipBaseFragment.RefreshMyGossipGallery {

    private final static String TAG = MyGossipsFragment.class.getSimpleName();

    private TextView txtTitle;
    private ProgressMaterialWheel progressBar;

    private MyGossipsRecyclerViewAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView recyclerView;

    private Context context;
    /**
     * Count from the last successful fetch, or -1 while none has succeeded; the title is written
     * only when it is not -1.
     */
    private int totalGossips = -1;


    public static MyGossipsFragment getInstance() {
        return new MyGossipsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_gossips_layout, container, false);
        this.txtTitle = (TextView) rootView.findViewById(R.id.Fragment_MyGossip_txt_title);
        this.progressBar = (ProgressMaterialWheel) rootView.findViewById(R.id.Fragment_MyGossip_progressBar);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.Fragment_MyGossip_recycler_view);

        // Moves the content below MainActivity's toolbar by using the toolbar's current bottom
        // edge as the top margin. The cast requires the root's params to be
        // FrameLayout.LayoutParams.
        if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.topMargin = mainActivity.getToolbar().getBottom();
            rootView.setLayoutParams(layoutParams);
        }
        return rootView;
    }

    private void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        // Three cells per row. setHasFixedSize tells RecyclerView that adapter changes don't
        // resize the list itself.
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        // Passing this makes cell taps arrive in onItemClickListener.
        adapter = new MyGossipsRecyclerViewAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recycler is built before the fetch starts, so the callback always finds an adapter
        // to fill.
        if (!isDetached()) {
            context = getActivity();
            initRecyclerView();
            totalGossips = -1;
            if (NetworkUtils.isInternetExist(getActivity())) {
                HashMap<String, Object> params = new HashMap<>();
                // No parameters are sent; the reply is delivered as a list of Gossip to the
                // callback below.
                ParseCloud.callFunctionInBackground(context.getString(R.string.call_my_gossip), params, new FunctionCallback<List<Gossip>>() {
                    @Override
                    public void done(List<Gossip> listGossips, ParseException e) {
                        // The reply may arrive after the user has left. isVisible is false for a
                        // hidden fragment, so a result landing while a detail screen covers the
                        // grid is dropped and the progress wheel stays as it was.
                        if (MyGossipsFragment.this.isDetached() || !MyGossipsFragment.this.isVisible() || !MyGossipsFragment.this.isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        if (e == null) {

                            totalGossips = listGossips.size();
                            List<MyGossip> myGossipList = new ArrayList<>();
                            for (Gossip item : listGossips) {
                                // context is captured in onActivityCreated; getActivity() is used
                                // only when it is null.
                                myGossipList.add(new MyGossip(context == null ? getActivity() : context, item));
                            }
                            adapter.addItems(myGossipList);
                        } else {
                            totalGossips = -1;
                            e.printStackTrace();
                        }
                        if ((totalGossips != -1) && (txtTitle != null) && (!isDetached())) {
                            // The quantity is clamped to at least 1 while the real count is still
                            // the format argument. For example, 0 results pick the "one" form
                            // showing 0, and 5 results use quantity 5 showing 5.
                            txtTitle.setText(getResources().getQuantityString(R.plurals.MyGossipTitle, totalGossips > 1 ? totalGossips : 1, totalGossips));
                        }
                    }
                });
            } else {
                // With no connection, MainActivity handles the message and no fetch is made.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onNetworkUnavailable();
                }
            }
            // Runs whether or not the fetch started, so detail fragments left from an earlier
            // visit are removed each time the grid is created.
            clearFragmentFromStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
            mainActivity.updateToolbarBtnRight(-1, false, this);
            mainActivity.updateTextTitle("", R.color.white_grey_gossip);
        }
        Log.e(MyGossipsFragment.class.getCanonicalName(), "OnResume");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                // The back arrow set in onResume routes here and behaves like the system back key.
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClickListener(View v, MyGossip myGossip, int position) {
        Gossip item = myGossip.getGossip();
        // Detail screens are opened through MainActivity, so under any other host a tap does
        // nothing.
        if (item == null || !MainActivity.class.isInstance(getActivity())) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        // Branch order decides the screen. A gossip with an image URL and a non-blank video URL
        // opens as video. An image URL with a null or blank video URL opens as image. Anything
        // else with text opens as text, so a video URL without an image URL reaches the text branch.
        if ((item.getVideoUrl() != null) && (item.getVideoUrl().trim().length() > 0) && (item.getImageUrl() != null)) {
            // The gossip travels through the shared cache, because getInstance receives only -1,
            // true and the grid position.
            GossipCacheManager.getInstance().setGossipItem(item);
            // The position is kept so that a later onItemRemoved call can delete the same grid
            // index.
            VideoGossipFragment videoGossipFragment = VideoGossipFragment.getInstance(-1, true, position);
            mainActivity.executeFragment(videoGossipFragment, true, false, true);
            // The grid is hidden rather than removed, so the adapter and its loaded items survive
            // until the detail closes.
            mainActivity.getSupportFragmentManager().beginTransaction().hide(this).commit();
            videoGossipFragment.setRefreshMyGossipGallery(this);
        } else if ((item.getImageUrl() != null) && ((item.getVideoUrl() == null) || ((item.getVideoUrl() != null) && (item.getVideoUrl().trim().length() == 0)))) {
            GossipCacheManager.getInstance().setGossipItem(item);
            ImageGossipFragment imageGossipFragment = ImageGossipFragment.getInstance(-1, true, position);
            mainActivity.executeFragment(imageGossipFragment, true, false, true);
            mainActivity.getSupportFragmentManager().beginTransaction().hide(this).commit();
            imageGossipFragment.setRefreshMyGossipGallery(this);
        } else if (item.getText() != null) {
            GossipCacheManager.getInstance().setGossipItem(item);
            TextGossipFragment textGossipFragment = TextGossipFragment.getInstance(-1, true, position);
            mainActivity.executeFragment(textGossipFragment, true, false, true);
            mainActivity.getSupportFragmentManager().beginTransaction().hide(this).commit();
            textGossipFragment.setRefreshMyGossipGallery(this);
        }
    }

    /**
     * Looks up each detail type by its class name as tag and removes every one found in a single
     * transaction. commit() throws if the activity has already saved its state.
     */
    private void clearFragmentFromStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment;

        fragment = fragmentManager.findFragmentByTag(ImageGossipFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag(VideoGossipFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag(TextGossipFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.commit();

        // Only a request to the runtime, which may ignore it.
        System.gc();
    }

    @Override
    public void onItemRemoved(int position) {
        // Ignored while detached, before the adapter exists or when the grid is empty.
        if (!isDetached() && adapter != null && adapter.getItemCount() > 0) {
            adapter.deleteItem(position);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show do not trigger onResume, so showing the grid again restores the same
        // toolbar state here.
        if ((!hidden) && (getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
            Log.i(TAG, "Update left button MGF266");
            mainActivity.updateToolbarBtnRight(-1, false, this);
            mainActivity.updateTextTitle("", R.color.white_grey_gossip);
        }
    }
}
