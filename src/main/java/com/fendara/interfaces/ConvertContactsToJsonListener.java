/*
 * Callback that receives the contacts once each has been turned into a JSON object.
 */
package com.fendara.interfaces;

import org.json.JSONObject;

import java.util.ArrayList;

public interface ConvertContactsToJsonListener {

    void onConvertContactsSuccess(ArrayList<JSONObject> contacts);
}
