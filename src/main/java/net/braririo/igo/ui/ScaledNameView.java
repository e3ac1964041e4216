package net.braririo.igo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The real text is kept in mOldText and the TextView's own text is set to "". This view then draws
 * the kept text itself, sized to fill the padded width.
 */
public class ScaledNameView extends TextView {
    
    private static final int VERTICAL_OFFSET = 2;
    
    private Paint mPaint;
    
    /**
     * True while the real text is held in mOldText. mMeasurementEmptyFlag marks this class's own
     * setText("") so onTextChanged ignores it.
     */
    private boolean mMeasurementEmpty = false;
    private boolean mMeasurementEmptyFlag = false;
    private final transient Object mMeasurementEmptyLock = new Object();
    
    CharSequence mOldText;
    
    public ScaledNameView(Context context) {
        super(context);
        setPadding(0, 8, 0, 8);
    }
    

    public ScaledNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public ScaledNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private void initPaint() {
        // copy some of the settings from TextPaint
        // TODO maybe we should use a TextPaint
        mPaint = new Paint(getPaint());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    public void onDraw(Canvas canvas) {
        // hack hack hack
        if (!mMeasurementEmpty) {
            mOldText = getText();
            setMeasurementEmpty();
        }
        
        // draw the normal stuff
        super.onDraw(canvas);

        // hack hack hack
        if (mOldText == null || "".equals(mOldText)) return;
        // Copied lazily from the TextView paint. The size then persists between draws, so sizing
        // starts from the last result.
        if (mPaint == null) initPaint();
        
        // start with the desired alignment
        int gravity = getGravity();
        int gravityDir = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (gravityDir == Gravity.RIGHT) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
        } else if (gravityDir == Gravity.LEFT) {
            mPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            mPaint.setTextAlign(Paint.Align.CENTER);
        }
        
        
        // some inexacts we use later
        int maxWidth, maxHeight;
        
        // original gotta-fit width and padding
        int width, padWidth;
        width = getWidth();
        padWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        maxWidth = padWidth;
        
        // we don't really care about the real height, do we?
        int height, padHeight;
        height = getHeight();
        padHeight = height - getPaddingTop() - getPaddingBottom();
        maxHeight = padHeight;
        
        // top of the text
        float topOffset = padHeight / 2f;
        float translateY = topOffset + getPaddingTop();
        float translateX = padWidth / 2f + getCompoundPaddingLeft();
        float measured = 0f;
       
        // figure out if we need to grow or shrink
        while (measured <= maxWidth) {
            // grow
            mPaint.setTextSize(mPaint.getTextSize() + 1f);
            // mOldText must be a String; any other CharSequence fails this cast.
            measured = mPaint.measureText((String) mOldText);
        }
        // Grow 1 unit past the width, then shrink until the text fits. The result is the largest
        // whole size that fits the width.
        while (measured > maxWidth) {
            mPaint.setTextSize(mPaint.getTextSize() - 1f);
            measured = mPaint.measureText((String) mOldText);
        }
        
        // make sure the height doesn't overflow
        if (mPaint.getTextSize() > maxHeight) {
            // The height cap overrides the width fit. For example, with maxHeight 40 the size
            // becomes 38.
            mPaint.setTextSize(maxHeight - VERTICAL_OFFSET);
            measured = mPaint.measureText((String) mOldText);
        }
        
        // now move down to the baseline of the text
        translateY += mPaint.descent() + VERTICAL_OFFSET;
        
        // move the anchor to the aligned edge
        float off = maxWidth / 2f;
        if (gravityDir == Gravity.RIGHT) {
            translateX += off;
        } else if (gravityDir == Gravity.LEFT) {
            translateX -= off;
        }
        
        // finally:
        canvas.drawText((String) mOldText, translateX, translateY, mPaint);        
    }
    
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // hack hack hack
        if (!mMeasurementEmpty) {
            mOldText = getText();
            setMeasurementEmpty();
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Shows the list selector background only while a listener is set.
     */
    public void setOnClickListener(View.OnClickListener l) {
        // Resource 0 clears the background.
        setBackgroundResource(
            l == null ? 0 : android.R.drawable.list_selector_background);
        super.setOnClickListener(l);
    }
    
    private void setMeasurementEmpty() {
        if (!mMeasurementEmpty) {
            mMeasurementEmpty = true;
            
            // set an empty text so measuring won't take the 
            //  text into account
            synchronized (mMeasurementEmptyLock) {
                mMeasurementEmptyFlag = true;
                setText("");
                mMeasurementEmptyFlag = false;
            }
        }
    }
    
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        
        // TextView's constructor can call this before field initializers run, while the lock is
        // still null.
        if (mMeasurementEmptyLock != null) {
            synchronized (mMeasurementEmptyLock) {
                if (!mMeasurementEmptyFlag) {
                    // An outside text change clears the state so the next measure or draw captures
                    // the new text.
                    mMeasurementEmpty = false;
                }
            }
        }
    }
}
