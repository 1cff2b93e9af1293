/*
 * Keeps one shared signed-in ApiUser in a lazily built singleton. It starts as an empty ApiUser,
 * so readers get an object even before sign-in, and LoginActivity replaces it with one that holds
 * only the token.
 */
package com.synonia.plustalker.listeners;

import com.synonia.plustalker.api.ApiUser;

/**
 * Holds the signed-in user for the life of the process.
 */
public class ProfileData {

    private static ProfileData instance;
    private ApiUser self_user = new ApiUser();

    public static synchronized ProfileData getInstance() {
        if (instance == null) {
            instance = new ProfileData();
        }
        return instance;
    }

    public ApiUser getSelf_user() {
        return self_user;
    }

    public void setSelf_user(ApiUser self_user) {
        this.self_user = self_user;
    }
}
