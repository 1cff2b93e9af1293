/*
 * Carries one feed post as PictureParser fills it: the id, two image addresses and the like and
 * comment counts. It has getters and setters only, with no checks.
 */
package com.synonia.plustalker.api;

/**
 * One post of the feed.
 */
public class ApiMedia {

    private String photoId;
    private String imageUrl;
    /**
     * The 640 pixel wide image when the post has one, otherwise the same address as imageUrl.
     */
    private String standard_resolution_imageUrl;
    /**
     * The parser reads the counts with optInt, so a count missing from the answer is 0.
     */
    private int likesCount;
    private int commentsCount;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStandard_resolution_imageUrl() {
        return standard_resolution_imageUrl;
    }

    public void setStandard_resolution_imageUrl(String standard_resolution_imageUrl) {
        this.standard_resolution_imageUrl = standard_resolution_imageUrl;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }
}
