/*
 * Lists accounts in the local followings table that are absent from the followers table, and lets
 * the user start or stop an automatic unfollow service. onCreateView binds AdapterUsers to the
 * shared Users list and loads the first 25 rows. An endless-scroll listener then calls
 * populateFromDatabase with the current item count as the offset, so each call appends the next
 * page to the same list. The delete button reads PREF_AUTO_UNF_ENABLED when it is clicked. When
 * the flag is set, it offers to stop MyService; otherwise it opens a dialog whose choice is saved
 * in preferences before MyService starts.
 */
package com.synonia.plustalker.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.synonia.plustalker.MainActivity;
import com.synonia.plustalker.R;
import com.synonia.plustalker.adapters.AdapterUsers;
import com.synonia.plustalker.adapters.ModelUsers;
import com.synonia.plustalker.awesomedialog.AwesomeInfoDialog;
import com.synonia.plustalker.listeners.EndlessScrollListener;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.DataBaseHelper;
import com.synonia.plustalker.utils.MyService;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

import java.util.ArrayList;
import java.util.Objects;

public class FragmentUnfollowers extends Fragment {

    /**
     * Backing list shared with the adapter. populateFromDatabase only appends to it, so it grows
     * page by page and is emptied once per onCreateView.
     */
    private ArrayList<ModelUsers> Users = new ArrayList<>();
    private AdapterUsers adapter;
    /**
     * Assigned from getContext() in onCreateView. The click handlers read it only when they run,
     * which is after that assignment.
     */
    Context context;

    public FragmentUnfollowers() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frame_layout, container, false);


        // Spinner labels in the order the OK handler maps to intervals: index 0 is the 15 entry, 1
        // the 25, 2 the 50 and 3 the 100.
        final String[] yazi = new String[]{"15"+getString(R.string.people_in_hours), "25"+getString(R.string.people_in_half_hours), "50"+getString(R.string.people_in_20_minutes), "100"+getString(R.string.people_in_15_minutes)};

        TextView count = rootView.findViewById(R.id.count);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
        // Sets the count label 80 pixels in from the end edge; setMargins takes pixels, not dp.
        rlp.setMargins(0, 0, 80, 0);
        count.setLayoutParams(rlp);

        rootView.findViewById(R.id.delete).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.delete).setOnClickListener(view -> {
            // Picks between stopping auto-unfollow and configuring it from the stored flag, not
            // from whether the service is actually running.
            if (Seossions.getInstance(context).getPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, false)) {
                cancelAutoUnfollowDialog();
            } else {

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_aunfollow);

                final AppCompatSpinner spinner = dialog.findViewById(R.id.spnCount);

                try {
                    ArrayAdapter<String> dataAdapter;
                    dataAdapter = new ArrayAdapter<>(context, R.layout.spinner_notdropdown, yazi);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
                    spinner.setAdapter(dataAdapter);
                } catch (Exception e) { //Do nothing
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Highest option the user may keep: 100 for VIP, 15 otherwise. A non-VIP
                        // user picking position 2 (the 50 entry) hits 15 < 50, so a toast shows
                        // and the selection jumps back to 0. A VIP user passes every check.
                        int count;

                        if (Seossions.getInstance(context).getPrefBoolean(Preferences.PREF_ISVIP, false)) {
                            count = 100;
                        } else {
                            count = 15;
                        }

                        if (position == 1 && count < 25) {
                            AppUtil.Toast(context, getString(R.string.get_package), "info");
                            // Resetting to 0 fires onItemSelected again with position 0, which
                            // matches no branch, so it does not loop.
                            spinner.setSelection(0);
                        } else if (position == 2 && count < 50) {
                            AppUtil.Toast(context, getString(R.string.get_package), "info");
                            spinner.setSelection(0);
                        } else if (position == 3 && count < 100) {
                            AppUtil.Toast(context, getString(R.string.get_package), "info");
                            spinner.setSelection(0);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                TextView txtDialogOk, txtDialogCancel;
                txtDialogOk = dialog.findViewById(R.id.txtDialogOk);
                txtDialogCancel = dialog.findViewById(R.id.txtDialogCancel);

                txtDialogCancel.setOnClickListener(view1 -> {
                    dialog.cancel();
                });

                txtDialogOk.setOnClickListener(view12 -> {
                    // Saving the flag here makes the next tap on delete open the cancel dialog
                    // instead of this one.
                    Seossions.getInstance(context).setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, true);

                    int hour;
                    // Maps the kept position to the stored interval value: 1 gives 18000, 2 gives
                    // 12000, 3 gives 7200, and 0 or any other position gives 36000. Positions a
                    // non-VIP user may not keep were already reset to 0 by onItemSelected.
                    switch (spinner.getSelectedItemPosition()) {
                        case 1:
                            hour = 18000;
                            break;
                        case 2:
                            hour = 12000;
                            break;
                        case 3:
                            hour = 7200;
                            break;
                        default:
                            hour = 36000;
                            break;
                    }

                    Seossions.getInstance(context).setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_HOUR, hour);
                    // Request, success and failure counters restart at zero for each new run.
                    Seossions.getInstance(context).setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_REQ, 0);
                    Seossions.getInstance(context).setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_SUC_REQ, 0);
                    Seossions.getInstance(context).setUserPrefInt(Preferences.PREF_AUTO_UNFOLLOW_FAIL_REQ, 0);
                    // Starts MyService only after the interval and counters for this run have been
                    // written.
                    context.startService(new Intent(getActivity(), MyService.class));

                    AppUtil.Toast(context, getString(R.string.auto_started), "success");
                    dialog.cancel();

                });
                dialog.show();
            }

        });

        context = getContext();

        ListView listView = rootView.findViewById(R.id.listview);
        // The adapter is built over Users itself, so new rows appear by appending to Users and
        // calling notifyDataSetChanged.
        listView.setAdapter(adapter = new AdapterUsers(Users));
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Passes totalItemsCount, not page, because populateFromDatabase uses its first
                // argument as a row OFFSET. With 25 rows shown, the next query skips 25 and
                // returns rows 26 to 50.
                populateFromDatabase(totalItemsCount, rootView);
                return true;
            }
        });

        // The fragment instance, and so Users, can outlive its view. Clearing here keeps a
        // recreated view from showing earlier rows twice.
        Users.clear();

        TextView title = rootView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.menu_unfollowers));

        // The first load at offset 0 also decides whether the empty-state views are shown.
        populateFromDatabase(0, rootView);

        ImageView back = rootView.findViewById(R.id.back);
        // Closing is left to MainActivity; requireNonNull throws if the fragment is no longer
        // attached.
        back.setOnClickListener(view -> {
            ((MainActivity) Objects.requireNonNull(getActivity())).flayoutHide();
        });

        return rootView;
    }

    /**
     * Stores datapass in the arguments bundle under the key "datapass".
     */
    public static FragmentUnfollowers newInstance(String datapass) {
        FragmentUnfollowers listFragment = new FragmentUnfollowers();
        Bundle args = new Bundle();
        args.putSerializable("datapass", datapass);
        listFragment.setArguments(args);
        return listFragment;
    }

    /**
     * Appends up to 25 unfollowers starting at the given row offset, then refreshes the adapter
     * and either the empty-state views or the total count. A new DataBaseHelper is created,
     * prepared and closed on every call, so no connection stays open between pages. Any
     * SQLiteException silently skips the rest of the update.
     */
    private void populateFromDatabase(int page, View rootView) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(AppUtil.context);
        dataBaseHelper.createDatabase();
        dataBaseHelper.openDatabase();
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        Cursor cursor;

        try {
            // Selects followings whose username is not in followers. NULL usernames are filtered
            // out of the subquery because NOT IN matches no row at all when its list contains a
            // NULL.
            cursor = db.rawQuery("SELECT * FROM followings WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL) LIMIT 25 OFFSET " + page, null);

            while (cursor.moveToNext()) {

                final ModelUsers users = new ModelUsers();
                // Columns are looked up by name, so the order of columns that SELECT * returns
                // does not matter.
                users.id = cursor.getInt(cursor.getColumnIndex("id"));
                users.userid = cursor.getString(cursor.getColumnIndex("userid"));
                users.username = cursor.getString(cursor.getColumnIndex("username"));
                users.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                Users.add(users);
            }

            cursor.close();

            adapter.notifyDataSetChanged();

            // Tests the whole accumulated list, not just this page. An empty later page leaves
            // existing rows on screen; only an empty first load shows the empty state.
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
                TextView count = rootView.findViewById(R.id.count);

                // Reruns the same filter without LIMIT so the header shows the total number of
                // unfollowers, not just the rows loaded so far; it is recounted on every page.
                Cursor cursor1 = db.rawQuery("SELECT * FROM followings WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)", null);
                count.setText(String.valueOf(cursor1.getCount()));

                cursor1.close();
            }

        } catch (SQLiteException ignored) {

        }
        // Sits outside the try, so it also runs after a swallowed SQLiteException.
        dataBaseHelper.close();

    }

    /**
     * Confirms stopping auto-unfollow. The positive button, labelled with the cancel string,
     * clears the enabled flag and stops MyService; the negative button only dismisses.
     */
    private void cancelAutoUnfollowDialog() {
        final AwesomeInfoDialog dialog = new AwesomeInfoDialog(context);
        dialog.setTitle(R.string.app_name)
                .setMessage(R.string.auto_going)
                .setColoredCircle(R.color.dialogInfoBackgroundColor)
                .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.colorWhite)
                .setCancelable(true)
                .setPositiveButtonText(getString(R.string.cancell))
                .setPositiveButtonbackgroundColor(R.color.dialogErrorBackgroundColor)
                .setPositiveButtonTextColor(R.color.colorWhite)
                .setNegativeButtonText(getString(R.string.okey))
                .setNegativeButtonbackgroundColor(R.color.dialogSuccessBackgroundColor)
                .setNegativeButtonTextColor(R.color.colorWhite)
                .setPositiveButtonClick(() -> {

                    // Clearing the flag makes the delete button open the setup dialog again next
                    // time.
                    Seossions.getInstance(context).setUserPrefBoolean(Preferences.PREF_AUTO_UNF_ENABLED, false);
                    context.stopService(new Intent(context, MyService.class));
                    AppUtil.Toast(context, getString(R.string.cancelled), "info");

                })
                .setNegativeButtonClick(() -> {
                    //Do nothing
                })
                .show();
    }

}
