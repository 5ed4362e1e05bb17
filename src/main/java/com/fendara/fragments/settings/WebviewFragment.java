/*
 * Loads the URL given at creation into a JavaScript-enabled WebView and shows the given title in
 * MainActivity's toolbar, with only a back button. The URL and the title travel in the fragment
 * arguments, so the fragment must be made through getInstance.
 */
package com.fendara.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fendara.R;
import com.fendara.activities.MainActivity;

/**
 * Shows a web page (terms of use, follow pages) under the toolbar, with its title in the toolbar.
 */
public class WebviewFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Keeping both values in the arguments Bundle lets them be read again when the system
     * re-creates the fragment.
     */
    public static WebviewFragment getInstance(String url, String title) {
        WebviewFragment webviewFragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString(KEY_TITLE, title);
        webviewFragment.setArguments(args);
        return webviewFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview_layout, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.fragment_webview_webView);
        // JavaScript stays on for the first page and for every link followed inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(KEY_URL));

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Pushes the page down to the toolbar's bottom edge so it starts below the toolbar.
            // The cast holds only when the container gives FrameLayout parameters, and a toolbar
            // not yet laid out reports 0.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.topMargin = mainActivity.getToolbar().getBottom();
            rootView.setLayoutParams(layoutParams);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_arrow_back, true, this);
            mainActivity.updateToolbarBtnRight(-1, false, this);
            mainActivity.updateTextTitle(getArguments().getString(KEY_TITLE), R.color.red_gossip);
        }
    }

    @Override
    public void onClick(View v) {
        // The activity check covers a click that arrives after the fragment was detached.
        if (v.getId() == R.id.toolbar_img_left && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
