/*
 * Maps each positive and negative setter onto the builder's shared helpers with that button's id,
 * so both buttons take text, background, text colour and a click action in the same way. This
 * class does not make a button visible unless that button is given text.
 */
package com.synonia.plustalker.awesomedialog;

import android.content.Context;

import com.synonia.plustalker.R;
import com.synonia.plustalker.awesomedialog.interfaces.Closure;

/**
 * An information dialog with a positive and a negative button.
 */
public class AwesomeInfoDialog extends AwesomeDialogBuilder<AwesomeInfoDialog> {

    public AwesomeInfoDialog(Context context) {
        super(context);
    }

    public AwesomeInfoDialog setPositiveButtonText(String text) {
        return buttonText(R.id.dialogPositiveButton, text);
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int colorRes) {
        return buttonBackgroundColor(R.id.dialogPositiveButton, colorRes);
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int colorRes) {
        return buttonTextColor(R.id.dialogPositiveButton, colorRes);
    }

    /**
     * As with every button here, the dialog closes after the closure runs.
     */
    public AwesomeInfoDialog setPositiveButtonClick(Closure closure) {
        return buttonClick(R.id.dialogPositiveButton, closure);
    }

    public AwesomeInfoDialog setNegativeButtonText(String text) {
        return buttonText(R.id.dialogNegativeButton, text);
    }

    public AwesomeInfoDialog setNegativeButtonbackgroundColor(int colorRes) {
        return buttonBackgroundColor(R.id.dialogNegativeButton, colorRes);
    }

    public AwesomeInfoDialog setNegativeButtonTextColor(int colorRes) {
        return buttonTextColor(R.id.dialogNegativeButton, colorRes);
    }

    /**
     * The negative button also dismisses the dialog after its closure.
     */
    public AwesomeInfoDialog setNegativeButtonClick(Closure closure) {
        return buttonClick(R.id.dialogNegativeButton, closure);
    }
}
