/*
 * Narrows the builder to its positive button, which is the only button this dialog drives; the
 * text, colour and click setters all go to that one id.
 */
package com.synonia.plustalker.awesomedialog;

import android.content.Context;

import com.synonia.plustalker.R;
import com.synonia.plustalker.awesomedialog.interfaces.Closure;

/**
 * An error dialog with one button.
 */
public class AwesomeErrorDialog extends AwesomeDialogBuilder<AwesomeErrorDialog> {

    public AwesomeErrorDialog(Context context) {
        super(context);
    }

    public AwesomeErrorDialog setButtonText(String text) {
        return buttonText(R.id.dialogPositiveButton, text);
    }

    public AwesomeErrorDialog setButtonBackgroundColor(int colorRes) {
        return buttonBackgroundColor(R.id.dialogPositiveButton, colorRes);
    }

    /**
     * The closure runs first, and then the dialog closes.
     */
    public AwesomeErrorDialog setErrorButtonClick(Closure closure) {
        return buttonClick(R.id.dialogPositiveButton, closure);
    }
}
