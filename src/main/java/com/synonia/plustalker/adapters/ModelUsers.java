/*
 * Mutable user record; AdapterUsers reads only username and profile_pic_url from it.
 */
package com.synonia.plustalker.adapters;

public class ModelUsers {

    public int id;
    public String userid;
    public String username;
    public String profile_pic_url;
    public String storie_url;
    public String type;
    public String storie_type;


}
