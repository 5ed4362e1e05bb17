/*
 * Callback that receives the address book contacts once they are fetched.
 */
package com.fendara.interfaces;

import com.fendara.models.InternalContact;

import java.util.ArrayList;

public interface FetchContactsListener {

    void onFetchContactsSuccess(ArrayList<InternalContact> contacts);
}
