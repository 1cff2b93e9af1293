/*
 * Shows accounts whose username appears in both the followings and followers tables of the local
 * database, loaded 25 rows at a time. onCreateView binds a ListView to an AdapterUsers over the
 * Users field, clears that list and loads the first page. The endless-scroll callback then appends
 * later pages to the same list. After each load, the view either switches to its empty-state
 * layout or shows the full number of matches in the count label.
 */
package com.synonia.plustalker.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class FragmentMutuals extends Fragment {

    private AdapterUsers adapter;
    /**
     * Rows the adapter displays; every page is appended here and never replaced.
     */
    private ArrayList<ModelUsers> Users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter = new AdapterUsers(Users));

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(final int page, final int totalItemsCount) {
                // totalItemsCount becomes the SQL OFFSET, so with 25 rows already loaded the next
                // query starts at row 26.
                populateFromDatabase(totalItemsCount, view);
                return true;
            }
        });

        // Users is a field, so if this fragment instance builds its view again, the old rows would
        // stay and appear twice; clearing it first makes the offset-0 load start from an empty
        // list.
        Users.clear();

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_mutual));

        populateFromDatabase(0, view);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide();
            }
        });

        return view;
    }

    /**
     * Each call opens its own DataBaseHelper and closes it at the end, so pages never share a
     * connection; skip is the number of matching rows to pass over.
     */
    private void populateFromDatabase(int skip,View view){

        DataBaseHelper helper = new DataBaseHelper(AppUtil.context);
        helper.createDatabase();
        helper.openDatabase();
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {

            // LIMIT 25 OFFSET skip yields one page: skip 0 gives rows 1 to 25, skip 50 gives rows
            // 51 to 75.
            Cursor cursor = db.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username LIMIT 25 OFFSET "+skip, null );

            while(cursor.moveToNext()) {

                ModelUsers user = new ModelUsers();

                user.id = cursor.getInt(cursor.getColumnIndex("id"));
                user.userid = cursor.getString(cursor.getColumnIndex("userid"));
                user.username = cursor.getString(cursor.getColumnIndex("username"));
                user.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                Users.add(user);
            }

            cursor.close();

            // Redraws the ListView with the rows just appended.
            adapter.notifyDataSetChanged();

            // Users holds every page loaded so far, so the empty state appears only when the first
            // page is empty; an empty later page falls to the else branch.
            if(Users.size() == 0){
                TextView nodata = view.findViewById(R.id.nodata);
                RelativeLayout layout = view.findViewById(R.id.layout);
                Button goback = view.findViewById(R.id.goback);

                layout.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);

                goback.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide();

                    }
                });
            }
            else {
                // The label shows the total, not the loaded size: the same join runs again without
                // LIMIT, so 60 matches show 60 while only 25 rows are listed.
                Cursor c = db.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username",null);
                TextView count = view.findViewById(R.id.count);
                count.setText(String.valueOf(c.getCount()));
                c.close();
            }

        }
        catch (android.database.sqlite.SQLiteException e) {}
        // An SQLiteException skips the rest of the try block and leaves the list and labels as
        // they were, but control still reaches this close.
        helper.close();
    }

    // newInstance factory for creating fragment with arguments

    public static FragmentMutuals newInstance(String datapass) {
        FragmentMutuals fragmentMutuals = new FragmentMutuals();
        Bundle args = new Bundle();
        // A String is Serializable, so it can be stored here; fragment arguments are kept when the
        // system recreates the fragment.
        args.putSerializable("datapass", datapass);
        fragmentMutuals.setArguments(args);
        return fragmentMutuals;
    }
}
