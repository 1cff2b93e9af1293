/*
 * Shows one user profile per list row, using the same recycle-or-inflate and tagged ViewHolder
 * pattern on row_profiles. fill sets the username and has Picasso load the profile picture, with
 * ic_user as both placeholder and error image. It also attaches matching click listeners to the
 * picture and the name, and each listener builds an Instagram view intent from the username.
 * Intents are started through the static AppUtil.currentActivity, so it must refer to a running
 * activity whenever a row is tapped.
 */
package com.synonia.plustalker.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synonia.plustalker.R;
import com.synonia.plustalker.utils.AppUtil;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterUsers extends ArrayAdapter<ModelUsers> {

    public AdapterUsers(final ArrayList<ModelUsers> itemsArray) {
        super(AppUtil.context, R.layout.row_profiles, itemsArray);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ModelUsers item = getItem(position);

        ViewHolder viewHolder;

        // The tag holds the holder, so a recycled row skips the findViewById calls.
        if (convertView == null) {
            convertView = AppUtil.inflater.inflate(R.layout.row_profiles, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        if (item != null) {
            viewHolder.fill(item);
        }

        return convertView;
    }

    private static class ViewHolder {
        CircularImageView imgUserProfile;
        TextView txtUserName;
        ProgressBar progressBar;
        ViewGroup layoutUser;

        ViewHolder(final View v) {

            imgUserProfile = v.findViewById(R.id.imgUserProfile);
            txtUserName = v.findViewById(R.id.txtUserName);
            progressBar = v.findViewById(R.id.progressBar);
            layoutUser = v.findViewById(R.id.layoutUser);

        }

        /**
         * Listeners are set again on every bind because rows are recycled; each new lambda
         * captures the current item, so a reused row never opens the user it showed before.
         */
        void fill(final ModelUsers item) {

            txtUserName.setText(item.username);

            // Open the profile in the Instagram app, falling back to the browser
            imgUserProfile.setOnClickListener(view -> {
                Uri uri = Uri.parse("http://instagram.com/_u/" + item.username);
                Intent likeIng = new Intent(android.content.Intent.ACTION_VIEW, uri);
                // Limiting the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is not installed, which is what sends
                // control into the catch branch.
                likeIng.setPackage("com.instagram.android");
                try {
                    AppUtil.currentActivity.startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    // The fallback leaves out both the package restriction and the "_u/" segment,
                    // so any handler for the plain profile URL can take it.
                    AppUtil.currentActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + item.username)));
                }
            });
            // This listener repeats the picture's logic; a change to how a profile opens must be
            // made in both places.
            txtUserName.setOnClickListener(view -> {
                Uri uri = Uri.parse("http://instagram.com/_u/" + item.username);
                Intent likeIng = new Intent(android.content.Intent.ACTION_VIEW, uri);
                likeIng.setPackage("com.instagram.android");
                try {
                    AppUtil.currentActivity.startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    AppUtil.currentActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + item.username)));
                }
            });

            // The placeholder replaces the previous user's picture at once on a recycled row while
            // the new one loads.
            Picasso.get()
                    .load(item.profile_pic_url)
                    .error(R.drawable.ic_user)
                    .placeholder(R.drawable.ic_user)
                    .into(imgUserProfile);

        }


    }
}
