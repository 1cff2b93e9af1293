/*
 * Checks each dashboard feature screen against the sample account: which user ids it lists and in
 * what order, the count and title it shows, and how it closes. Every test begins with
 * openDashboard, so the first full reload has already filled the tables the screens query. The
 * premium screens also call becomePremium first. The helpers open a screen with its dashboard
 * button, read user ids from the list adapter, and compare them with the expected ids written as
 * inclusive ranges. Some tests edit the server's account JSON and reload to change what the
 * queries select.
 */
package com.synonia.plustalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.synonia.plustalker.adapters.ModelPosts;
import com.synonia.plustalker.adapters.ModelUsers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The dashboard's feature screens over the sample account.
 */
public class FeatureScreensTest extends AppTestBase {

    /**
     * Reads the ids from the adapter rather than from drawn rows, so rows not yet on screen still
     * count. Each item must be a ModelUsers, or the cast fails.
     */
    private static List<String> userids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ModelUsers) list.getAdapter().getItem(i)).userid);
        }
        return ids;
    }

    /**
     * Both ends are included, so range(2011, 2016) gives six ids.
     */
    private static List<String> range(int from, int to) {
        List<String> ids = new ArrayList<>();
        for (int id = from; id <= to; id++) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    /**
     * Checks a screen that has rows, then closes it with its back view and expects the frame to be
     * hidden again, so the next open starts from the dashboard.
     */
    private void assertScreen(MainActivity main, int button, int title, List<String> expected) {
        ListView list = open(main, button);
        assertEquals(app.getString(title), text(main, R.id.title));
        assertEquals(expected, userids(list));
        // Here the shown count must equal the list size, which holds only for screens that put
        // every row in the adapter at once.
        assertEquals(String.valueOf(expected.size()), text(main, R.id.count));
        assertEquals(View.GONE, main.findViewById(R.id.nodata).getVisibility());
        main.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
    }

    /**
     * An empty screen shows the nodata view and hides the list layout. It is left through goback
     * rather than back.
     */
    private void assertEmptyScreen(MainActivity main, int button) {
        open(main, button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nodata).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout).getVisibility());
        main.findViewById(R.id.goback).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
    }

    @Test
    public void eachFreeScreenListsWhatItsQuerySelects() throws Exception {
        MainActivity main = openDashboard();
        assertScreen(main, R.id.fans, R.string.menu_fans, range(2011, 2016));
        assertScreen(main, R.id.mutual, R.string.menu_mutual, range(2001, 2010));
        assertScreen(main, R.id.fakesFollowers, R.string.menu_fakes, Arrays.asList("2002", "2014", "2016"));
        // No follower has changed since the first load, so both comparison screens are empty.
        assertEmptyScreen(main, R.id.newFollowers);
        assertEmptyScreen(main, R.id.newUnFollowers);

        // 30 accounts do not follow back: 25 rows, then the rest once the list is scrolled down.
        ListView list = open(main, R.id.unFollowers);
        // Example: range(2021, 2045) is 25 ids while the count reads 30. Selecting row 24, the
        // last one loaded, makes the screen add 2046 to 2050.
        assertEquals(range(2021, 2045), userids(list));
        assertEquals("30", text(main, R.id.count));
        list.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(range(2021, 2050), userids(list));
    }

    @Test
    public void newFollowersAndUnfollowersCompareWithTheFirstLoad() throws Exception {
        MainActivity main = openDashboard();
        // One follower is dropped, the one at index 10, which the later assertion expects to be
        // 2011. Adding 2021 brings in another, so the reload differs from the first load by one
        // account each way.
        JSONArray followers = server.account().getJSONArray("followers");
        followers.remove(10);
        followers.put("2021");
        reload(main);
        assertScreen(main, R.id.newFollowers, R.string.menu_new_followers, Arrays.asList("2021"));
        assertScreen(main, R.id.newUnFollowers, R.string.menu_new_unfollowers, Arrays.asList("2011"));
    }

    @Test
    public void premiumScreensSendOthersToPremium() throws Exception {
        MainActivity main = openDashboard();
        // Before becomePremium, each of these buttons starts PremiumActivity instead of showing
        // its screen, and the frame stays hidden.
        for (int button : new int[]{R.id.profileVisitors, R.id.like, R.id.comment, R.id.secretStories, R.id.blockedByou}) {
            open(main, button);
            assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
        }
    }

    @Test
    public void premiumUsersSeeVisitorsAndTheirBestPosts() throws Exception {
        MainActivity main = openDashboard();
        becomePremium();
        // Once premium, the visitors screen lists the same six ids, 2011 to 2016, as the fans
        // screen.
        assertScreen(main, R.id.profileVisitors, R.string.menu_visitors, range(2011, 2016));

        ListView list = open(main, R.id.like);
        // All seven posts are listed, the first with 310 likes and the seventh with 12.
        assertEquals("7", text(main, R.id.count));
        assertEquals(310, ((ModelPosts) list.getAdapter().getItem(0)).like_count);
        assertEquals(12, ((ModelPosts) list.getAdapter().getItem(6)).like_count);
        // onBackPressed closes the open screen, so the comment screen then opens from the
        // dashboard.
        main.onBackPressed();

        list = open(main, R.id.comment);
        assertEquals(app.getString(R.string.menu_most_commented_post), text(main, R.id.title));
        // The same seven posts are ordered by comments, 41 on the first and 2 on the seventh.
        assertEquals(41, ((ModelPosts) list.getAdapter().getItem(0)).comment_count);
        assertEquals(2, ((ModelPosts) list.getAdapter().getItem(6)).comment_count);
    }

    @Test
    public void storiesOpenThePhotoOrTheVideo() throws Exception {
        MainActivity main = openDashboard();
        becomePremium();
        ListView list = open(main, R.id.secretStories);
        // Two followed accounts, 2001 and 2003, have stories. The first story is a photo and the
        // second a video.
        assertEquals(Arrays.asList("2001", "2003"), userids(list));
        assertEquals("2", text(main, R.id.count));

        // performItemClick needs a row view, so one is built from the adapter. The intent this
        // starts is then fed to StoryFullActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent photo = shadowOf(main).getNextStartedActivity();
        StoryFullActivity story = Robolectric.buildActivity(StoryFullActivity.class, photo).setup().get();
        assertEquals("ada.01", ((TextView) story.findViewById(R.id.storyName)).getText().toString());
        assertEquals(View.VISIBLE, story.findViewById(R.id.storyPhoto).getVisibility());
        assertEquals(View.GONE, story.findViewById(R.id.storyVideo).getVisibility());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent video = shadowOf(main).getNextStartedActivity();
        story = Robolectric.buildActivity(StoryFullActivity.class, video).setup().get();
        assertEquals(View.GONE, story.findViewById(R.id.storyPhoto).getVisibility());
        // A video story hides the photo view and hands the video view the story's media address
        // from the server.
        assertEquals("http://localhost:18787/media/story_2003.mp4", shadowOf((android.widget.VideoView) story.findViewById(R.id.storyVideo)).getVideoURIString());
    }

    @Test
    public void blockedListsTheAccountsThatAnswerBlocking() throws Exception {
        MainActivity main = openDashboard();
        becomePremium();
        // Before anything changes, no account counts as blocking.
        assertEmptyScreen(main, R.id.blockedByou);

        // The user blocks 2050, who leaves the following list; 2050 and 2049 are gone after a reload.
        JSONArray following = server.account().getJSONArray("following");
        // The last two followings, 2050 and 2049, are removed. Only 2050 must be reported after
        // the reload, so the screen tells a block apart from a plain unfollow by the server's
        // answer for each account.
        following.remove(following.length() - 1);
        following.remove(following.length() - 1);
        reload(main);
        ListView list = open(main, R.id.blockedByou);
        // This screen fills its count only after its own requests return, so the test waits for
        // the text rather than idling once.
        waitFor(() -> !text(main, R.id.count).isEmpty());
        assertEquals(Arrays.asList("2050"), userids(list));
        assertEquals("1", text(main, R.id.count));
        assertEquals(View.GONE, main.findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void everyScreenClosesTheDatabaseItReads() throws Exception {
        MainActivity main = openDashboard();
        becomePremium();
        // The baseline is taken after sign-in and the purchase. Opening and closing every screen,
        // plus the scroll load, must leave the number of open database handles unchanged.
        int open = openDatabases();
        for (int button : new int[]{R.id.fans, R.id.mutual, R.id.fakesFollowers, R.id.newFollowers, R.id.newUnFollowers, R.id.profileVisitors, R.id.like, R.id.comment, R.id.blockedByou}) {
            open(main, button);
            main.onBackPressed();
        }
        // Selecting row 24 triggers the unfollowers screen's extra page read, a second database
        // access to check.
        open(main, R.id.unFollowers).setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(open, openDatabases());
    }

    @Test
    public void tappingAUserOpensTheirProfile() throws Exception {
        MainActivity main = openDashboard();
        ListView list = open(main, R.id.fans);
        // The click goes to the user name view inside row 0 of the fans screen, not to the row
        // itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtUserName).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The view intent's data ends in a /_u/ path with the user name, kai.11 for the first fan.
        assertTrue(profile.getDataString().endsWith("/_u/kai.11"));
    }

    @Test
    public void backClosesTheDrawerThenTheScreenThenTheActivity() throws Exception {
        MainActivity main = openDashboard();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        open(main, R.id.fans);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.END, false);

        // The first back press closes only the drawer and leaves the screen up. The second closes
        // the screen, and the third finishes the activity.
        main.onBackPressed();
        // The drawer slides shut as frames pass.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.END); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(!drawer.isDrawerOpen(GravityCompat.END) && main.findViewById(R.id.frame_main).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
