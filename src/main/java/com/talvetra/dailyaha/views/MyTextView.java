/*
 * TextView that, acting as a global layout listener, trims its text and ends it with "..." when
 * the laid-out text is taller than the view. It keeps the lines that fit, cuts three characters
 * from the last one to make room for the dots, and caps the length with an InputFilter. After one
 * pass it unregisters itself, so it runs only once per registration.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Text view that cuts its text with "..." when it doesn't fit its height.
 */
public class MyTextView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onGlobalLayout() {

        if (getLayout() == null) {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
            return;
        }

        int descH = this.getHeight();
        // The spacing multiplier is truncated to an int and added as pixels per line. A multiplier
        // of 1.0 adds 1 pixel to each line.
        int lineSpace = (int) this.getLayout().getSpacingMultiplier();//如果有自定义的行间距 可支持
        int actualH = this.getLayout().getHeight();

        if (actualH > descH) {
            final int lineCnt = descH / (this.getLineHeight() + lineSpace) - 1;

            // A negative count means not even one line fits, so the text is cleared.
            if (lineCnt < 0) {
                this.setText("");
            } else  if(lineCnt == 0) {
                // One line that is more than 10 pixels narrower than the view is left as it is.
                if (((int)Math.abs(getWidth() - this.getLayout().getLineWidth(lineCnt)) > 10)&&(this.getLayout().getLineCount() == 1)) {
                    this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    return;
                }else {
                    // Three characters are dropped for the dots. Example: a line ending at 40
                    // keeps 37 characters plus "...", making 40. An end of 3 or less is not
                    // shortened.
                    int endPos = this.getLayout().getLineEnd(lineCnt);
                    if (endPos > 3) {
                        endPos -= 3;
                    }
                    String subStr = this.getText().subSequence(0, endPos) + "...";
                    // The length filter caps later text at the trimmed length, which replaces any
                    // filters set earlier.
                    this.setFilters(new InputFilter[]{new InputFilter.LengthFilter(subStr.length())});
                    this.setText(subStr);
                }
                }else {
                //长度-3
                int endPos = this.getLayout().getLineEnd(lineCnt);
                if (endPos > 3) {
                    endPos -= 3;
                }
                String subStr = this.getText().subSequence(0, endPos) + "...";
                this.setFilters(new InputFilter[]{new InputFilter.LengthFilter(subStr.length())});
                this.setText(subStr);
                }

        }

        // The listener is removed after one pass; otherwise the setText above would trigger
        // another layout and trim the text again.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

}
