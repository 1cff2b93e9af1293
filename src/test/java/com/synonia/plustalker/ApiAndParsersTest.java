/*
 * Checks that ApiClass refuses calls without a stored session and reports a network error as
 * status 0 with an empty body, and that both parsers read sample JSON as expected. The recorder
 * handler stores OnFailure's three arguments in failure, so the tests can wait for the
 * asynchronous answer and inspect it.
 */
package com.synonia.plustalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.synonia.plustalker.api.ApiClass;
import com.synonia.plustalker.api.ApiException;
import com.synonia.plustalker.api.ApiMedia;
import com.synonia.plustalker.api.ApiUser;
import com.synonia.plustalker.parsers.PictureParser;
import com.synonia.plustalker.parsers.ProfileParser;
import com.synonia.plustalker.utils.Preferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The API client's session and error paths, and the parsers.
 */
public class ApiAndParsersTest extends AppTestBase {

    /**
     * Holds the status, throwable and body, in that order; index 2 turning non-null is the sign
     * that the callback ran.
     */
    private final Object[] failure = new Object[3];

    private final ApiClass.ResponseHandler recorder = new ApiClass.ResponseHandler() {
        @Override
        public void OnSuccess(JSONObject response) {
        }

        @Override
        public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
            failure[0] = statusCode;
            failure[1] = throwable;
            failure[2] = errorResponse;
        }
    };

    @Test
    public void callsNeedAStoredSessionAndANetworkErrorGivesAnEmptyBody() throws Exception {
        // No session has been stored yet, so send throws before anything is queued.
        assertThrows(ApiException.class, () -> ApiClass.getInstance().GetSelfUsernameInfo(recorder));

        prefs.setUserPrefString(Preferences.PREF_SEOSSION, "any");
        // With the server stopped, the connection fails before any status is read, so the status
        // stays 0 and the body is the empty object made in the catch.
        server.stop();
        ApiClass.getInstance().Unfollow("2021", recorder);
        // OnFailure arrives through the main looper, so the test waits instead of asserting at
        // once.
        waitFor(() -> failure[2] != null);
        assertEquals(0, failure[0]);
        assertNotNull(failure[1]);
        assertEquals(0, ((JSONObject) failure[2]).length());
    }

    @Test
    public void thePictureParserSkipsUnreadablePostsAndPrefersThe640PixelImage() throws Exception {
        // The second post has no image_versions2 and is skipped; the third has only a 320 pixel
        // wide candidate, so its standard address falls back to the first candidate.
        List<ApiMedia> medias = new PictureParser().parseMedias(new JSONObject("{\"items\":["
                + "{\"id\":\"1\",\"like_count\":5,\"comment_count\":2,\"image_versions2\":{\"candidates\":[{\"url\":\"big\",\"width\":1080},{\"url\":\"std\",\"width\":640}]}},"
                + "{\"id\":\"2\"},"
                + "{\"id\":\"3\",\"image_versions2\":{\"candidates\":[{\"url\":\"only\",\"width\":320}]}}]}"));
        assertEquals(2, medias.size());
        assertEquals("big", medias.get(0).getImageUrl());
        assertEquals("std", medias.get(0).getStandard_resolution_imageUrl());
        assertEquals(5, medias.get(0).getLikesCount());
        assertEquals("only", medias.get(1).getStandard_resolution_imageUrl());
        // With no "items" array the loop never runs, so the list is empty.
        assertEquals(0, new PictureParser().parseMedias(new JSONObject()).size());
    }

    @Test
    public void theProfileParserReadsTheUserItselfOrUnderUser() throws Exception {
        // The counts are JSON numbers, and getString returns them as "3", "4" and "5".
        JSONObject user = new JSONObject("{\"username\":\"u\",\"media_count\":3,\"follower_count\":4,\"following_count\":5}");
        ApiUser direct = new ProfileParser().parsUser(user, true);
        ApiUser wrapped = new ProfileParser().parsUser(new JSONObject().put("user", user), false);
        for (ApiUser parsed : new ApiUser[]{direct, wrapped}) {
            assertEquals("u", parsed.getUserName());
            assertEquals("3", parsed.getMediaCount());
            assertEquals("4", parsed.getFollowByCount());
            assertEquals("5", parsed.getFollowsCount());
        }
    }
}
