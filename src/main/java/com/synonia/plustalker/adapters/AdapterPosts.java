/*
 * Shows one post per list row. getView reuses a recycled row or inflates row_images, and keeps the
 * row's child views in a ViewHolder stored as the row's tag. fill then writes the comment and like
 * counts and has Picasso load the post's image URL into the picture view. Both the constructor and
 * getView read the static AppUtil.context and AppUtil.inflater, so these must be set first.
 */
package com.synonia.plustalker.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synonia.plustalker.R;
import com.synonia.plustalker.utils.AppUtil;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.util.ArrayList;

public class AdapterPosts extends ArrayAdapter<ModelPosts> {

    public AdapterPosts(final ArrayList<ModelPosts> itemsArray) {
        super(AppUtil.context, R.layout.row_images, itemsArray);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ModelPosts item = getItem(position);
        ViewHolder viewHolder;
        // A new row is inflated and tagged only when no recycled row is passed in; a recycled row
        // already carries its holder in the tag, so no view lookup is repeated.
        if (convertView == null) {
            convertView = AppUtil.inflater.inflate(R.layout.row_images, parent, false);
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
        LinearLayout postLayout;
        ImageView imgPicture;
        TextView txtCommentCount;
        TextView txtLikeCount;

        ViewHolder(final View v) {

            postLayout = v.findViewById(R.id.postLayout);
            imgPicture = v.findViewById(R.id.imgPicture);
            txtCommentCount = v.findViewById(R.id.txtCommentCount);
            txtLikeCount = v.findViewById(R.id.txtLikeCount);

        }

        void fill(final ModelPosts item) {

            // MessageFormat joins the number and the string with no separator and formats the
            // number by locale, so a count of 1234 becomes "1,234" followed at once by the comment
            // text.
            txtCommentCount.setText(MessageFormat.format("{0}{1}",
                    item.comment_count,AppUtil.context.getString(R.string.comment)));

            txtLikeCount.setText(MessageFormat.format("{0}{1}",
                    item.like_count,AppUtil.context.getString(R.string.like)));

            // No placeholder or error image is set, so a failed load leaves the view without the
            // new image.
            Picasso.get()
                    .load(item.url)
                    .into(imgPicture);

        }
    }
}
