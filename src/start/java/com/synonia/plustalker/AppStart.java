package com.synonia.plustalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server with the sample account, and the launcher activity
 * under Robolectric against it. Robolectric's WebView loads no page, so the start does the
 * browser's part of signing in; then it prints what the dashboard shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        WebView webView = login.findViewById(R.id.loginWebView);
        System.out.println("== " + login.getClass().getSimpleName() + " shows " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("   signing in there as sample.user");

        postSignInForm("sample.user", "sample-pass");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, app.getString(R.string.login_url));
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> ((TextView) main.findViewById(R.id.headerLikes)).length() > 0);

        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "   ");
        screenshot(main.getWindow().getDecorView(), "target/screenshot.png");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + (id != null ? id + ": " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(View view, String file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Two frames end the progress animation that the reload cancelled, as a device's next
            // frames would; the third is the one saved.
            for (int frame = 0; frame < 2; frame++) {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== screenshot saved to " + file);
        } catch (Exception | LinkageError e) {
            System.out.println("== no screenshot: " + e);
        }
    }
}
