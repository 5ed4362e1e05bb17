/*
 * Holds the device's phone contacts and Facebook friends in one process-wide instance, turns them
 * into MD5 hashes and JSON, and syncs hashes with Parse. fetchContacts loads phone contacts into
 * listContact off the main thread. setListFacebookContact builds Facebook-backed contacts and then
 * calls getListContact, which appends them to listContact and removes duplicates. Each number is
 * hashed as MD5 rendered in hex; these hashes drive the name lookup in containsHashAndGetName and
 * the server diff in putContactsToParseUser. Known-user hashes arrive separately and
 * asynchronously from a cloud function.
 */
package com.fendara.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.fendara.R;
import com.fendara.applications.GossipApplication;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.models.InternalContact;
import com.fendara.models.InternalContactPhone;
import com.fendara.utils.ContactFetcher;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsManager {
	/**
	 * Lazily created by getInstance; every caller shares the lists below through it.
	 */
	private static ContactsManager	instance;
	private static final String		TAG			= ContactsManager.class.getSimpleName();
	/**
	 * Phone contacts with at least one number, replaced wholesale by each fetchContacts run and
	 * extended in place with Facebook contacts by getListContact.
	 */
	private ArrayList<InternalContact>	listContact	= new ArrayList<InternalContact>();
	/**
	 * Rebuilt by setListFacebookContact: cleared on the main thread, then filled in the
	 * background.
	 */
	private ArrayList<InternalContact>	listFacebookContact	= new ArrayList<InternalContact>();
	/**
	 * Id counter handed to ContactFetcher.fetchAll and also used by getUniqueId, so both kinds of
	 * contact draw ids from one sequence.
	 */
	private AtomicInteger			seq			= new AtomicInteger(0);
	/**
	 * Last task started by fetchContacts, kept so a newer call can cancel it.
	 */
	private AsyncTask				asyncTask;

	/**
	 * Null until fetchKnownUserPhones succeeds.
	 */
	ArrayList<String> knownUserPhoneHashes;

	ContactsManager() {

	}

	public static ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	/**
	 * Returns the name of the first contact in listContact having a number whose MD5 hex equals
	 * hash, or equals the MD5 hex of facebookUserName when that is given; returns null if nothing
	 * matches or the list is empty. Hashes are recomputed for every contact on each call.
	 */
	public String containsHashAndGetName(Context ctx, String hash, String facebookUserName) {
		String result = null;
		String facebookHash = null;
		if (facebookUserName != null) {
			facebookHash = Hex.encodeHexString(DigestUtils.md5(facebookUserName));
		}
		for (int i = 0; i < listContact.size(); i++) {
			InternalContact contact = listContact.get(i);
			List<String> listNumberHash = convertInternalContactToMD5(contact);
			for (int j = 0; j < listNumberHash.size(); j++) {
				String numberHash = listNumberHash.get(j);
				if (numberHash.equals(hash) || numberHash.equals(facebookHash)) {
					result = contact.name;
					// Setting both loop indexes to their bounds ends both loops after the first
					// match, so the earliest contact in the list wins.
					j = listNumberHash.size();
					i = listContact.size();
				}
			}
		}
		return result;
	}

	/**
	 * Starts a fresh load of phone contacts and cancels any load still running from an earlier
	 * call; a cancelled AsyncTask skips onPostExecute, so only the latest call's listener hears
	 * back.
	 */
	public synchronized void fetchContacts(final Context context, final FetchContactsListener fetchContactsListener) {
		if (asyncTask != null) {
			if (!asyncTask.isCancelled()) {
				asyncTask.cancel(true);
			}
		}
		asyncTask = new AsyncTask<String, Integer, ArrayList<InternalContact>>() {
			private ArrayList<InternalContact>	contactList;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected ArrayList<InternalContact> doInBackground(String... params) {
				ContactFetcher fetcher = new ContactFetcher(context);
				contactList = fetcher.fetchAll(seq);
				// listContact is replaced on the background thread, before the listener runs on
				// the main thread.
				listContact = fetcher.filterOnlyContactWithNumber(contactList);
				return listContact;
			}

			@Override
			protected void onPostExecute(ArrayList<InternalContact> result) {
				if (fetchContactsListener != null) {
					fetchContactsListener.onFetchContactsSuccess(result);
				}
			}
		};
		asyncTask.execute(new String[0]);
	}

	/**
	 * Turns each Facebook user into a contact whose single number is the user id typed "facebook",
	 * then hands off to getListContact so the listener receives the merged list. Null or empty
	 * listUsers still triggers the merge, with an emptied Facebook list.
	 */
	public void setListFacebookContact(List<GraphUser> listUsers, final FetchContactsListener fetchContactsListener) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				// Cleared before the background step so repeated calls do not pile up earlier
				// friends.
				listFacebookContact.clear();
			}

			@Override
			protected String doInBackground(String... params) {
				if (listUsers != null && listUsers.size() > 0) {
					for (GraphUser user : listUsers) {
						InternalContact contact = new InternalContact(getUniqueId(), user.getId(), user.getName());
						contact.addNumber(user.getId(), "facebook");
						listFacebookContact.add(contact);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				// The merge starts only after the Facebook list is complete.
				getListContact(fetchContactsListener);
			}
		}.execute();
	}

	/**
	 * Pre-increment, so each call returns one more than the counter's last value.
	 */
	private int getUniqueId() {
		return seq.incrementAndGet();
	}

	/**
	 * Builds one JSON object per contact in the background and passes the list to the listener on
	 * the main thread. For null or empty contacts the listener is called right away,
	 * synchronously, with an empty list.
	 */
	public void convertContactsToJson(final ArrayList<InternalContact> contacts, final boolean withMd5,
			final ConvertContactsToJsonListener convertContactsToJsonListener, final boolean simplified) {
		if (contacts != null && contacts.size() > 0) {
			new AsyncTask<String, Integer, ArrayList<JSONObject>>() {
				@Override
				protected ArrayList<JSONObject> doInBackground(String... params) {
					ArrayList<JSONObject> listJsonContacts = new ArrayList<JSONObject>();
                    for (InternalContact contact : contacts) {
                        JSONArray listNumber = new JSONArray();
                        JSONArray realPhoneNumber = new JSONArray(); //excluding facebook numbers
                        if (contact.numbers != null && contact.numbers.size() > 0) {
                            for (InternalContactPhone number : contact.numbers) {
                                String value = number.number;
                                // With withMd5, each entry in "phones" is the MD5 hex of the
                                // number instead of the number itself; Facebook ids are included
                                // and hashed like phone numbers.
                                if (withMd5) {
                                    value = Hex.encodeHexString(DigestUtils.md5(value));
                                }
                                listNumber.put(value);

                                // "_phones" holds raw numbers only and leaves out entries typed
                                // "facebook".
                                if (!number.type.equals("facebook")) {
                                    realPhoneNumber.put(number.number);
                                }
                            }
                        }

                        try {
                            JSONObject item = new JSONObject();
                            item.put("phones", listNumber);
                            // With simplified set, "_phones" is omitted, leaving only "phones" and
                            // "username".
                            if (!simplified)
                                item.put("_phones", realPhoneNumber);
                            if (contact.name != null) {
                                // The pattern matches the whole run of trailing whitespace, so
                                // "Ann  " becomes "Ann." and a name without trailing whitespace is
                                // unchanged.
                                String username = contact.name.replaceAll("\\s+$", "."); //replace trailing whitespace with a dot
                                item.put("username", username);
                            }
                            else {
                                item.put("username", "");
                            }
                            listJsonContacts.add(item);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    return listJsonContacts;
				}

				@Override
				protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
					Log.e("TEST", "jsonObjects: " + jsonObjects);
					if (convertContactsToJsonListener != null) {
						convertContactsToJsonListener.onConvertContactsSuccess(jsonObjects);
					}
				}
			}.execute();
		}
		else {
			if (convertContactsToJsonListener != null) {
				convertContactsToJsonListener.onConvertContactsSuccess(new ArrayList<JSONObject>());
			}
		}
	}

	/**
	 * Hashes every number of one contact; gives an empty list when the contact has no numbers.
	 */
	private List<String> convertInternalContactToMD5(InternalContact contact) {
		List<String> listMd5 = new ArrayList<String>();
		if (contact.numbers != null && contact.numbers.size() > 0) {
			for (InternalContactPhone number : contact.numbers) {
				listMd5.add(Hex.encodeHexString(DigestUtils.md5(number.number)));
			}
		}
		return listMd5;
	}
	
	/**
	 * Flattens all numbers of all contacts into MD5 hex strings in contact order, keeping repeats;
	 * returns null, not an empty list, when listContacts is null or empty.
	 */
	public ArrayList<String> numbersToMD5(ArrayList<InternalContact> listContacts){
		ArrayList<String> listMD5 = null;
		if (listContacts != null && listContacts.size() > 0) {
			listMD5 = new ArrayList<String>();
			for (InternalContact contact : listContacts) {
				if (contact.numbers != null && contact.numbers.size() > 0) {
					for (InternalContactPhone number : contact.numbers) {
						listMD5.add(Hex.encodeHexString(DigestUtils.md5(number.number)));
					}
				}
			}
		}
		return listMD5;
	}

	/**
	 * Passes the listener the contacts that have at least one number, in their original order;
	 * null or empty input yields an immediate, synchronous empty list.
	 */
	public void namesOnly(final ArrayList<InternalContact> contacts, final FetchContactsListener fetchContactsListener) {
		if (contacts != null && contacts.size() > 0) {
			new AsyncTask<String, Integer, ArrayList<InternalContact>>() {
				@Override
				protected ArrayList<InternalContact> doInBackground(String... params) {
					ArrayList<InternalContact> listNames = new ArrayList<InternalContact>();
					for (InternalContact contact : contacts) {
						if (contact.numbers != null && contact.numbers.size() > 0) {
							listNames.add(contact);
						}
					}
					return listNames;
				}

				@Override
				protected void onPostExecute(ArrayList<InternalContact> internalContacts) {
					if (fetchContactsListener != null) {
						fetchContactsListener.onFetchContactsSuccess(internalContacts);
					}
				}
			}.execute();
		}
		else {
			if (fetchContactsListener != null) {
				fetchContactsListener.onFetchContactsSuccess(new ArrayList<InternalContact>());
			}
		}
	}

	/**
	 * Appends the Facebook contacts to listContact in the background, then deduplicates it in
	 * place; the listener receives listContact itself rather than a copy.
	 */
	public synchronized void getListContact(final FetchContactsListener fetchContactsListener) {
		new AsyncTask<String, Integer, ArrayList<InternalContact>>() {
			@Override
			protected ArrayList<InternalContact> doInBackground(String... params) {
				if (listFacebookContact != null && listFacebookContact.size() > 0) {
					listContact.addAll(listFacebookContact);
				}
				// Duplicates are judged by InternalContact's equals and hashCode, and the first
				// occurrence of each is kept.
				removeDuplicates(listContact);
				return listContact;
			}

			@Override
			protected void onPostExecute(ArrayList<InternalContact> internalContacts) {
				if (fetchContactsListener != null) {
					fetchContactsListener.onFetchContactsSuccess(listContact);
				}
			}
		}.execute();
	}

	public ArrayList<InternalContact> getListContact() {
		return listContact;
	}

	/**
	 * Sends to Parse only those hashes of listContacts that the current user's "linkedHashs" field
	 * does not already hold. The user is fetched first so the comparison uses the server's current
	 * list; on a fetch error nothing is sent.
	 */
	public synchronized void putContactsToParseUser(final ArrayList<InternalContact> listContacts) {
		if (listContacts != null) {
			final ParseUser parseUser = ParseUser.getCurrentUser();
			parseUser.fetchInBackground(new GetCallback<ParseUser>() {

				@Override
				public void done(ParseUser fetchedUser, ParseException error) {
					if (error == null) {
						new AsyncTask<ParseUser, Integer, ArrayList<String>>() {
							@Override
							protected ArrayList<String> doInBackground(ParseUser... params) {
								List<String> listServerHashs = params[0].getList("linkedHashs");
								ArrayList<String> listLocalHash = numbersToMD5(listContacts);
								ArrayList<String> listDiff = new ArrayList<String>();
								if (listServerHashs == null) {
									listServerHashs = new ArrayList<String>();
								}
								if (listLocalHash != null && listLocalHash.size() > 0) {
									listDiff = new ArrayList<String>(listLocalHash);
								}
								// removeAll drops every copy of a server hash, e.g. local [a, b,
								// b] against server [a] leaves [b, b].
								listDiff.removeAll(listServerHashs);
								return listDiff;
							}

							@Override
							protected void onPostExecute(ArrayList<String> newHashes) {
								// No cloud call when nothing is new, which includes listContacts
								// having no numbers at all.
								if (newHashes != null && newHashes.size() > 0) {
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("hashs", newHashes);
									// The function name comes from a string resource, and no
									// callback is passed, so the result is not observed.
									ParseCloud.callFunctionInBackground(GossipApplication.getContext().getString(R.string.user_add_hashs), params);
								}
							}
						}.execute(fetchedUser);
					}
				}
			});
		}
	}

	/**
	 * Compacts the list in place, keeping the first copy of each element in order. For [x, y, x,
	 * z], x, y and z are written to slots 0 to 2 and then the last slot is removed.
	 */
	private <T> void removeDuplicates(ArrayList<T> list) {
		int size = list.size();
		int out = 0;
		{
			Set<T> encountered = new HashSet<T>();
			for (int in = 0; in < size; in++) {
				final T t = list.get(in);
				final boolean first = encountered.add(t);
				if (first) {
					list.set(out++, t);
				}
			}
		}
		// Removing from the end means no remaining elements have to shift.
		while (out < size) {
			list.remove(--size);
		}
	}

	/**
	 * Asks the "get_known_users" cloud function for phone hashes and stores them for
	 * getKnownUsersHashPhones; a failure is only logged, leaving any earlier list in place.
	 */
	public void fetchKnownUserPhones (){

		HashMap<String, Object> params = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground("get_known_users", params, new FunctionCallback<List<String>>() {
			@Override
			public void done(List<String> phoneHashes, ParseException e) {
				if (e == null) {
					Log.i(TAG, "Get known users success:" + phoneHashes.size());
					knownUserPhoneHashes = (ArrayList<String>) phoneHashes;
				}
				else {
					Log.e(TAG, "Get known user failed." + e.getMessage());
				}
			}
		});
	}

	/**
	 * Null until the first successful fetchKnownUserPhones.
	 */
	public ArrayList<String> getKnownUsersHashPhones(){
		return this.knownUserPhoneHashes;
	}


}
