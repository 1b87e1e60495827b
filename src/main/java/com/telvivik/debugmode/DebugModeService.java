/*
 * Draws a fixed, faded red label over the top of the screen while the service is alive. onCreate
 * builds the label view and adds it as a secure system overlay that spans the width, is anchored
 * top-right, and takes no focus or touches. onDestroy removes that same view. The service is only
 * started and stopped, never bound.
 */
package com.telvivik.debugmode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class DebugModeService extends Service {
    private View mView;

    @Override
    public void onCreate() {
        super.onCreate();
        mView = new DebugModeView(this);
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
        wmParams.setTitle(getString(R.string.debug_mode));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mView, wmParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // This must be the instance that onCreate added, and clearing mView afterwards lets the
        // view be collected.
        wm.removeView(mView);
        mView = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService cannot connect, so only startService and stopService
        // control the overlay.
        return null;
    }

    private class DebugModeView extends View {
        private String mText;
        private Rect mBound;
        private Paint mPaint;
        private int mTextColor;
        private int mTextSize;

        public DebugModeView(Context context) {
            this(context, null);
            // The padding is applied after the chained constructors have set up the paint.
            this.setPadding(4, 4, 4, 4);
        }

        public DebugModeView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DebugModeView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mText = context.getString(R.string.debug_mode);
            mTextColor = Color.RED;
            mTextSize = 40;
            mPaint = new Paint();
            mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            mPaint.setTextSize(mTextSize);
            mPaint.setColor(mTextColor);
            // setColor resets the alpha from Color.RED, which is opaque, so this call has to come
            // after it. It leaves the label at 100 out of 255 opacity.
            mPaint.setAlpha(100);
            mBound = new Rect();
            // The text is measured once here, so a change to mText or the text size would also
            // need this call again.
            mPaint.getTextBounds(mText, 0, mText.length(), mBound);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // x is width / 100 in integer division, so a width of 1080 gives 10. The baseline sits
            // half the text height above the bottom: a height of 60 with a bound height of 30
            // gives y = 45.
            canvas.drawText(mText, (this.getWidth() / 100),
                    (this.getHeight() - (mBound.height() / 2)), mPaint);
        }

    }

}
