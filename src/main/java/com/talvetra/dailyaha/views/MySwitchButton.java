/*
 * Two-state toggle view that draws a bitmap for the current side plus text labels for the left and
 * right sides. A click flips mPosition, redraws and tells the OnChangeListener. setPosition
 * changes the state without telling the listener. The measured size comes from the larger
 * dimensions of the two bitmaps. By default both sides use the same icon drawable, show degree
 * Celsius and Fahrenheit labels in white, and shift the right label 20 pixels.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;

/**
 * @Description Complex Switch Button
 */
public class MySwitchButton extends View {
    /**
     * left/right state.
     */
    public enum Position {
        Left, Right
    }

    public interface OnChangeListener {
        public void onChanged(View v, Position position);
    }

    private Context mContext;
    /**
     * current state.
     */
    private Position mPosition = Position.Left;
    private OnChangeListener mOnChangListener = null;
    /**
     * left/right text color.
     */
    private int mLeftTextColor;
    private int mRightTextColor;
    /**
     * left/right text content
     */
    private String mLeftText;
    private int mLeftTextOffset;
    private String mRightText;
    private int mRightTextOffset;
    /**
     * When true, only the label for the current position is drawn; when false, both labels are
     * drawn.
     */
    private boolean mOnlyShowCurrentText = false;
    private Bitmap mLeftImage;
    private Bitmap mRightImage;

    public MySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mLeftImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        mLeftTextColor = Color.WHITE;
        mLeftText = "\u00b0C";
        mLeftTextOffset = 0;

        mRightImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        mRightTextColor = Color.WHITE;
        mRightText = "\u00b0F";
        mRightTextOffset = 20;

        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener gets the new position, read after the toggle.
                if (mPosition == Position.Left) {
                    mPosition = Position.Right;
                } else {
                    mPosition = Position.Left;
                }
                MySwitchButton.this.invalidate();

                if (mOnChangListener != null) {
                    mOnChangListener.onChanged(MySwitchButton.this, mPosition);
                }
            }
        });

    }

    /**
     * The measure specs are ignored. Example: a left image of 80x30 and a right image of 60x40
     * give 80x40. With no images the size is 40x30.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 40;
        int height = 30;
        if (mLeftImage != null && mRightImage != null) {
            width = mLeftImage.getWidth() >= mRightImage.getWidth() ? mLeftImage
                    .getWidth() : mRightImage.getWidth();
            height = mLeftImage.getHeight() >= mRightImage.getHeight() ? mLeftImage
                    .getHeight() : mRightImage.getHeight();
        } else if (mLeftImage != null) {
            width = mLeftImage.getWidth();
            height = mLeftImage.getHeight();
        } else if (mRightImage != null) {
            width = mRightImage.getWidth();
            height = mRightImage.getHeight();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If the bitmap for the current side is missing, the other side's bitmap is drawn instead,
        // so one image alone still gives a background.
        Bitmap bg = null;
        if (mPosition == Position.Left) {
            if (mLeftImage != null) {
                bg = mLeftImage;
            } else {
                bg = mRightImage;
            }
        } else {
            if (mRightImage != null) {
                bg = mRightImage;
            } else {
                bg = mLeftImage;
            }
        }

        if (bg != null) {
            Paint mPaintBg = new Paint();
            mPaintBg.setAntiAlias(true);
            canvas.drawBitmap(bg, 0, 0, mPaintBg);
        }

        // One Rect is reused: each getTextBounds call overwrites it before that label's position
        // is computed.
        Rect rect = new Rect();
        // left
        if (!mOnlyShowCurrentText
                || (mOnlyShowCurrentText && mPosition == Position.Left)) {
            Paint mPaintText = new Paint();
            mPaintText.setTypeface(FeedManager.TYPEFACE_LT);
            mPaintText.setAntiAlias(true);
            mPaintText.setTextSize(22.0f);
            mPaintText.setColor(mLeftTextColor);
            mPaintText.getTextBounds(mLeftText, 0, mLeftText.length(), rect);
            // The label is centred in the left half. Example: width 100 and text width 20 give x =
            // (50 - 20) / 2 = 15. Height 40 and text height 14 give baseline y = 13 + 14 = 27,
            // before mLeftTextOffset is added.
            int x = (this.getWidth() / 2 - rect.width()) / 2;
            int y = (this.getHeight() - rect.height()) / 2 + rect.height();
            canvas.drawText(mLeftText, x + mLeftTextOffset, y, mPaintText);
        }

        // right
        if (!mOnlyShowCurrentText
                || (mOnlyShowCurrentText && mPosition == Position.Right)) {
            Paint mPaintText = new Paint();
            mPaintText.setTypeface(FeedManager.TYPEFACE_LT);
            mPaintText.setAntiAlias(true);
            mPaintText.setTextSize(22.0f);
            mPaintText.setColor(mRightTextColor);
            mPaintText.getTextBounds(mRightText, 0, mRightText.length(), rect);
            // The label starts half a text width past the middle. Example: width 100 and text
            // width 20 give x = 50 + 10 = 60, and with the default offset of 20 it is drawn at 80.
            int x = this.getWidth() / 2 + rect.width() / 2;
            int y = (this.getHeight() - rect.height()) / 2 + rect.height();
            canvas.drawText(mRightText, x + mRightTextOffset, y, mPaintText);
        }
    }

    /**
     * Only repaints, and only when the value changes; OnChangeListener is not called, unlike a
     * click.
     */
    public void setPosition(Position position) {
        if (mPosition != position) {
            mPosition = position;
            this.invalidate();
        }
    }

    public Position getPosition() {
        return mPosition;
    }

    public void setOnChangeListener(OnChangeListener l) {
        if (mOnChangListener != l) {
            mOnChangListener = l;
        }
    }

    /**
     * Only invalidate is called, so the measured size from onMeasure is not recomputed until the
     * next layout pass.
     */
    public void setLeftImage(int drawableId) {
        mLeftImage = BitmapFactory.decodeResource(mContext.getResources(),
                drawableId);
        this.invalidate();
    }

    public void setRightImage(int drawableId) {
        mRightImage = BitmapFactory.decodeResource(mContext.getResources(),
                drawableId);
        this.invalidate();
    }

    public void setLeftText(String text) {
        mLeftText = text;
        this.invalidate();
    }

    public String getLeftText() {
        return mLeftText;
    }

    public void setRightText(String text) {
        mRightText = text;
        this.invalidate();
    }

    public String getRightText() {
        return mRightText;
    }

    public void setLeftTextOffset(int offset) {
        if (mLeftTextOffset != offset) {
            mLeftTextOffset = offset;
            this.invalidate();
        }
    }

    public int getLeftTextOffset() {
        return mLeftTextOffset;
    }

    public void setRightTextOffset(int offset) {
        if (mRightTextOffset != offset) {
            mRightTextOffset = offset;
            this.invalidate();
        }
    }

    public void setOnlyShowCurrentText(boolean showCurrent) {
        if (mOnlyShowCurrentText != showCurrent) {
            mOnlyShowCurrentText = showCurrent;
            this.invalidate();
        }
    }

    public boolean getOnlyShowCurrentText() {
        return mOnlyShowCurrentText;
    }
}
