/*
 * Shows the 15 posts with the most likes in the local posts table, highest first, in a ListView
 * backed by AdapterPosts. onCreateView builds the list and the title, then calls
 * populateFromDatabase. That method fills Posts with one synchronous query, refreshes the adapter,
 * and shows either the empty state or the number of posts loaded.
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
import com.synonia.plustalker.adapters.AdapterPosts;
import com.synonia.plustalker.adapters.ModelPosts;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("unused")
public class FragmentLikes extends Fragment {

    private AdapterPosts adapter;
    /**
     * The backing list handed to the adapter, holding rows in query order so index 0 has the most
     * likes.
     */
    private ArrayList<ModelPosts> Posts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listview = view.findViewById(R.id.listview);
        adapter = new AdapterPosts(Posts);
        listview.setAdapter(adapter);

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_rated_posts));

        populateFromDatabase(view);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    /**
     * Stores the given string in the argument bundle under "datapass", which survives recreation
     * of the fragment.
     */
    public static FragmentLikes newInstance(String datapass) {
        FragmentLikes fragment = new FragmentLikes();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Range suppression hides the lint warning that getColumnIndex can return -1; every column
     * read below must exist in posts.
     */
    @SuppressLint("Range")
    private void populateFromDatabase(View view) {
        DataBaseHelper db = new DataBaseHelper(AppUtil.context);
        db.createDatabase();
        db.openDatabase();
        SQLiteDatabase database = db.getWritableDatabase();

        try {
            // Ties in like_count come back in whatever order SQLite picks. With 40 stored posts,
            // 15 are read.
            Cursor cursor = database.rawQuery("SELECT * FROM posts ORDER BY like_count DESC LIMIT 15", null);
            while (cursor.moveToNext()) {
                ModelPosts mPosts = new ModelPosts();
                mPosts.id = cursor.getInt(cursor.getColumnIndex("id"));
                mPosts.url = cursor.getString(cursor.getColumnIndex("url"));
                mPosts.comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));
                mPosts.like_count = cursor.getInt(cursor.getColumnIndex("like_count"));
                Posts.add(mPosts);
            }
            cursor.close();

            // One refresh after the loop, so the list redraws once rather than once per row.
            adapter.notifyDataSetChanged();

            // An empty result hides the list layout and shows the no-data text, with a button that
            // closes the panel.
            if (Posts.size() == 0) {
                TextView nodata = view.findViewById(R.id.nodata);
                RelativeLayout layout = view.findViewById(R.id.layout);
                Button goback = view.findViewById(R.id.goback);
                layout.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                goback.setVisibility(View.VISIBLE);
                goback.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());
            } else {
                // The count is the size of Posts, which one load fills with at most 15 rows.
                final TextView count = view.findViewById(R.id.count);
                count.setText(String.valueOf(Posts.size()));
            }
        } catch (SQLiteException ignored) {
        }
        // Reached even when the query failed, because the catch swallows SQLiteException.
        db.close();
    }
}
