/*
 * Carries one user's profile fields as ProfileParser reads them, plus the session token that
 * LoginActivity sets on the signed-in user. It has getters and setters only, with no checks.
 */
package com.synonia.plustalker.api;

/**
 * A user of the network. The counts are digit strings, as the profile answer gives them.
 */
public class ApiUser {

    private String userName;
    private String userFullName;
    private String profilePicture;
    /**
     * Kept as text, e.g. a count of 3 in the answer is stored as "3", so callers that compute with
     * it must parse it first.
     */
    private String mediaCount;
    private String followByCount;
    private String followsCount;
    /**
     * Holds the sessionid cookie value for the signed-in user; users read by the parser leave it
     * null.
     */
    private String token;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(String mediaCount) {
        this.mediaCount = mediaCount;
    }

    public String getFollowByCount() {
        return followByCount;
    }

    public void setFollowByCount(String followByCount) {
        this.followByCount = followByCount;
    }

    public String getFollowsCount() {
        return followsCount;
    }

    public void setFollowsCount(String followsCount) {
        this.followsCount = followsCount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
