/*
 * Pages through the rows of followers whose username does not appear in followings, 25 at a time,
 * into an AdapterUsers list. onCreateView loads the first page at offset 0 and installs an
 * EndlessScrollListener. That listener's onLoadMore asks populateFromDatabase for the next page,
 * offset by the number of items already listed. Each load appends to Users and refreshes the
 * adapter. It then sets either the empty state or a header count taken from the same filter
 * without paging.
 */
package com.synonia.plustalker.fragments;

import android.annotation.SuppressLint;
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
import com.synonia.plustalker.listeners.EndlessScrollListener;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("unused")
public class FragmentFans extends Fragment {

    private AdapterUsers adapter;
    /**
     * Accumulates every page loaded so far, and the adapter shows all of it.
     */
    private ArrayList<ModelUsers> Users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listview = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(Users);
        listview.setAdapter(adapter);
        listview.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // The offset is the item count the listener reports: after two full pages it is
                // 50, and the query reads rows 51 to 75.
                populateFromDatabase(totalItemsCount, view);
                return true;
            }
        });

        // Emptied before the first load, so a view recreated on the same instance starts from an
        // empty list.
        Users.clear();

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_fans));

        populateFromDatabase(0, view);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    public static FragmentFans newInstance(String datapass) {
        FragmentFans fragment = new FragmentFans();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Range suppression hides the lint warning about getColumnIndex returning -1; the column
     * names must match the followers table.
     */
    @SuppressLint("Range")
    private void populateFromDatabase(int totalItemsCount, View view) {
        DataBaseHelper db = new DataBaseHelper(AppUtil.context);
        db.createDatabase();
        db.openDatabase();
        SQLiteDatabase database = db.getWritableDatabase();

        try {
            // The IS NOT NULL filter keeps the NOT IN usable: a NULL in the subquery would make
            // the test NULL for every row and return nothing. LIMIT and OFFSET are built from
            // integers.
            Cursor cursor = database.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL) LIMIT " + 25 + " OFFSET " + totalItemsCount, null);
            while (cursor.moveToNext()) {
                ModelUsers mUsers = new ModelUsers();
                mUsers.id = cursor.getInt(cursor.getColumnIndex("id"));
                mUsers.userid = cursor.getString(cursor.getColumnIndex("userid"));
                mUsers.username = cursor.getString(cursor.getColumnIndex("username"));
                mUsers.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                Users.add(mUsers);
            }
            cursor.close();

            // Refreshes once per page, after that page's rows are appended.
            adapter.notifyDataSetChanged();

            // Users is cumulative, so only an empty first load shows the no-data text and close
            // button; a later empty page changes nothing.
            if (Users.size() == 0) {
                TextView nodata = view.findViewById(R.id.nodata);
                RelativeLayout layout = view.findViewById(R.id.layout);
                Button goback = view.findViewById(R.id.goback);
                layout.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);
                goback.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());
            } else {
                // Repeats the filter without LIMIT, so the header shows every match: 80 matches
                // read 80 even while only 25 are listed.
                Cursor cursor2 = database.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL)", null);
                final TextView user_count = view.findViewById(R.id.count);
                user_count.setText(String.valueOf(cursor2.getCount()));
                cursor2.close();
            }
        } catch (SQLiteException ignored) {
        }
        // Reached whether or not the queries failed, since SQLiteException is caught and ignored
        // above.
        db.close();
    }
}
