/*
 * Lists rows of first_followers whose username is no longer in the followers table, paging 25 rows
 * at a time from the local database. onCreateView wires a ListView to AdapterUsers over the Users
 * field, empties that list and loads the first page. The endless-scroll callback appends further
 * pages. Each load either shows the empty-state layout or writes the total number of such rows
 * into the count label.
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

public class FragmentNewUnFollowers extends Fragment {

    private AdapterUsers adapter;
    private ArrayList<ModelUsers> Users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter = new AdapterUsers(Users));

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(final int page, final int totalItemsCount) {
                // The count of items already in the list is the next OFFSET; for example, 25 means
                // the query resumes at row 26.
                populateFromDatabase(totalItemsCount, view);
                return true;
            }
        });

        // The list outlives the view, so it must be emptied before the offset-0 load or earlier
        // rows would repeat.
        Users.clear();

        // Loading before the title is set does not matter here, because populateFromDatabase
        // touches only the list, nodata, layout, goback and count views.
        populateFromDatabase(0, view);

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_new_unfollowers));

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    /**
     * Builds, opens and finally closes its own DataBaseHelper on every call; skip is how many
     * matching rows to skip.
     */
    private void populateFromDatabase(int skip, View view){

        DataBaseHelper helper = new DataBaseHelper(AppUtil.context);
        helper.createDatabase();
        helper.openDatabase();
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {

            // The reverse of the new-followers query; IS NOT NULL keeps a null username in
            // followers from making NOT IN reject every row.
            Cursor cursor = db.rawQuery("SELECT * FROM first_followers WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL) LIMIT 25 OFFSET "+skip, null);

            while(cursor.moveToNext()) {

                ModelUsers user = new ModelUsers();

                user.id = cursor.getInt(cursor.getColumnIndex("id"));
                user.userid = cursor.getString(cursor.getColumnIndex("userid"));
                user.username = cursor.getString(cursor.getColumnIndex("username"));
                user.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                Users.add(user);
            }
            cursor.close();

            adapter.notifyDataSetChanged();

            // Users includes all earlier pages, so this branch runs only when even the first page
            // found nothing.
            if(Users.size() == 0){

                TextView nodata = view.findViewById(R.id.nodata);
                RelativeLayout layout = view.findViewById(R.id.layout);
                Button goback = view.findViewById(R.id.goback);

                layout.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);

                goback.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

            }
            else {

                // The count query drops the LIMIT, so the label shows every match, such as 30,
                // while the list may hold only 25.
                Cursor c = db.rawQuery("SELECT * FROM first_followers WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)",null);
                TextView count = view.findViewById(R.id.count);
                count.setText(String.valueOf(c.getCount()));
                c.close();
            }
        }
        catch (android.database.sqlite.SQLiteException e) {}
        // Still runs after a caught SQLiteException, which leaves the list and count as they were.
        helper.close();
    }

    // newInstance factory for creating fragment with arguments

    public static FragmentNewUnFollowers newInstance(String datapass) {
        FragmentNewUnFollowers fragmentNewUnFollowers = new FragmentNewUnFollowers();
        Bundle args = new Bundle();
        // The String goes into the fragment's argument Bundle under the key datapass.
        args.putSerializable("datapass", datapass);
        fragmentNewUnFollowers.setArguments(args);
        return fragmentNewUnFollowers;
    }
}
