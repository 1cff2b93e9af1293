/*
 * Inflates dialog_awesome into a title-less Dialog at construction, and each setter edits a view
 * inside it. Each setter returns the subclass through the self-typed T, so a chain such as
 * setTitle then setButtonText keeps the subclass's own methods. Subclasses choose which button id
 * the protected button helpers work on.
 */
package com.synonia.plustalker.awesomedialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.synonia.plustalker.R;
import com.synonia.plustalker.awesomedialog.interfaces.Closure;

/**
 * A dialog with a coloured circle holding an icon, a title, a message and up to two buttons. Each
 * setter returns the builder so calls can be chained; a button runs its Closure and closes the
 * dialog.
 */
public abstract class AwesomeDialogBuilder<T extends AwesomeDialogBuilder<T>> {

    protected final Context context;
    protected final Dialog dialog;

    protected AwesomeDialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Must come before setContentView, since a Dialog accepts window features only before its
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_awesome);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The cast holds as long as each subclass passes itself as T, as both subclasses here do.
        return (T) this;
    }

    public T setTitle(int titleRes) {
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(titleRes);
        return self();
    }

    public T setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public T setMessage(String message) {
        ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
        return self();
    }

    public T setColoredCircle(int colorRes) {
        View circle = dialog.findViewById(R.id.dialogCircle);
        // mutate gives this view its own copy of the background drawable, so the tint does not
        // spread to other views that share the drawable resource.
        DrawableCompat.setTint(circle.getBackground().mutate(), ContextCompat.getColor(context, colorRes));
        return self();
    }

    public T setDialogIconAndColor(int iconRes, int colorRes) {
        ImageView icon = dialog.findViewById(R.id.dialogIcon);
        icon.setImageResource(iconRes);
        // Tints the icon image itself, apart from the circle colour that setColoredCircle sets.
        icon.setColorFilter(ContextCompat.getColor(context, colorRes));
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    public void show() {
        dialog.show();
    }

    protected T buttonText(int buttonId, String text) {
        Button button = dialog.findViewById(buttonId);
        button.setText(text);
        // Setting a text is the only place here that makes a button visible.
        button.setVisibility(View.VISIBLE);
        return self();
    }

    protected T buttonBackgroundColor(int buttonId, int colorRes) {
        dialog.findViewById(buttonId).setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    protected T buttonTextColor(int buttonId, int colorRes) {
        ((Button) dialog.findViewById(buttonId)).setTextColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    protected T buttonClick(int buttonId, Closure closure) {
        // The closure runs before dismiss, so it still sees the dialog open; every button wired
        // here closes the dialog after its action.
        dialog.findViewById(buttonId).setOnClickListener(view -> {
            closure.exec();
            dialog.dismiss();
        });
        return self();
    }
}
