/*
 * Mutable holder for a post's image URL and counts shown by AdapterPosts.
 */
package com.synonia.plustalker.adapters;

public class ModelPosts {

    public int id;
    public String url;
    public int like_count;
    public int comment_count;

}
