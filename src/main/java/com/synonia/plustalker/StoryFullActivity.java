/*
 * Reads the story's name, profile picture, media address and type from the launching intent's
 * extras and shows them. A type of exactly "video" plays the address in the VideoView; any other
 * type, null included, loads the address as a picture.
 */
package com.synonia.plustalker;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows one story that FragmentStories hands on: its user's name and picture, and the photo or
 * the video.
 */
public class StoryFullActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_full);

        ((TextView) findViewById(R.id.storyName)).setText(getIntent().getStringExtra("contentNAME"));
        // A profile picture that fails to load falls back to the ic_user drawable.
        Picasso.get()
                .load(getIntent().getStringExtra("contentPROFILE"))
                .error(R.drawable.ic_user)
                .into((ImageView) findViewById(R.id.storyProfile));

        String url = getIntent().getStringExtra("contentURL");
        ImageView photo = findViewById(R.id.storyPhoto);
        VideoView video = findViewById(R.id.storyVideo);
        if ("video".equals(getIntent().getStringExtra("contentTYPE"))) {
            photo.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(url));
            video.start();
        } else {
            // The VideoView's visibility is not touched in this branch, so it stays as the layout
            // sets it.
            Picasso.get().load(url).into(photo);
        }
    }
}
