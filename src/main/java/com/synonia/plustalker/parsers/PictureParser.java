package com.synonia.plustalker.parsers;

import com.synonia.plustalker.api.ApiMedia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the posts of a feed page.
 */
public class PictureParser {

    private static final int STANDARD_RESOLUTION_WIDTH = 640;

    /**
     * An item that cannot be read is left out. The image URL is the first candidate; the standard
     * resolution URL is the 640 pixel wide candidate, or the first one when there is none.
     */
    public ArrayList<ApiMedia> parseMedias(JSONObject json) {
        ArrayList<ApiMedia> medias = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                ApiMedia media = new ApiMedia();
                media.setPhotoId(item.getString("id"));
                media.setLikesCount(item.optInt("like_count"));
                media.setCommentsCount(item.optInt("comment_count"));

                JSONArray candidates = item.getJSONObject("image_versions2").getJSONArray("candidates");
                media.setImageUrl(candidates.getJSONObject(0).getString("url"));
                media.setStandard_resolution_imageUrl(media.getImageUrl());
                for (int j = 0; j < candidates.length(); j++) {
                    if (candidates.getJSONObject(j).optInt("width") == STANDARD_RESOLUTION_WIDTH) {
                        media.setStandard_resolution_imageUrl(candidates.getJSONObject(j).getString("url"));
                    }
                }
                medias.add(media);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return medias;
    }
}
