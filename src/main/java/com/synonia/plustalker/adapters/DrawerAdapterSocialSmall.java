/*
 * Builds navigation drawer rows from DrawerItemSocialSmall entries. getView inflates the layout
 * passed to the constructor on first use and caches its icon and label views in a
 * MenuItemViewHolder tag. It then fills them from the item at the given position on every call.
 */
package com.synonia.plustalker.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonia.plustalker.R;

import java.util.List;

public class DrawerAdapterSocialSmall extends ArrayAdapter<DrawerItemSocialSmall> {

    private Context context;
    private int layoutResId;
    private List<DrawerItemSocialSmall> menuList;

    public DrawerAdapterSocialSmall(Context context, int layoutResId,
                                    List<DrawerItemSocialSmall> menuList) {
        super(context, layoutResId, menuList);
        this.context = context;
        this.layoutResId = layoutResId;
        this.menuList = menuList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowview = view;

        MenuItemViewHolder holder = null;

        if (rowview == null) {
            // The context is cast to Activity to get its inflater, so passing any other Context
            // throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            holder = new MenuItemViewHolder();
            rowview = inflater.inflate(layoutResId, parent, false);
            holder.menuItemImageView = rowview
                    .findViewById(R.id.iv_menu_item_dtwelve);
            holder.menuItemTextView = rowview
                    .findViewById(R.id.tv_menu_item_dtwelve);
            rowview.setTag(holder);
        } else {
            holder = (MenuItemViewHolder) rowview.getTag();
        }

        // The item is read from the constructor's list by index, so a position outside that list
        // throws IndexOutOfBoundsException.
        DrawerItemSocialSmall objDrawerItem = menuList.get(position);

        // The stored id is resolved as a drawable resource; an id that names no drawable throws
        // Resources.NotFoundException.
        holder.menuItemImageView.setImageDrawable(rowview.getResources()
                .getDrawable(objDrawerItem.getImgResID()));

        holder.menuItemTextView.setText(objDrawerItem.getItemName());

        return rowview;

    }

    private static class MenuItemViewHolder {

        ImageView menuItemImageView;
        TextView menuItemTextView;
    }
}
