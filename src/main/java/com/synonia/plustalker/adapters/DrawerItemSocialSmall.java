/*
 * Pairs a drawable resource id with a label; both are fixed at construction and read by the drawer
 * adapter.
 */
package com.synonia.plustalker.adapters;

public class DrawerItemSocialSmall {

    private int imgResID;
    private String itemName;

    public DrawerItemSocialSmall(int ImgResID, String itemName) {
        imgResID = ImgResID;
        this.itemName = itemName;
    }

    int getImgResID() {
        return imgResID;
    }

    String getItemName() {
        return itemName;
    }

}
