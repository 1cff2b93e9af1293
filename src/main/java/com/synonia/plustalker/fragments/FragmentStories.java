/*
 * Builds a list of users with stories from a JSON string kept in preferences, and opens
 * StoryFullActivity for the tapped row. onCreateView binds a ListView to AdapterUsers over the
 * Users field, clears it and calls fetchStories once; there is no paging. fetchStories reads the
 * tray array, keeps one story URL and type per user, then either shows the empty state or the
 * number of users. On a parse failure it closes the progress dialog, hides the frame through
 * MainActivity and shows an error toast.
 */
package com.synonia.plustalker.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.synonia.plustalker.StoryFullActivity;
import com.synonia.plustalker.adapters.AdapterUsers;
import com.synonia.plustalker.adapters.ModelUsers;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStories extends Fragment {

    private AdapterUsers adapter;
    private ArrayList<ModelUsers> Users = new ArrayList<>();
    /**
     * Captured in onCreateView and used later by the click handler and fetchStories.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frame_layout, container, false);

        context = getContext();

        ListView listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter = new AdapterUsers(Users));

        listView.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(context, StoryFullActivity.class);

            // position indexes Users directly, since the adapter shows that same list in order.
            intent.putExtra("contentNAME",Users.get(position).username);
            intent.putExtra("contentPROFILE",Users.get(position).profile_pic_url);
            intent.putExtra("contentURL",Users.get(position).storie_url);
            intent.putExtra("contentTYPE",Users.get(position).storie_type);

            startActivity(intent);
        });

        // Removes entries from an earlier view of this instance before fetchStories appends the
        // fresh ones.
        Users.clear();

        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_stories));

        fetchStories(view);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide());

        return view;
    }

    /**
     * Parses the saved tray once and appends one ModelUsers per tray entry, then updates the
     * empty-state or count views.
     */
    private void fetchStories(View view){
        try {

            Seossions seossions = Seossions.getInstance(context);

            // Any JSONException here or in the tray loop jumps to the outer catch; users appended
            // before the failure stay in the list.
            JSONObject jObject = new JSONObject(seossions.getPrefString(Preferences.PREF_USER_STORIE));
            JSONArray jArray = jObject.getJSONArray("tray");

            for (int i=0; i < jArray.length(); i++) {
                JSONObject trayItem = jArray.getJSONObject(i);
                String userId = trayItem.getJSONObject("user").getString("pk");
                String username = trayItem.getJSONObject("user").getString("username");
                String propic = trayItem.getJSONObject("user").getString("profile_pic_url");

                ModelUsers user = new ModelUsers();
                // Marks the row as a story entry for the shared AdapterUsers.
                user.type = "stories";
                user.userid = userId;
                user.username = username;
                user.profile_pic_url = propic;

                try {

                    // A missing or malformed items array is caught just below, so the user is
                    // still added, with story fields from any items read before the error.
                    JSONArray items = trayItem.getJSONArray("items");

                    // the last item of the story wins
                    for (int j=0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        int media_type = item.getInt("media_type");

                        // The code treats media_type 2 as video and every other value as a photo,
                        // each taking the first URL listed.
                        if(media_type == 2){
                            user.storie_url = item.getJSONArray("video_versions").getJSONObject(0).getString("url");
                            user.storie_type = "video";
                        }
                        else {
                            user.storie_url = item.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url");
                            user.storie_type = "photo";
                        }
                    }
                }
                catch (JSONException e) {
                    // If, say, the third of three items has no URL, the second item's URL and type
                    // are kept.
                    e.printStackTrace();
                }

                Users.add(user);
            }
            // Closes the progress dialog on the success path; the catch below does the same on
            // failure.
            AppUtil.CancelProgressDialog();

            adapter.notifyDataSetChanged();

        }
        catch (JSONException e) {

            e.printStackTrace();
            AppUtil.CancelProgressDialog();
            ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide();
            AppUtil.Toast(context, getString(R.string.storie_fetch_error), "error");
        }

        // Reached after either path, so a failed parse with no users also shows the empty state.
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

            TextView count = view.findViewById(R.id.count);
            // Unlike the database screens, the total is simply the number of parsed users, because
            // everything is loaded at once.
            count.setText(String.valueOf(Users.size()));
        }
    }

    // newInstance factory for creating fragment with arguments

    public static FragmentStories newInstance(String datapass) {
        FragmentStories fragmentStories = new FragmentStories();
        Bundle args = new Bundle();
        // Saves the given String under the key datapass in the arguments Bundle.
        args.putSerializable("datapass", datapass);
        fragmentStories.setArguments(args);
        return fragmentStories;
    }
}
