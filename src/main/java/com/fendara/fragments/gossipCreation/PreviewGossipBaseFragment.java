/*
 * Base class for screens that preview a gossip and let the user tag contacts from a sliding panel.
 * Contacts load in two steps through ContactsManager (fetchAllContactListener, then namesOnly into
 * fetchNameOnlyContactListener), are sorted by name ignoring case, and fill a sticky-header list.
 * While the panel is expanded, taps toggle pending picks in checkedItems. updateListTags commits
 * those picks into listContactsChecked and collapses the panel, and syncContactsBetweenAdapters
 * copies the committed tags back before the panel opens. A subclass has to assign slidingUpLayout
 * (and listViewContacts if it shows tags) and call onCreateView(View) before onActivityCreated,
 * since updateListTags, onClick and onActivityCreated use slidingUpLayout and mSearchView without
 * a null check.
 */
package com.fendara.fragments.gossipCreation;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments_v3.MainFragment;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.internet_tasks.ParseTasks;
import com.fendara.managers.ContactsManager;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.fendara.utils.KeybordUtils;
import com.fendara.views.adapters.TagsAdapter;
import com.fendara.views.adapters.TagsContactsAdapter;
import com.fendara.views.widgets.fastScrollListView.IndexView;
import com.fendara.views.widgets.fastScrollListView.StickyListHeadersListView;
import com.fendara.views.widgets.slidingUpLayout.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class PreviewGossipBaseFragment extends Fragment implements
        View.OnClickListener, SlidingUpPanelLayout.PanelSlideListener {

    private static final String TAG = PreviewGossipBaseFragment.class.getSimpleName();

	/**
	 * Stands in for the search field while the panel is collapsed: it is visible only then, and
	 * tapping it opens the contact picker.
	 */
	private Button btnFakeEdit;

	/**
	 * Never assigned in this class; its state decides whether the screen shows committed tags
	 * (COLLAPSED) or the picker (EXPANDED).
	 */
	protected SlidingUpPanelLayout slidingUpLayout;

	protected ListView listViewContacts;
	protected EditText mSearchView;
	/**
	 * Committed tags, read by the size limit in onClick and by getJsonContact; updateListTags
	 * replaces it with a new list instead of editing it.
	 */
	protected ArrayList<InternalContact> listContactsChecked = new ArrayList<InternalContact>();
	protected TagsAdapter adapterTags;

	/**
	 * Null until the two-step fetch completes; after that it holds the same list reference, sorted
	 * in place.
	 */
	protected ArrayList<InternalContact> contacts;


	private StickyListHeadersListView mListView;
	private IndexView indexView;
	private TagsContactsAdapter mAdaptor;
	/**
	 * Pending picks keyed by contact uniqueID; SparseArray iterates in ascending key order, so the
	 * committed list follows ID order, not name order.
	 */
	private SparseArray<InternalContact> checkedItems = new SparseArray<InternalContact>();
	GossipApplication application;
	/**
	 * Built in onActivityCreated but not shown in this class; fetchGossips dismisses it if it is
	 * showing.
	 */
	protected MaterialDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (GossipApplication) getActivity().getApplication();
	}

	/**
	 * Called by the subclass with its inflated root view; assign slidingUpLayout first, or the
	 * panel keeps its default state and never reports slides to this fragment.
	 */
	protected void onCreateView(View rootView) {
		mSearchView = (EditText) rootView.findViewById(R.id.tag_people);
		mListView = (StickyListHeadersListView) rootView.findViewById(R.id.fragment_tag_contact_listview);
		indexView = (IndexView) rootView.findViewById(R.id.fragment_tag_contact_indexview);
		btnFakeEdit = (Button) rootView.findViewById(R.id.fragment_tag_contact_btn_fake_search);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// When GOSSIP_APP is 2, the tag-people container is hidden.
		if (SplashActivity.GOSSIP_APP == 2) {
			rootView.findViewById(R.id.tag_people_here_container).setVisibility(View.GONE);
		}
		
		btnFakeEdit.setOnClickListener(this);

		if (slidingUpLayout != null) {
			slidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			slidingUpLayout.setPanelSlideListener(this);
			// Touch is disabled, so the panel moves only through setPanelState calls from the fake
			// search button, the toolbar and updateListTags.
			slidingUpLayout.setTouchEnabled(false);
			slidingUpLayout.setCoveredFadeColor(getResources().getColor(R.color.transparent));
		}
		// The search field has no height until its first layout pass, so the panel height is set
		// from inside this listener.
		mSearchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so it runs only once; the old method name is
				// needed below Jelly Bean.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mSearchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mSearchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// The layout pass can happen after the fragment has been removed or hidden, and
				// getResources would then fail or be pointless.
				if (!isDetached() && isAdded() && isVisible()) {
					// The panel peeks by the search field height plus a margin. For example, a 120
					// px field and a 16 px margin give 136 px.
					slidingUpLayout.setPanelHeight(mSearchView.getHeight() + getResources().getDimensionPixelSize(R.dimen.margin_bottom_edit_search_tag));

					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listViewContacts.getLayoutParams();
					// The same amount is added to the tag list's existing bottom margin so its
					// last rows are not covered by the peeking panel. Because the listener runs
					// once, the amount is never added twice.
					layoutParams.bottomMargin += mSearchView.getHeight() + getResources().getDimensionPixelSize(R.dimen.margin_bottom_edit_search_tag);
					listViewContacts.setLayoutParams(layoutParams);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the fetch. The list is filled later by the callbacks, so mListView has no adapter
		// until then.
		ContactsManager.getInstance().getListContact(fetchAllContactListener);

		// adapterTags starts on the current list object. Later commits pass it the new list
		// through updateData.
		adapterTags = new TagsAdapter(getActivity(), listContactsChecked, new SortIgnoreCase());
		if (listViewContacts != null) {
			listViewContacts.setAdapter(adapterTags);
		}
		// Typing filters the contact adapter once it exists.
		mSearchView.addTextChangedListener(filterTextWatcher);

		MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getActivity());
		mBuilder.autoDismiss(true);

		mBuilder.customView(R.layout.progress_material_view, false);
		// Cannot be dismissed by back or outside touches, only in code.
		mBuilder.cancelable(false);
		progressDialog = mBuilder.build();
	}

	/**
	 * Sets the toolbar title when the panel collapses.
	 */
	protected abstract void updateTitleText(MainActivity mainActivity);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_img_left:
			// Any state other than COLLAPSED counts as open. Closing this way does not commit: the
			// next open runs syncContactsBetweenAdapters, which rebuilds checkedItems from the
			// committed tags and drops these picks.
			if (slidingUpLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
				slidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				// Clearing the text fires filterTextWatcher with an empty string.
				mSearchView.setText("");
				btnFakeEdit.setVisibility(View.VISIBLE);
				btnFakeEdit.requestFocus();
			} else {
				getActivity().onBackPressed();
			}
			break;
		case R.id.toolbar_txt_title:
			updateListTags();
			break;
		case R.id.fragment_tag_contact_btn_fake_search:
			// The limit counts committed tags: with 4 the picker still opens, with 5 or more only
			// the toast shows.
			if (listContactsChecked.size() > 4) {
				Toast.makeText(getActivity(), R.string.msg_limit_tag, Toast.LENGTH_SHORT).show();
			} else {
				btnFakeEdit.setVisibility(View.GONE);
				// Runs before expanding, so the check marks match the committed tags.
				syncContactsBetweenAdapters();
				slidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
		default:
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();

            // The update title is call by this function, be
            // careful if you modify that
            updateListTags();
	}
	
	@Override
	public void onPause() {
        // Commits pending picks before pausing, so leaving while the picker is open keeps them.
        updateListTags();
        super.onPause();
	}

	protected void getJsonContact(ConvertContactsToJsonListener contactsToJsonListener) {
		// Sends the committed tags, not the pending picks in checkedItems.
		ContactsManager.getInstance().convertContactsToJson(listContactsChecked, true, contactsToJsonListener, false);
	}


	/**
	 * Listener sliding List Contact *
	 */
	@Override
	public void onPanelSlide(View view, float slideOffset) {
		// Above halfway, the search field is pushed below the toolbar. Hosts other than
		// MainActivity get no change here.
		if (slideOffset > 0.5) {
			if (getActivity() instanceof MainActivity) {
			    MainActivity mainActivity = (MainActivity) getActivity();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchView.getLayoutParams();
				// For example, a toolbar bottom of 168 px and a 16 px margin put the field's top
				// at 184 px.
				layoutParams.topMargin = mainActivity.getToolbar().getBottom() + getResources().getDimensionPixelSize(R.dimen.margin_bottom_edit_search_tag);
				mSearchView.setLayoutParams(layoutParams);
			}
		} else {
			// At 0.5 or less the field returns to the top of its parent.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSearchView.getLayoutParams();
			layoutParams.topMargin = 0;
			mSearchView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onPanelCollapsed(View view) {
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			// Removing the title listener stops a title tap from committing while the tag view
			// shows.
			mainActivity.updateTitleClickListener(null);
			updateTitleText(mainActivity);
			mainActivity.updateToolbarLeftIconVisibility(true);

           if (SplashActivity.GOSSIP_APP == 3) {
               int icone = R.drawable.ic_back_blanc;
               // When GOSSIP_APP is 3, the tag-people subclass gets the red back icon and others
               // the white one.
               if (this instanceof PreviewPreuveGossipFragmentTagPeople)
                   icone = R.drawable.ic_back_rouge;
                mainActivity.updateToolbarBtnLeft(icone, true, this);
           }

            Log.i(TAG, "Update left button PGBF216");
		}
	}

	@Override
	public void onPanelAnchored(View view) {
	}

	@Override
	public void onPanelExpanded(View view) {
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			// While picking, a title tap reaches onClick's toolbar_txt_title case and commits the
			// picks. The left icon is hidden, so there is no back-to-close from the toolbar.
			mainActivity.updateTitleClickListener(this);
			mainActivity.updateTextTitle(R.string.TagPeopleTitle, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
			mainActivity.updateToolbarLeftIconVisibility(false);
		}
	}

	@Override
	public void onPanelHidden(View view) {
	}

	/**
	 * A null contact or null name compares as an empty string, so it sorts before named contacts:
	 * null, "bob", "Alice" become null, "Alice", "bob".
	 */
	public class SortIgnoreCase implements Comparator<InternalContact> {
		public int compare(InternalContact s1, InternalContact s2) {
            String s1Name = "";
            String s2Name = "";

            if (s1 != null && s1.name != null)
                s1Name = s1.name;

            if (s2 != null && s2.name != null)
                s2Name = s2.name;

			return s1Name.compareToIgnoreCase(s2Name);
		}
	}

	private void setListAdaptor() {
		// The fetch callback can arrive after the fragment has left. Each call builds a new
		// adapter over the current contacts.
		if (!isRemoving() && !isHidden() && !isDetached() && isAdded()) {
			mAdaptor = new TagsContactsAdapter(getActivity(), R.layout.header_listview_row_view, contacts, mListView, null);
			mListView.setAdapter(mAdaptor);
			indexView.init(mListView);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// toggleChecked updates checkedItems and returns the new state. Checking a
					// contact commits at once and collapses the panel; unchecking leaves the panel
					// open.
					boolean isChecked = mAdaptor.toggleChecked(position, checkedItems);
					if (isChecked) {
                        updateListTags();
					}
				}
			});
		}
	}

	/**
	 * Returns values in checkedItems key order. A null or empty array gives an empty list, never
	 * null.
	 */
	private ArrayList<InternalContact> convertParseToArray(SparseArray<InternalContact> listcontacts) {
		ArrayList<InternalContact> list = new ArrayList<>();
		if (listcontacts != null && listcontacts.size() > 0) {
			for (int i = 0; i < listcontacts.size(); i++) {
				list.add(listcontacts.valueAt(i));
			}
		}
		return list;
	}

	/**
	 * Mettre a jour la liste des contacts au dessus du sliding panel
	 * 
	 */
	protected boolean updateListTags() {
        boolean updated = false;
        KeybordUtils.hideKeyboard(getActivity());
		if (slidingUpLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			// Clearing the search first resets the contact filter before the panel closes.
			mSearchView.setText("");
			listContactsChecked = convertParseToArray(checkedItems);

			// The adapter must receive the new list, because it was built on the old list object.
			adapterTags.updateData(listContactsChecked);

			btnFakeEdit.setVisibility(View.VISIBLE);
			mSearchView.clearFocus();
			// Focus moves to the fake button so the search field does not keep the keyboard or
			// cursor.
			btnFakeEdit.requestFocus();

			slidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

			if (getActivity() instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) getActivity();

                // When GOSSIP_APP is 3, the tag-people subclass gets the red back icon; otherwise
                // it is white.
                if (SplashActivity.GOSSIP_APP == 3) {

                    int icone = R.drawable.ic_back_blanc;
                    if (this instanceof PreviewPreuveGossipFragmentTagPeople)
                        icone = R.drawable.ic_back_rouge;

                   mainActivity.updateToolbarBtnLeft(icone, true, this);
                } else {
                    mainActivity.updateToolbarBtnLeft(R.drawable.ic_back_blanc, true, this);
                }
                Log.i(TAG, "Update left button PGF283");

                // Right icone
                if (SplashActivity.GOSSIP_APP == 3) {

                    int icone = R.drawable.ic_valid_rouge_selector;
                    if (this instanceof PreviewPreuveGossipFragmentTagPeople)
                        icone = R.drawable.ic_valid_blanc_selector;

                    mainActivity.updateToolbarBtnRight(icone, true, this);
                } else {
                    mainActivity.updateToolbarBtnRight(R.drawable.ic_valid_blanc_selector, true, this);
                }
                mainActivity.updateTextTitle(R.string.TitleCreateRumor, SplashActivity.GOSSIP_APP == 3 ? R.color.text_grey_dark : R.color.color_white);
			}
            updated = true;
		}
        return updated;
	}

	private void syncContactsBetweenAdapters() {
		// All contacts are reset first, so a tag removed since the last sync is unchecked and
		// leaves the picks that updateListTags commits.
		if (contacts != null && contacts.size() > 0 && listContactsChecked != null) {
			// Uncommitted picks are dropped here, so checkedItems ends up holding only the
			// committed tags that are still in contacts.
			checkedItems.clear();
			for (InternalContact itemParent : contacts) {
				itemParent.setChecked(false);
				for (InternalContact itemChild : listContactsChecked) {
					if (itemChild.uniqueID == itemParent.uniqueID) {
						itemParent.setChecked(true);
						checkedItems.put(itemParent.uniqueID, itemParent);
					}
				}
			}
			if (mAdaptor != null) {
				mAdaptor.notifyDataSetChanged();
			}
		}
	}

	// Permet de filtrer une recherche utilisateur
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			String searchValue = s.toString();
			if (mAdaptor != null && searchValue != null) {
				mAdaptor.getFilter().filter(searchValue);
			}
		}
	};

	protected FetchContactsListener fetchNameOnlyContactListener = new FetchContactsListener() {

		@Override
		public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
			// Keeps the caller's list reference and sorts it in place before building the list
			// view.
			contacts = listContacts;
			Collections.sort(contacts, new SortIgnoreCase());
			setListAdaptor();
		}
	};

	protected FetchContactsListener fetchAllContactListener = new FetchContactsListener() {

		@Override
		public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
			// First step: the full list goes to namesOnly, whose result arrives in
			// fetchNameOnlyContactListener.
			ContactsManager.getInstance().namesOnly(listContacts, fetchNameOnlyContactListener);
		}
	};

	/**
	 * Shows a one-button dialog that closes when the button is tapped.
	 */
	protected void showAlertDialog(String title, String content, String btnTitle) {
		new MaterialDialog.Builder(getActivity()).title(title).content(content).positiveText(btnTitle).autoDismiss(true).show();
	}

	protected void fetchGossips(Gossip gossip) {
		// The dialog is dismissed only while the host activity is alive.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

   		// Only GOSSIP_APP values 1 and 3 continue. The gossip is liked and the app moves to
   		// MainFragment, and only while the host MainActivity is still resumed.
   		if (SplashActivity.GOSSIP_APP != 2) {
	   		if (SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) {
	   			if (getActivity() instanceof MainActivity) {
	   				MainActivity mainActivity = (MainActivity) getActivity();
	   				if (mainActivity != null && !mainActivity.isFinishing() && mainActivity.isStillResumed()) {
	   					ParseTasks.likeGossip(gossip, mainActivity, false);
	   					mainActivity.executeFragment(new MainFragment(), false, true, false);
	   				}
	   			}
	   		}
   		}
	}

}
