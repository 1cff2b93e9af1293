/*
 * Lists accounts in the local followers table that are absent from the followings table, using the
 * same paging scheme as the unfollowers screen. onCreateView binds AdapterUsers to the shared
 * Users list and loads offset 0. Each endless-scroll callback passes the current item count as the
 * next offset. populateFromDatabase appends up to 25 rows, then shows either the empty-state views
 * or the total count.
 */
package com.synonia.plustalker.fragments;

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

public class FragmentVisitors extends Fragment {

    /**
     * Shared with the adapter; populateFromDatabase only appends to it, and onCreateView empties
     * it once.
     */
    private ArrayList<ModelUsers> Users = new ArrayList<>();
    private AdapterUsers adapter;

    public FragmentVisitors() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter = new AdapterUsers(Users));
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // The item count is used as the SQL OFFSET: after 50 rows, the next call loads
                // rows 51 to 75.
                populateFromDatabase(totalItemsCount, rootView);
                return true;
            }
        });

        // Drops rows kept from an earlier view of the same fragment instance before the first page
        // loads.
        Users.clear();

        TextView title = rootView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_visitors));

        populateFromDatabase(0, rootView);

        ImageView back = rootView.findViewById(R.id.back);
        back.setOnClickListener(view -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return rootView;
    }

    public static FragmentVisitors newInstance(String datapass) {
        FragmentVisitors listFragment = new FragmentVisitors();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        listFragment.setArguments(args);
        return listFragment;
    }

    private void populateFromDatabase(int page, View rootView) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(AppUtil.context);
        dataBaseHelper.createDatabase();
        dataBaseHelper.openDatabase();
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        Cursor cursor;

        try {
            // The inverse of the unfollowers query: followers missing from followings. NULLs are
            // dropped from the subquery because a single NULL in a NOT IN list makes it match no
            // row.
            cursor = db.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL) LIMIT 25 OFFSET " + page, null);

            while (cursor.moveToNext()) {

                final ModelUsers users = new ModelUsers();
                users.id = cursor.getInt(cursor.getColumnIndex("id"));
                users.userid = cursor.getString(cursor.getColumnIndex("userid"));
                users.username = cursor.getString(cursor.getColumnIndex("username"));
                users.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                Users.add(users);
            }

            cursor.close();

            adapter.notifyDataSetChanged();

            // The empty state appears only when nothing has loaded at all; an empty later page
            // keeps the existing rows.
            if (Users.size() == 0) {

                final TextView nodata = rootView.findViewById(R.id.nodata);
                final RelativeLayout layout = rootView.findViewById(R.id.layout);
                final Button goback = rootView.findViewById(R.id.goback);

                layout.setVisibility(View.GONE);

                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);

                goback.setOnClickListener(view -> {
                    ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide();
                });

            } else {

                // Same filter without LIMIT, counted for the header total and rerun on every page.
                Cursor cursor1 = db.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL)", null);
                ((TextView) rootView.findViewById(R.id.count)).setText(String.valueOf(cursor1.getCount()));

                cursor1.close();
            }

        } catch (SQLiteException ignored) {

        }
        // Runs even after a caught SQLiteException, since it sits outside the try.
        dataBaseHelper.close();

    }

}
