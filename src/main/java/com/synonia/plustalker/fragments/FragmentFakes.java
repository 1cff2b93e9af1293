/*
 * Pages through followers flagged has_anonymous='true' in the local database into an AdapterUsers
 * list, 25 rows at a time. onCreateView loads the first page at offset 0 and installs an
 * EndlessScrollListener. That listener's onLoadMore asks populateFromDatabase for the next page,
 * using the number of items already listed as the offset. Each load appends to Users and refreshes
 * the adapter. It then sets either the empty state or the header count, which comes from a
 * separate query over all flagged rows.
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
public class FragmentFakes extends Fragment {

    private AdapterUsers adapter;
    /**
     * Accumulates every page loaded so far; the adapter always shows the whole list.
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
                // The offset is the item count the listener reports. With 25 rows listed, the next
                // query uses OFFSET 25 and reads rows 26 to 50.
                populateFromDatabase(totalItemsCount, view);
                return true;
            }
        });

        // Emptied before the first load, so a view recreated on the same instance does not list
        // the rows twice.
        Users.clear();

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_fakes));

        populateFromDatabase(0, view);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    public static FragmentFakes newInstance(String datapass) {
        FragmentFakes fragment = new FragmentFakes();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Range suppression hides the lint warning that getColumnIndex may return -1; the
     * followers table must have the columns read below.
     */
    @SuppressLint("Range")
    private void populateFromDatabase(int totalItemsCount, View view) {
        DataBaseHelper db = new DataBaseHelper(AppUtil.context);
        db.createDatabase();
        db.openDatabase();
        SQLiteDatabase database = db.getWritableDatabase();

        try {
            // The flag is matched as the text 'true', so a row that stores it any other way, such
            // as 1, is left out.
            Cursor cursor = database.rawQuery("SELECT * FROM followers WHERE has_anonymous='true' LIMIT " + 25 + " OFFSET " + totalItemsCount, null);
            while (cursor.moveToNext()) {
                ModelUsers mUsers = new ModelUsers();
                mUsers.id = cursor.getInt(cursor.getColumnIndex("id"));
                mUsers.userid = cursor.getString(cursor.getColumnIndex("userid"));
                mUsers.username = cursor.getString(cursor.getColumnIndex("username"));
                mUsers.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                Users.add(mUsers);
            }
            cursor.close();

            // Refreshes once per page, after all of that page's rows are appended.
            adapter.notifyDataSetChanged();

            // Users holds every page loaded so far, so only an empty first load shows the empty
            // state. A later empty page leaves the list as it was.
            if (Users.size() == 0) {
                TextView nodata = view.findViewById(R.id.nodata);
                RelativeLayout layout = view.findViewById(R.id.layout);
                Button goback = view.findViewById(R.id.goback);
                layout.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);
                goback.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());
            } else {
                // The header shows the total number of flagged followers, not the rows loaded:
                // with 60 matches, the first page lists 25 but the count reads 60. This query runs
                // again on every page.
                Cursor cursor2 = database.rawQuery("SELECT * FROM followers WHERE has_anonymous='true'", null);
                final TextView user_count = view.findViewById(R.id.count);
                user_count.setText(String.valueOf(cursor2.getCount()));
                cursor2.close();
            }
        } catch (SQLiteException ignored) {
        }
        // Reached even after a swallowed SQLiteException, so the helper is closed on every load.
        db.close();
    }
}
