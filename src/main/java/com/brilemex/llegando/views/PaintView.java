/*
 * Collects a finger-drawn signature into an off-screen bitmap. init must run before any touch or
 * clear, because it creates the bitmap and the canvas that draws into it and paints both white;
 * until then canvas is null. While the finger is down, the stroke lives only in path, and onDraw
 * paints it over the bitmap. On lift, the path is drawn into the bitmap, path is reset and painted
 * turns true. clear wipes both and resets painted, so havePainted reports whether any stroke was
 * finished since the last clear.
 */
package com.brilemex.llegando.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad. The finger's strokes are drawn into a white bitmap the size given to init, which
 * getBimatp returns.
 */
public class PaintView extends View {

    private Bitmap bitmap;
    private Canvas canvas;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Becomes true only when a stroke is committed on ACTION_UP; a stroke still in progress does
     * not count.
     */
    private boolean painted = false;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    public void init(int width, int height) {
        // createBitmap throws if width or height is zero or less, so init needs the real size.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Fills the new bitmap white before the first stroke and redraws the view.
        clear();
    }

    /**
     * White background, so the JPEG written from the bitmap shows black strokes on white.
     */
    public void clear() {
        path.reset();
        // Needs the canvas from init; calling clear before init fails on the null canvas.
        canvas.drawColor(Color.WHITE);
        painted = false;
        invalidate();
    }

    public boolean havePainted() {
        return painted;
    }

    public Bitmap getBimatp() {
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Actions other than down, move and up return false and leave the current path untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take the stroke away.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Commits the finished stroke to the bitmap; from now on onDraw shows it through
                // the bitmap, not through path.
                canvas.drawPath(path, paint);
                path.reset();
                painted = true;
                break;
            default:
                return false;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
        // that follow.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        if (bitmap != null) {
            // The bitmap is drawn unscaled at 0,0, so touch coordinates map one to one onto bitmap
            // pixels, and strokes beyond the size given to init are lost.
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        viewCanvas.drawPath(path, paint);
    }
}
