/*
 * Runs the app's home screen for the signed-in account: it builds the toolbar, an end-side drawer
 * with six menu entries, and feature buttons that each open a fragment over the main content in
 * frame_main. On start it loads the account's profile, saves its counts to preferences and, on the
 * first load, starts a reload. A reload is a chain of asynchronous callbacks: reloadData clears
 * tables and calls fetchFollowers, fetchNextFollowers walks the follower pages, fetchFollowing and
 * fetchNextFollowing walk the following pages, getPosts and fetchNextUserMedias walk the posts,
 * and fetchUserMediasFinish ends it, while any failure goes to reloadFail. The steps share the
 * database handle db, the running count progress, the paging cursor next_max_id and preference
 * flags such as PREF_RELOADING and PREF_FIRST_LOAD, which the feature buttons and
 * setCountsAndDates also read.
 */
package com.synonia.plustalker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synonia.plustalker.adapters.DrawerAdapterSocialSmall;
import com.synonia.plustalker.adapters.DrawerItemSocialSmall;
import com.synonia.plustalker.api.ApiClass;
import com.synonia.plustalker.api.ApiException;
import com.synonia.plustalker.api.ApiMedia;
import com.synonia.plustalker.api.ApiUser;
import com.synonia.plustalker.awesomedialog.AwesomeErrorDialog;
import com.synonia.plustalker.awesomedialog.AwesomeInfoDialog;
import com.synonia.plustalker.fragments.FragmentBlocked;
import com.synonia.plustalker.fragments.FragmentComments;
import com.synonia.plustalker.fragments.FragmentFakes;
import com.synonia.plustalker.fragments.FragmentFans;
import com.synonia.plustalker.fragments.FragmentLikes;
import com.synonia.plustalker.fragments.FragmentMutuals;
import com.synonia.plustalker.fragments.FragmentNewFollowers;
import com.synonia.plustalker.fragments.FragmentNewUnFollowers;
import com.synonia.plustalker.fragments.FragmentStories;
import com.synonia.plustalker.fragments.FragmentUnfollowers;
import com.synonia.plustalker.fragments.FragmentVisitors;
import com.synonia.plustalker.listeners.ProfileData;
import com.synonia.plustalker.listeners.ProgressBarAnimation;
import com.synonia.plustalker.listeners.TextProgressBar;
import com.synonia.plustalker.parsers.PictureParser;
import com.synonia.plustalker.parsers.ProfileParser;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;
import com.synonia.plustalker.utils.MyService;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;
import com.google.android.material.navigation.NavigationView;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives progress animation callbacks through IProgressBarAnimation, passing itself to every
 * ProgressBarAnimation it creates, and navigation view item picks through
 * OnNavigationItemSelectedListener.
 */
public class MainActivity extends AppCompatActivity implements ProgressBarAnimation.IProgressBarAnimation, NavigationView.OnNavigationItemSelectedListener {

    ListView mDrawerListView;
    DrawerLayout drawer;
    CoordinatorLayout coordinatorLayout;
    ActionBarDrawerToggle toggle;
    /**
     * Current animation on the progress circle. Each reload step replaces it, and fetchFollowing,
     * fetchUserMediasFinish and reloadFail cancel it, so reloadData must have created one before
     * any of those runs.
     */
    private ProgressBarAnimation progressBarAnimation;
    private TextProgressBar textProgressbarCircle;
    /**
     * Writable handle opened once in onCreate; every reload step, reloadFail and logout read and
     * write the tables through it.
     */
    private SQLiteDatabase db;
    /**
     * Running count of users and posts received in the current reload. reloadData resets it to 0
     * and each page adds its item count, and the percentages on the circle are computed from it.
     */
    private int progress;
    /**
     * Overlay container in which feature fragments are shown; whether it is visible decides what
     * the back button does.
     */
    private FrameLayout frameLayout;
    private CircularImageView ivCircleAlpha;
    private ImageView headerUserProfile;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Paging cursor used first for the follower pages and then for the following pages. The server
     * sends the text null on the last page, and the next-page methods turn that into a Java null
     * to stop.
     */
    private String next_max_id;
    /**
     * Shared instances: api issues every request, and profileData holds the signed-in user whose
     * token is carried into each freshly parsed profile.
     */
    private ApiClass api = ApiClass.getInstance();
    private ProfileData profileData = ProfileData.getInstance();
    /**
     * Whether the latest posts page reported more pages. It is reset to false before each read, so
     * a missing key ends paging.
     */
    private boolean is_more_available = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        // The title text is hidden. requireNonNull throws if no action bar is present after
        // setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        // When the activity is started with the CancelAutoUnfollow extra set to true, the dialog
        // that can stop the auto-unfollow service is shown first. Without extras, or with the flag
        // false, nothing happens here.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.getBoolean("CancelAutoUnfollow")) {
                cancelAutoUnfollowDialog();
            }
        }

        frameLayout = findViewById(R.id.frame_main);
        ivCircleAlpha = findViewById(R.id.ivCircleAlpha);
        headerUserProfile = findViewById(R.id.headerUserProfile);
        textProgressbarCircle = findViewById(R.id.textProgressbarCircle);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // Pulling down the content starts a full reload, the same one the retry button of the
        // failure dialog starts.
        swipeRefreshLayout.setOnRefreshListener(this::reloadData);
        coordinatorLayout = findViewById(R.id.coordinator);

        drawer = findViewById(R.id.drawer_layout);

        // Keeps the status bar colour, focus and content offset in step with the drawer as it
        // opens, closes and moves.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawer.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerView.requestFocus();

                drawer.clearFocus();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Passing 0 instead of slideOffset keeps the toggle icon from animating while the
                // drawer moves. The real offset is used below to move the content.
                super.onDrawerSlide(drawerView, 0);

                // Shift the content along with the drawer, direction depends on layout direction
                boolean isLtr = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR;
                if (isLtr) {
                    // Example: a drawer 300 pixels wide at half open, offset 0.5, shifts the
                    // content by 150 pixels; in a right-to-left locale it shifts by -150.
                    coordinatorLayout.setTranslationX(slideOffset * drawerView.getWidth());
                } else {
                    coordinatorLayout.setTranslationX(-slideOffset * drawerView.getWidth());
                }

                // Bring the View.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }
        };

        // The drawer sits at the end edge, so the home button opens or closes the END drawer
        // directly. This handler returns false in every case.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (item != null && item.getItemId() == android.R.id.home) {
                    if (drawer.isDrawerOpen(GravityCompat.END)) {
                        drawer.closeDrawer(GravityCompat.END);
                    } else {
                        drawer.openDrawer(GravityCompat.END);
                    }
                }
                return false;
            }
        };

        // Registering the toggle makes it receive the drawer's open, close and slide events.
        drawer.addDrawerListener(toggle);

        mDrawerListView = findViewById(R.id.navList);
        // The order of these six items fixes the positions tested in the click listener below: 0
        // shop, 1 rate, 2 contact, 3 privacy policy, 4 terms, 5 share. Inserting or reordering
        // items requires changing those checks too.
        ArrayList<DrawerItemSocialSmall> items = new ArrayList<>();
        items.add(new DrawerItemSocialSmall(R.drawable.ic_premium, getString(R.string.menu_shop)));
        items.add(new DrawerItemSocialSmall(R.drawable.ic_rate, getString(R.string.menu_rate)));
        items.add(new DrawerItemSocialSmall(R.drawable.ic_contact, getString(R.string.menu_contact)));
        items.add(new DrawerItemSocialSmall(R.drawable.ic_privacy, getString(R.string.menu_policy)));
        items.add(new DrawerItemSocialSmall(R.drawable.ic_terms, getString(R.string.menu_terms)));
        items.add(new DrawerItemSocialSmall(R.drawable.share, getString(R.string.menu_share)));
        mDrawerListView.setAdapter(new DrawerAdapterSocialSmall(this, R.layout.raw_drawer, items));

        mDrawerListView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                // A user whose stored VIP flag is already true gets an info toast instead of the
                // premium screen.
                if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                    AppUtil.Toast(getBaseContext(), getString(R.string.premium_exist), "info");
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }

            } else if (position == 1) {

                // The store app is tried first through its URI scheme. If no installed app handles
                // it, startActivity throws ActivityNotFoundException and the store's web page for
                // the same package opens instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            } else if (position == 2) {

                // Fills in the recipient from the contact_mail resource and the subject with the
                // app name, and leaves the body empty.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_mail)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");

                // The message/rfc822 type limits the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            } else if (position == 3) {
                // Privacy policy and terms each open the URL from their string resource in
                // whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.privacyPolicyUrl)));
                startActivity(i);
            } else if (position == 4) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.termsUsageUrl)));
                startActivity(i);
            } else if (position == 5) {
                // Shares a plain-text message made of the share_text resource followed by the
                // app's store page address. If no app can receive it, a toast reports the error.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + "https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("text/plain");

                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, getString(R.string.share_activity_error), Toast.LENGTH_SHORT).show();
                }

            }
            // After any item is handled, the end drawer is closed if it is open.
            if (drawer.isDrawerOpen(GravityCompat.END)) {
                drawer.closeDrawer(GravityCompat.END);
                drawer.closeDrawer(GravityCompat.END);
            }
        });

        // The helper is built on the application context from AppUtil rather than on this
        // activity. Create, open and getWritableDatabase run in this order before any query, and
        // the resulting handle is kept in db for every later step.
        DataBaseHelper myDbHelper = new DataBaseHelper(AppUtil.context);
        myDbHelper.createDatabase();
        myDbHelper.openDatabase();
        db = myDbHelper.getWritableDatabase();

        // Logout asks for confirmation first; the drawer is closed whatever the user answers.
        findViewById(R.id.imgLogout).setOnClickListener(view -> {
            logoutApp();
            if (drawer.isDrawerOpen(GravityCompat.END)) {
                drawer.closeDrawer(GravityCompat.END);
                drawer.closeDrawer(GravityCompat.END);
            }
        });

        // The menu button toggles the end drawer the same way the home button does.
        findViewById(R.id.mainMenu).setOnClickListener(view -> {
            if (drawer.isDrawerOpen(GravityCompat.END)) {
                drawer.closeDrawer(GravityCompat.END);
            } else {
                drawer.openDrawer(GravityCompat.END);
            }
        });

        // Profile visitors checks the VIP flag before the reloading flag, so a non-VIP user
        // reaches the premium screen even during a reload. A VIP user gets the fragment only when
        // no reload is running.
        findViewById(R.id.profileVisitors).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                limitDialog();
            } else {
                if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                    // Each feature button follows the same steps: flayoutHide clears views from
                    // the overlay, a new fragment is added to frame_main, and the overlay is shown
                    // again. commitAllowingStateLoss lets the commit go through even after the
                    // activity's state has been saved, but that transaction is not kept if the
                    // state is later restored.
                    flayoutHide();
                    Fragment fragment = FragmentVisitors.newInstance("openFragment");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_main, fragment);
                    transaction.commitAllowingStateLoss();
                    frameLayout.setVisibility(View.VISIBLE);
                } else {
                    AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
                }
            }
        });

        // Unfollowers, fans, mutuals, new followers, new unfollowers and fakes are open to every
        // user. They are blocked only while PREF_RELOADING is true, and reloadData sets that flag
        // before it empties the follower tables.
        findViewById(R.id.unFollowers).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentUnfollowers.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.fans).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentFans.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.mutual).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentMutuals.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.newFollowers).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentNewFollowers.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.newUnFollowers).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentNewUnFollowers.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.fakesFollowers).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                flayoutHide();
                Fragment fragment = FragmentFakes.newInstance("openFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_main, fragment);
                transaction.commitAllowingStateLoss();
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        // Likes, comments, secret stories and blocked check the reloading flag first and only then
        // the VIP flag, the reverse of the visitors button, so during a reload every user sees the
        // still-reloading toast.
        findViewById(R.id.like).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                    limitDialog();
                } else {
                    flayoutHide();
                    Fragment fragment = FragmentLikes.newInstance("openFragment");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_main, fragment);
                    transaction.commitAllowingStateLoss();
                    frameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.comment).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                    limitDialog();
                } else {
                    flayoutHide();
                    Fragment fragment = FragmentComments.newInstance("openFragment");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_main, fragment);
                    transaction.commitAllowingStateLoss();
                    frameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.secretStories).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                    limitDialog();
                } else {
                    flayoutHide();
                    Fragment fragment = FragmentStories.newInstance("openFragment");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_main, fragment);
                    transaction.commitAllowingStateLoss();
                    frameLayout.setVisibility(View.VISIBLE);

                }
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        findViewById(R.id.blockedByou).setOnClickListener(view -> {
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
                if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                    limitDialog();
                } else {
                    flayoutHide();
                    FragmentBlocked fragment = FragmentBlocked.newInstance("openFragment");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_main, fragment);
                    transaction.commitAllowingStateLoss();
                    frameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AppUtil.Toast(getBaseContext(), getString(R.string.still_reloading), "info");
            }
        });

        // The profile request starts only after all listeners are set, because its success path
        // may start the first reload.
        getUserInfo();

        ImageView imgCloseDrawer = findViewById(R.id.social_close_drawer);
        // Closes the end drawer if it is open and leaves a closed drawer as it is.
        imgCloseDrawer.setOnClickListener(v -> {
            if (drawer.isDrawerOpen(GravityCompat.END)) {
                drawer.closeDrawer(GravityCompat.END);
                drawer.closeDrawer(GravityCompat.END);
            }
        });


    }

    /**
     * Shows a progress dialog, requests the signed-in user's profile and, on success, replaces the
     * stored self user, fills the profile and drawer header views, and saves counts and names to
     * preferences. The saved follower and following counts are the denominators of the reload
     * percentages, and the media count divides the like totals in setCountsAndDates. The dialog is
     * dismissed on success, on failure and when the request cannot be issued.
     */
    public void getUserInfo() {
        AppUtil.ProgressDialog(this, getString(R.string.please_wait));

        try {
            api.GetSelfUsernameInfo(new ApiClass.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject json_results) {

                    AppUtil.CancelProgressDialog();
                    ApiUser selfUser = new ProfileParser().parsUser(json_results, false);

                    // The newly parsed user takes the token of the stored self user before
                    // replacing it, so the token survives the swap.
                    selfUser.setToken(profileData.getSelf_user().getToken());
                    profileData.setSelf_user(selfUser);

                    // View updates are posted with runOnUiThread. The preference writes below run
                    // right after posting and do not wait for them.
                    runOnUiThread(() -> {

                        ImageView imgProilePicture = findViewById(R.id.imgProilePicture);
                        TextView txtUserName = findViewById(R.id.txtUserName);
                        TextView txtUserFullName = findViewById(R.id.txtUserFullName);

                        TextView txtUserNameDrawer = findViewById(R.id.headerUsername);
                        TextView txtUserFullNameDrawer = findViewById(R.id.headerUserFullname);

                        TextView headerPosts = findViewById(R.id.headerPosts);
                        TextView headerFollowers = findViewById(R.id.headerFollowers);
                        TextView headerFollowing = findViewById(R.id.headerFollowing);

                        // A null or empty full name falls back to the username, in both the main
                        // header and the drawer header.
                        if (selfUser.getUserFullName() != null && !selfUser.getUserFullName().isEmpty()) {

                            txtUserFullName.setText(selfUser.getUserFullName());
                            txtUserFullNameDrawer.setText(selfUser.getUserFullName());

                        } else {

                            txtUserFullName.setText(selfUser.getUserName());
                            txtUserFullNameDrawer.setText(selfUser.getUserName());
                        }
                        txtUserName.setText("@" + selfUser.getUserName());
                        txtUserNameDrawer.setText("@" + selfUser.getUserName());

                        // The counts arrive as strings and are shown unchanged.
                        headerPosts.setText(selfUser.getMediaCount());
                        headerFollowers.setText(selfUser.getFollowByCount());
                        headerFollowing.setText(selfUser.getFollowsCount());

                        // Both pictures load the same URL, and the ic_user drawable is shown if
                        // loading fails.
                        Picasso.get()
                                .load(selfUser.getProfilePicture())
                                .error(R.drawable.ic_user)
                                .into(imgProilePicture);

                        Picasso.get()
                                .load(selfUser.getProfilePicture())
                                .error(R.drawable.ic_user)
                                .into(headerUserProfile);
                    });

                    // parseInt requires each count string to be a plain decimal integer and throws
                    // NumberFormatException otherwise.
                    Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_FOLLOWERS_COUNT, Integer.parseInt(selfUser.getFollowByCount()));
                    Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_FOLLOWING_COUNT, Integer.parseInt(selfUser.getFollowsCount()));
                    Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_MEDIAS_COUNT, Integer.parseInt(selfUser.getMediaCount()));
                    Seossions.getInstance(getBaseContext()).setUserPrefString(Preferences.PREF_USERNAME, selfUser.getUserName());
                    Seossions.getInstance(getBaseContext()).setUserPrefString(Preferences.PREF_FULLNAME, selfUser.getUserFullName());
                    Seossions.getInstance(getBaseContext()).setUserPrefString(Preferences.PREF_PROFILE_PIC, selfUser.getProfilePicture());

                    try {
                        // The stories tray response is stored as its raw JSON text. On failure
                        // nothing is written, so an earlier stored value stays, and the failure is
                        // not reported.
                        api.GetStoriesTray(new ApiClass.ResponseHandler() {
                            @Override
                            public void OnSuccess(JSONObject response) {
                                Seossions.getInstance(getBaseContext()).setUserPrefString(Preferences.PREF_USER_STORIE, response.toString());
                            }

                            @Override
                            public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                            }
                        });
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }

                    // PREF_FIRST_LOAD defaults to true, so the first successful profile load after
                    // sign-in starts a reload without a pull. Once a reload finishes the following
                    // phase the flag is false, and later reloads come from the pull, the retry
                    // button or setCountsAndDates.
                    if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                        reloadData();
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                    // On failure the dialog is closed and a long toast asks the user to log in
                    // again; no reload is started.
                    AppUtil.CancelProgressDialog();
                    Toast.makeText(getBaseContext(), getString(R.string.login_again), Toast.LENGTH_LONG).show();
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            AppUtil.CancelProgressDialog();
        }
    }

    /**
     * Starts a reload when a network is available: it resets the progress circle, empties the
     * current follower and following tables, sets PREF_RELOADING and hands off to fetchFollowers.
     * Without an active network it only shows a toast and changes nothing.
     */
    public void reloadData() {

        ConnectivityManager cm = (ConnectivityManager) AppUtil.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and requireNonNull throws
        // if the connectivity service is missing.
        if (Objects.requireNonNull(cm).getActiveNetworkInfo() == null) {
            AppUtil.Toast(MainActivity.this, getString(R.string.failed_internet), "info");
        } else {
            textProgressbarCircle.clearAnimation();
            ivCircleAlpha.setVisibility(View.VISIBLE);
            textProgressbarCircle.setVisibility(View.VISIBLE);
            textProgressbarCircle.setTextSize(12);

            // This first animation is built with 0 and 100 as its bounds, a one-second duration
            // and this activity as its listener. Every later step replaces it.
            progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, 0, 100, true, this);
            progressBarAnimation.setDuration(1000);
            textProgressbarCircle.setProgress(0);
            textProgressbarCircle.setAnimation(progressBarAnimation);
            textProgressbarCircle.setTextColor(getResources().getColor(R.color.colorWhite));

            // Because the tables are emptied before refetching, a user who no longer follows or is
            // no longer followed has no row after the reload. The inserts below only add or
            // overwrite rows.
            db.execSQL("DELETE FROM followers");
            db.execSQL("DELETE FROM followings");
            // first_followers and first_followings are emptied only while PREF_FIRST_LOAD is still
            // true. Once a first reload has completed, every later reload keeps the snapshot it
            // stored.
            if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                db.execSQL("DELETE FROM first_followers");
                db.execSQL("DELETE FROM first_followings");
            }

            // The header picture stays hidden until fetchUserMediasFinish shows it again.
            headerUserProfile.setVisibility(View.INVISIBLE);
            // The pull-to-refresh spinner is shown whatever started the reload, so pulls, retries
            // and automatic reloads look the same.
            swipeRefreshLayout.setRefreshing(true);
            // While this flag is true, every feature button shows the still-reloading toast
            // instead of opening its fragment. fetchUserMediasFinish or reloadFail sets it back to
            // false.
            Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_RELOADING, true);

            // The counter restarts at 0 so that the percentages of this reload do not include
            // earlier ones.
            progress = 0;
            fetchFollowers();
        }
    }

    /**
     * Requests the first page of followers, adds its users to the progress count and the followers
     * table, and then either moves to the following phase when this page is the last or walks the
     * remaining pages with fetchNextFollowers.
     */
    public void fetchFollowers() {
        try {
            api.GetSelfUserFollowers(new ApiClass.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject json_results) {

                    try {
                        JSONArray array = json_results.getJSONArray("users");
                        // Percentages use followers plus following from the saved profile counts,
                        // at least 1 so that an account with neither divides by 1. Example: 300
                        // followers and 200 following make 500; after a first page of 100 users,
                        // 100 * 100 / 500 = 20 with integer division.
                        int totalPeople = Math.max(1, Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWERS_COUNT) + Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWING_COUNT));
                        progress += array.length();

                        runOnUiThread(() -> {
                            // The animation's start and end are the same percentage, computed from
                            // progress when the posted lambda runs.
                            progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / totalPeople), (progress * 100 / totalPeople), true, MainActivity.this);
                            progressBarAnimation.setDuration(3000);
                            textProgressbarCircle.setAnimation(progressBarAnimation);
                            textProgressbarCircle.setTextSize(13);
                        });

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            // Rows go to first_followers only while PREF_FIRST_LOAD is true.
                            // INSERT or replace overwrites a row that conflicts on a unique key
                            // instead of failing on the duplicate.
                            if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                                db.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url) VALUES(?,?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("has_anonymous_profile_picture"), obj.getString("profile_pic_url")});
                            }

                            // Every user is also written to followers, whatever the first-load
                            // state.
                            db.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url) VALUES(?,?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("has_anonymous_profile_picture"), obj.getString("profile_pic_url")});
                        }

                        // org.json returns the text "null" for a JSON null, so the last page is
                        // detected by string comparison. The next_max_id key must be present; if
                        // it or a user's key is missing, getString throws and the reload fails.
                        next_max_id = json_results.getString("next_max_id");

                        // When the first page is also the last, the reload goes straight to the
                        // following phase; otherwise next_max_id carries the cursor to
                        // fetchNextFollowers.
                        if (next_max_id.equals("null")) {
                            fetchFollowing();
                        } else {
                            fetchNextFollowers();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed page ends the whole reload through reloadFail, which also
                        // removes rows already inserted.
                        reloadFail("");
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                    System.out.println(error.getMessage() + " " + errorResponse);

                    // The server's message key becomes the dialog text; without it, reloadFail
                    // gets an empty string and shows the generic update-failed message.
                    runOnUiThread(() -> {
                        try {
                            reloadFail(errorResponse.getString("message"));
                        } catch (JSONException e) {
                            reloadFail("");
                        }
                    });
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the remaining follower pages recursively: each successful page stores its users,
     * updates next_max_id and calls this method again, and a null cursor hands over to
     * fetchFollowing. Example with 250 followers in pages of 100: fetchFollowers stores 100, this
     * method stores 100 and then 50, the last response carries the null text, the cursor becomes
     * null, and the next call starts the following phase.
     */
    public void fetchNextFollowers() {
        if (next_max_id == null) {
            fetchFollowing();
        } else {
            try {
                api.GetSelfUserFollowers(next_max_id, new ApiClass.ResponseHandler() {
                    @Override
                    public void OnSuccess(JSONObject json_results) {

                        try {
                            JSONArray array = json_results.getJSONArray("users");
                            // Same sum as in fetchFollowers. Continuing its example of 500 people,
                            // a second page of 100 raises progress to 200 and shows 200 * 100 /
                            // 500 = 40.
                            int totalPeople = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWERS_COUNT) + Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWING_COUNT);

                            progress += array.length();

                            runOnUiThread(() -> {
                                progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / totalPeople), (progress * 100 / totalPeople), true, MainActivity.this);
                                progressBarAnimation.setDuration(3000);
                                textProgressbarCircle.setAnimation(progressBarAnimation);
                                textProgressbarCircle.setTextSize(12);
                            });

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                                    db.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url) VALUES(?,?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("has_anonymous_profile_picture"), obj.getString("profile_pic_url")});
                                }

                                db.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url) VALUES(?,?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("has_anonymous_profile_picture"), obj.getString("profile_pic_url")});
                            }

                            next_max_id = json_results.getString("next_max_id");
                            if (next_max_id.equals("null")) {
                                // Turning the null text into a Java null is what makes the next
                                // call leave the loop.
                                next_max_id = null;
                            }
                            fetchNextFollowers();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            reloadFail("");
                        }
                    }

                    @Override
                    public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                        try {
                            reloadFail(errorResponse.getString("message"));
                        } catch (JSONException e) {
                            reloadFail("");
                        }
                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the following phase with its first page. Users are stored as in the follower pages,
     * but into followings and first_followings, which take no anonymous-picture column. It reuses
     * next_max_id, which by then holds null or the null text from the follower phase.
     */
    public void fetchFollowing() {
        try {
            api.GetSelfUserFollowings(new ApiClass.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject json_results) {

                    try {
                        JSONArray array = json_results.getJSONArray("users");
                        int totalPeople = Math.max(1, Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWERS_COUNT) + Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWING_COUNT));

                        progress += array.length();

                        runOnUiThread(() -> {
                            // Cancels the animation left by the follower phase before its
                            // replacement is set. This relies on reloadData having created one.
                            progressBarAnimation.cancel();

                            progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / totalPeople), (progress * 100 / totalPeople), true, MainActivity.this);
                            progressBarAnimation.setDuration(3000);
                            textProgressbarCircle.setAnimation(progressBarAnimation);
                            textProgressbarCircle.setTextSize(12);
                        });

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                                // Following rows carry only the user id, username and picture URL.
                                db.execSQL("INSERT or replace INTO first_followings (userid, username, profile_pic_url) VALUES(?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("profile_pic_url")});
                            }

                            db.execSQL("INSERT or replace INTO followings (userid, username, profile_pic_url) VALUES(?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("profile_pic_url")});
                        }

                        next_max_id = json_results.getString("next_max_id");

                        // A last page of following ends the user phase. Clearing PREF_FIRST_LOAD
                        // here, together with recording the time, means the first_ tables receive
                        // rows only in the first reload that reaches this point.
                        if (next_max_id.equals("null")) {
                            if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                                Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_FIRST_LOAD, false);
                                Seossions.getInstance(getBaseContext()).setUserPrefLong(Preferences.PREF_FIRST_RELOAD_TIME, System.currentTimeMillis());
                            }
                            // The posts phase is started through runOnUiThread.
                            runOnUiThread(() -> {
                                getPosts();
                            });
                        } else {
                            fetchNextFollowing();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        reloadFail("");
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                    try {
                        reloadFail(errorResponse.getString("message"));
                    } catch (JSONException e) {
                        reloadFail("");
                    }
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the remaining following pages the same way fetchNextFollowers walks the follower
     * pages. When the cursor is null it closes the first-load snapshot if it is still open and
     * starts getPosts.
     */
    public void fetchNextFollowing() {
        if (next_max_id == null) {
            if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_FIRST_LOAD, false);
                Seossions.getInstance(getBaseContext()).setUserPrefLong(Preferences.PREF_FIRST_RELOAD_TIME, System.currentTimeMillis());
            }
            runOnUiThread(this::getPosts);
        } else {
            try {
                api.GetSelfUserFollowings(next_max_id, new ApiClass.ResponseHandler() {
                    @Override
                    public void OnSuccess(JSONObject json_results) {

                        try {
                            JSONArray array = json_results.getJSONArray("users");
                            int totalPeople = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWERS_COUNT) + Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_FOLLOWING_COUNT);

                            progress += array.length();

                            runOnUiThread(() -> {
                                progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / totalPeople), (progress * 100 / totalPeople), true, MainActivity.this);
                                progressBarAnimation.setDuration(3000);
                                textProgressbarCircle.setAnimation(progressBarAnimation);
                                textProgressbarCircle.setTextSize(12);
                            });

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
                                    db.execSQL("INSERT or replace INTO first_followings (userid, username, profile_pic_url) VALUES(?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("profile_pic_url")});
                                }

                                db.execSQL("INSERT or replace INTO followings (userid, username, profile_pic_url) VALUES(?,?,?)", new Object[]{obj.getString("pk"), obj.getString("username"), obj.getString("profile_pic_url")});
                            }

                            next_max_id = json_results.getString("next_max_id");

                            if (next_max_id.equals("null")) {
                                next_max_id = null;
                            }
                            fetchNextFollowing();

                        } catch (JSONException e) {
                            // Unlike a follower page, a malformed following page does not fail the
                            // reload: the cursor is cleared and the next call moves on to posts,
                            // keeping the rows stored so far.
                            next_max_id = null;
                            runOnUiThread(() -> {
                                fetchNextFollowing();
                            });
                        }
                    }

                    @Override
                    public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                        try {
                            reloadFail(errorResponse.getString("message"));
                        } catch (JSONException e) {
                            reloadFail("");
                        }
                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the first page of the user's own posts, stores each post and adds its counts to the
     * like and comment totals, then pages on with fetchNextUserMedias or finishes.
     */
    public void getPosts() {
        // The posts table is emptied first, because fetchNextUserMedias takes its paging cursor
        // from the last row of this table. The totals start again from 0 with it.
        db.execSQL("DELETE FROM posts");
        Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_LIKE_COUNT, 0);
        Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_COMMENT_COUNT, 0);

        try {
            api.GetSelfFeed(new ApiClass.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject json_results) {
                    ArrayList<ApiMedia> mediaList = new PictureParser().parseMedias(json_results);
                    progress += mediaList.size();

                    runOnUiThread(() -> {
                        // Dividing progress by itself gives 100 whenever at least one item has
                        // been counted, so during the posts phase the circle shows full. With
                        // nothing counted it divides by 1 and shows 0.
                        progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / Math.max(1, progress)), (progress * 100 / Math.max(1, progress)), true, MainActivity.this);
                        progressBarAnimation.setDuration(3000);
                        textProgressbarCircle.setAnimation(progressBarAnimation);
                        textProgressbarCircle.setTextSize(12);
                    });

                    for (int i = 0; i < mediaList.size(); i++) {
                        ApiMedia apiMedia = mediaList.get(i);
                        // Each value is stored in its string form; the first page stores the
                        // standard-resolution image URL.
                        db.execSQL("INSERT or replace INTO posts (postid, url, comment_count, like_count) VALUES(?,?,?,?)", new Object[]{String.valueOf(apiMedia.getPhotoId()), String.valueOf(apiMedia.getStandard_resolution_imageUrl()), String.valueOf(apiMedia.getCommentsCount()), String.valueOf(apiMedia.getLikesCount())});

                        // Example: running totals of 40 likes and 5 comments plus a post with 12
                        // likes and 3 comments leave 52 and 8.
                        int likes = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_LIKE_COUNT);
                        int comments = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_COMMENT_COUNT);

                        // Each post adds its like and comment counts to the totals of this reload.
                        Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_LIKE_COUNT, likes + apiMedia.getLikesCount());
                        Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_COMMENT_COUNT, comments + apiMedia.getCommentsCount());
                    }

                    // A missing more_available key counts as no more pages and ends the posts
                    // phase.
                    is_more_available = false;
                    try {
                        is_more_available = json_results.getBoolean("more_available");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        is_more_available = false;
                    }

                    if (is_more_available) {
                        fetchNextUserMedias();
                    } else {
                        fetchUserMediasFinish();
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                    try {
                        reloadFail(errorResponse.getString("message"));
                    } catch (JSONException e) {
                        reloadFail("");
                    }
                }
            });
        } catch (ApiException e) {
            reloadFail(e.getMessage());
        }
    }

    /**
     * Fetches the next page of posts, using the postid of the last row the query returns as the
     * cursor, and repeats until the server reports no more pages. With an empty posts table it
     * finishes at once, since there is no cursor to send.
     */
    private void fetchNextUserMedias() {
        Cursor Imgcursor = db.rawQuery("select * from posts", null);

        if (Imgcursor.getCount() != 0) {
            Imgcursor.moveToLast();

            // getColumnIndexOrThrow throws if the table has no postid column instead of returning
            // -1.
            String lastId = Imgcursor.getString(Imgcursor.getColumnIndexOrThrow("postid"));

            try {
                api.GetSelfFeed(lastId, new ApiClass.ResponseHandler() {
                    @Override
                    public void OnSuccess(JSONObject json_results) {
                        ArrayList<ApiMedia> mediaList = new PictureParser().parseMedias(json_results);
                        progress += mediaList.size();

                        runOnUiThread(() -> {
                            progressBarAnimation = new ProgressBarAnimation(textProgressbarCircle, (progress * 100 / progress), (progress * 100 / progress), true, MainActivity.this);
                            progressBarAnimation.setDuration(3000);
                            textProgressbarCircle.setAnimation(progressBarAnimation);
                            textProgressbarCircle.setTextSize(12);
                        });

                        for (int i = 0; i < mediaList.size(); i++) {
                            ApiMedia apiMedia = mediaList.get(i);
                            db.execSQL("INSERT or replace INTO posts (postid, url, comment_count, like_count) VALUES(?,?,?,?)", new Object[]{String.valueOf(apiMedia.getPhotoId()), String.valueOf(apiMedia.getImageUrl()), String.valueOf(apiMedia.getCommentsCount()), String.valueOf(apiMedia.getLikesCount())});

                            int likes = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_LIKE_COUNT);
                            int comments = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_COMMENT_COUNT);

                            Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_LIKE_COUNT, likes + apiMedia.getLikesCount());
                            Seossions.getInstance(getBaseContext()).setUserPrefInt(Preferences.PREF_COMMENT_COUNT, comments + apiMedia.getCommentsCount());
                        }

                        is_more_available = false;
                        try {
                            is_more_available = json_results.getBoolean("more_available");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            is_more_available = false;
                        }

                        // Each page that reports more calls this method again, which queries the
                        // posts table afresh and takes the postid of its new last row.
                        if (is_more_available) {
                            fetchNextUserMedias();
                        } else {
                            fetchUserMediasFinish();
                        }
                    }

                    @Override
                    public void OnFailure(int statusCode, Throwable error, JSONObject errorResponse) {
                        runOnUiThread(() -> {
                            try {
                                reloadFail(errorResponse.getString("message"));
                            } catch (JSONException e) {
                                reloadFail("");
                            }
                        });
                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            fetchUserMediasFinish();
        }
        // The cursor is closed in both branches, after the request is issued or after finishing.
        Imgcursor.close();
    }

    /**
     * Ends a successful reload: it hides the circle, clears PREF_RELOADING so the feature buttons
     * work again, records the finish time and refreshes the totals shown in the header.
     */
    private void fetchUserMediasFinish() {
        textProgressbarCircle.setVisibility(View.GONE);
        ivCircleAlpha.setVisibility(View.GONE);
        progressBarAnimation.cancel();

        runOnUiThread(() -> {
            // PREF_IS_GET_POST is set to true after the first completed reload and is not cleared
            // here.
            if (!Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_IS_GET_POST, false))
                Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_IS_GET_POST, true);

            swipeRefreshLayout.setRefreshing(false);
            headerUserProfile.setVisibility(View.VISIBLE);
            Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_RELOADING, false);
            // Writing the finish time before setCountsAndDates makes the elapsed time there about
            // zero, so that call only refreshes the counts and does not start another reload.
            Seossions.getInstance(getBaseContext()).setUserPrefLong(Preferences.PREF_LAST_RELOAD_TIME, System.currentTimeMillis());

            setCountsAndDates();

        });
    }

    /**
     * Undoes a failed reload. It empties the lists and posts so no partial data survives, ends the
     * reload, and offers a retry that calls reloadData again.
     */
    public void reloadFail(String errorMsg) {
        db.execSQL("DELETE FROM posts");
        db.execSQL("DELETE FROM followers");
        db.execSQL("DELETE FROM followings");
        // The snapshot tables are cleared only while the first load is still pending, so a failed
        // later reload keeps the snapshot of the first one.
        if (Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_FIRST_LOAD, true)) {
            db.execSQL("DELETE FROM first_followers");
            db.execSQL("DELETE FROM first_followings");
        }

        textProgressbarCircle.setVisibility(View.GONE);
        ivCircleAlpha.setVisibility(View.GONE);
        progressBarAnimation.cancel();
        swipeRefreshLayout.setRefreshing(false);
        // Clearing the flag lets the feature buttons work again, even though the lists are now
        // empty.
        Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_RELOADING, false);

        // An empty message shows the update_failed resource; any other text from the server is
        // shown unchanged.
        if (errorMsg.isEmpty()) {
            new AwesomeErrorDialog(this).setTitle(R.string.app_name).setMessage(R.string.update_failed).setColoredCircle(R.color.dialogErrorBackgroundColor).setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite).setCancelable(true).setButtonText(getString(R.string.try_again)).setButtonBackgroundColor(R.color.dialogErrorBackgroundColor).setErrorButtonClick(this::reloadData).show();
        } else {
            new AwesomeErrorDialog(this).setTitle(R.string.app_name).setMessage(errorMsg).setColoredCircle(R.color.dialogErrorBackgroundColor).setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite).setCancelable(true).setButtonText(getString(R.string.try_again)).setButtonBackgroundColor(R.color.dialogErrorBackgroundColor).setErrorButtonClick(this::reloadData).show();
        }
    }

    /**
     * Starts an automatic reload once the last completed one is more than 23 whole hours old, then
     * shows the like total and per-post averages from preferences. onResume and
     * fetchUserMediasFinish call it.
     */
    public void setCountsAndDates() {
        long now = System.currentTimeMillis() - Seossions.getInstance(getBaseContext()).getPrefLong(Preferences.PREF_LAST_RELOAD_TIME);

        // toHours truncates, so the test below holds from 24 hours on: 86,400,000 ms is 24 hours
        // and reloads, while 86,399,999 ms is 23 hours and does not.
        long diff = TimeUnit.MILLISECONDS.toHours(now);

        // A stored time of 0 means no reload has ever finished, so the automatic reload is
        // skipped, and so it is while a reload is still running.
        if (Seossions.getInstance(getBaseContext()).getPrefLong(Preferences.PREF_LAST_RELOAD_TIME) != 0 && !Seossions.getInstance(getBaseContext()).getPrefBoolean(Preferences.PREF_RELOADING, false)) {
            if (diff > 23) {
                reloadData();
            }
        }

        TextView headerLikes = findViewById(R.id.headerLikes);
        TextView headerLikesPerPost = findViewById(R.id.headerLikesPerPost);
        TextView headerCommentsPerPost = findViewById(R.id.headerCommentsPerPost);

        int likeCount = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_LIKE_COUNT);
        int commentCount = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_COMMENT_COUNT);
        int mediaCount = Seossions.getInstance(getBaseContext()).getPrefInt(Preferences.PREF_MEDIAS_COUNT);

        // With a media count of 0 the three fields keep their earlier text, and no division by
        // zero happens. The divisor is the profile's media count saved in getUserInfo, not the
        // number of rows in posts. Example: 1,050 likes, 130 comments and 20 posts show 1050, 52
        // and 6, with integer division.
        if (mediaCount != 0) {
            headerLikes.setText(String.valueOf(likeCount));
            headerLikesPerPost.setText(String.valueOf(likeCount / mediaCount));
            headerCommentsPerPost.setText(String.valueOf(commentCount / mediaCount));
        }

    }

    /**
     * Opens the premium screen; each feature button reserved for VIP users leads here when the VIP
     * flag is false.
     */
    public void limitDialog() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    /**
     * Asks for confirmation. Only the positive button acts: it clears all five tables, calls
     * ResetAllLogin, opens the login screen, stops MyService and finishes this activity. The
     * negative button only closes the dialog.
     */
    public void logoutApp() {
        new AwesomeInfoDialog(this).setTitle(R.string.menu_exit).setMessage(R.string.main_11).setColoredCircle(R.color.dialogInfoBackgroundColor).setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.colorWhite).setCancelable(true).setPositiveButtonText(getString(R.string.menu_exit)).setPositiveButtonbackgroundColor(R.color.dialogErrorBackgroundColor).setPositiveButtonTextColor(R.color.colorWhite).setNegativeButtonText(getString(R.string.cancell)).setNegativeButtonbackgroundColor(R.color.dialogInfoBackgroundColor).setNegativeButtonTextColor(R.color.colorWhite).setPositiveButtonClick(() -> {
            db.execSQL("DELETE FROM posts");
            db.execSQL("DELETE FROM followers");
            db.execSQL("DELETE FROM followings");
            db.execSQL("DELETE FROM first_followers");
            db.execSQL("DELETE FROM first_followings");

            api.ResetAllLogin();
            startActivity(new Intent(this, LoginActivity.class));
            stopService(new Intent(this, MyService.class));
            finish();
        }).setNegativeButtonClick(() -> {
        }).show();
    }

    /**
     * The positive button, labelled with the cancel string, turns PREF_AUTO_UNF_ENABLED off, stops
     * MyService and confirms with a toast. The negative button, labelled okay, leaves everything
     * running.
     */
    public void cancelAutoUnfollowDialog() {
        new AwesomeInfoDialog(this).setTitle(R.string.app_name).setMessage(R.string.auto_going).setColoredCircle(R.color.dialogInfoBackgroundColor).setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.colorWhite).setCancelable(true).setPositiveButtonText(getString(R.string.cancell)).setPositiveButtonbackgroundColor(R.color.dialogErrorBackgroundColor).setPositiveButtonTextColor(R.color.colorWhite).setNegativeButtonText(getString(R.string.okey)).setNegativeButtonbackgroundColor(R.color.dialogSuccessBackgroundColor).setNegativeButtonTextColor(R.color.colorWhite).setPositiveButtonClick(() -> {
            Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, false);
            stopService(new Intent(this, MyService.class));
            AppUtil.Toast(this, getString(R.string.cancelled), "info");
        }).setNegativeButtonClick(() -> {
        }).show();
    }

    /**
     * Removes the views shown in the overlay and hides it; it runs before each feature fragment is
     * added and when the back button closes the overlay.
     */
    public void flayoutHide() {
        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AppUtil.currentActivity is pointed at this activity on start and again on resume.
        AppUtil.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen refreshes the header totals and may start the daily reload.
        setCountsAndDates();
        // Passing 0 for both animations shows the screen with no transition animation.
        overridePendingTransition(0, 0);
        AppUtil.currentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the feature overlay, and leaves the activity only
        // when both are closed.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            if (frameLayout.getVisibility() == View.VISIBLE)
                flayoutHide();
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onAnimationEnd(boolean isReverse) {

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return true;
    }
}
