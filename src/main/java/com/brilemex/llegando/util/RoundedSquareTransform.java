/*
 * Does the same centred square crop and recycling as CircleTransform, but fills a rounded
 * rectangle covering the whole square. Only the four rounded corners end up transparent in the new
 * ARGB_8888 bitmap.
 */
package com.brilemex.llegando.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: the centre square of the image with rounded corners (radius an eighth
 * of the side).
 */
public class RoundedSquareTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // A 400x600 source gives size 400, x offset 0 and y offset 100.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For size 400 the corner radius is 50 pixels.
        float radius = size / 8f;
        new Canvas(result).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key must differ from CircleTransform's "circle", or Picasso's cache could serve one
        // shape where the other was asked for.
        return "rounded_square";
    }
}
