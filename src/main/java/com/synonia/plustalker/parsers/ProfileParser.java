package com.synonia.plustalker.parsers;

import com.synonia.plustalker.api.ApiUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a user from the network's answers.
 */
public class ProfileParser {

    /**
     * isUserObject tells whether json is the user object itself or an answer, such as the profile
     * answer, that holds it under "user". The counts are kept as the digit strings they read as.
     */
    public ApiUser parsUser(JSONObject json, boolean isUserObject) {
        ApiUser user = new ApiUser();
        try {
            JSONObject object = isUserObject ? json : json.getJSONObject("user");
            user.setUserName(object.getString("username"));
            user.setUserFullName(object.optString("full_name"));
            user.setProfilePicture(object.optString("profile_pic_url"));
            user.setMediaCount(object.getString("media_count"));
            user.setFollowByCount(object.getString("follower_count"));
            user.setFollowsCount(object.getString("following_count"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
