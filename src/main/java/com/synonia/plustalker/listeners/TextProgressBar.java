/*
 * Draws the bar as usual, then the current progress with a percent sign, centred in both
 * directions. One anti-aliased Paint does the writing; the setters change its size and colour and
 * invalidate the view so the next draw uses them.
 */
package com.synonia.plustalker.listeners;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A ProgressBar that writes its progress, as a percentage, in its middle.
 */
public class TextProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context) {
        super(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The size is in scaled pixels.
     */
    public void setTextSize(float size) {
        // applyDimension scales by the display's scaled density, e.g. 14 becomes 28 pixels at a
        // scale of 2.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the text vertically; ascent is negative, so for a height of 100, an ascent of
        // -30 and a descent of 8 the baseline is 50 - (-22)/2 = 61.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(getProgress() + "%", getWidth() / 2f, baseline, textPaint);
    }
}
