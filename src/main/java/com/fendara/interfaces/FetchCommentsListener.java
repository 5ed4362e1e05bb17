/*
 * Callback of a comments fetch: the comments, or an error message.
 */
package com.fendara.interfaces;

import com.fendara.models.Comment;

import java.util.ArrayList;

public interface FetchCommentsListener {

    void onFetchSuccess(ArrayList<Comment> comments);

    void onFetchFailed(String error);
}
