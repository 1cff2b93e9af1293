/*
 * Lists the rows of first_followings whose username is absent from followings and that the server
 * reports as blocking. onCreateView binds a ListView to an AdapterUsers backed by Users. getUsers
 * then reads the candidate rows and starts one GetFriendshipStatus request per row through
 * checkFriendship. All of those callbacks share CursorCount: it starts at the row count and each
 * answer lowers it by one. The answer that brings it to zero refreshes the adapter and hands the
 * view to showResult, which shows the empty state or the count.
 */
package com.synonia.plustalker.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synonia.plustalker.MainActivity;
import com.synonia.plustalker.R;
import com.synonia.plustalker.adapters.AdapterUsers;
import com.synonia.plustalker.adapters.ModelUsers;
import com.synonia.plustalker.api.ApiClass;
import com.synonia.plustalker.api.ApiException;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class FragmentBlocked extends Fragment {

    // Kept so that the request callbacks can post view updates with runOnUiThread.
    private Activity activity;
    private ListView lstBlockedByYou;
    private AdapterUsers adapter;
    private ApiClass api = ApiClass.getInstance();

    // The backing list shared with the adapter; callbacks append to it, and notifyDataSetChanged
    // publishes what they added.
    private ArrayList<ModelUsers> Users = new ArrayList<>();

    // Number of friendship checks still waiting for an answer. Example: 3 rows start it at 3;
    // after three answers, successes or failures in any order, it reaches 0 and the list is shown
    // once.
    private int CursorCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.frame_layout, container, false);
        activity = getActivity();

        lstBlockedByYou = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(Users);
        lstBlockedByYou.setAdapter(adapter);
        // Emptied because onCreateView can run again on the same instance when its view is
        // recreated, and this field outlives the view.
        Users.clear();

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_blockedby));

        getUsers(view);

        ImageView back = view.findViewById(R.id.back);
        // The back arrow and the empty-state button both close this panel through flayoutHide; the
        // cast requires the host activity to be MainActivity.
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    // Stores the given string in the argument bundle under "datapass", which the framework keeps
    // when it recreates the fragment.
    public static FragmentBlocked newInstance(String datapass) {
        FragmentBlocked fragment = new FragmentBlocked();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        fragment.setArguments(args);
        return fragment;
    }

    // The Range suppression only silences the lint warning that getColumnIndex can return -1, so
    // the column names read below must exist in first_followings.
    @SuppressLint("Range")
    private void getUsers(View view) {
        DataBaseHelper db = new DataBaseHelper(AppUtil.context);
        db.createDatabase();
        db.openDatabase();
        SQLiteDatabase database = db.getWritableDatabase();

        try {
            // The IS NOT NULL filter matters: if the subquery returned a NULL, NOT IN would
            // evaluate to NULL for every row and no rows would come back.
            Cursor cursor = database.rawQuery("SELECT * FROM first_followings WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL)", null);
            CursorCount = cursor.getCount();
            // With no rows no callback will ever fire, so the list and its state are shown here
            // instead.
            if (CursorCount <= 0) {
                lstBlockedByYou.setVisibility(View.VISIBLE);
                showResult(view);
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String userid = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                    // Each call only starts a request, with the values already copied out of the
                    // row, so the cursor can be closed right after the loop while the answers
                    // arrive later.
                    checkFriendship(id, userid, username, profile_pic_url, view);
                }
            }
            cursor.close();
        } catch (SQLiteException ignored) {
        }
        db.close();
    }


    private void checkFriendship(final int id, final String userid, final String username, final String profile_pic_url, View view) {
        try {
            api.GetFriendshipStatus(userid, new ApiClass.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject response) {
                    try {
                        // Only a true blocking flag adds the row. A response without that key
                        // throws JSONException, which is logged and still counts as an answer
                        // below.
                        boolean blocking = response.getBoolean("blocking");
                        if (blocking) {
                            ModelUsers mUsers = new ModelUsers();
                            mUsers.id = id;
                            mUsers.userid = userid;
                            mUsers.username = username;
                            mUsers.profile_pic_url = profile_pic_url;
                            Users.add(mUsers);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Counted whether or not the user was added, so every answered request moves
                    // the total toward zero.
                    CursorCount--;
                    if (CursorCount <= 0) {
                        // The handler may run off the main thread, so the adapter refresh and the
                        // visibility changes are posted to it.
                        activity.runOnUiThread(() -> {
                            lstBlockedByYou.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            showResult(view);
                        });
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable error, JSONObject response) {
                    // A failed request also counts as answered, so it still lets the list appear
                    // once the other requests finish.
                    CursorCount--;
                    if (CursorCount <= 0) {
                        activity.runOnUiThread(() -> {
                            lstBlockedByYou.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            showResult(view);
                        });
                    }
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the empty state or the count, once every friendship check has answered.
     */
    private void showResult(View view) {
        if (Users.size() == 0) {
            TextView nodata = view.findViewById(R.id.nodata);
            RelativeLayout layout = view.findViewById(R.id.layout);
            Button goback = view.findViewById(R.id.goback);
            layout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());
        } else {
            final TextView user_count = view.findViewById(R.id.count);
            user_count.setText(String.valueOf(Users.size()));
        }
    }
}
