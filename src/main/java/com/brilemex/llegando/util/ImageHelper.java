package com.brilemex.llegando.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo stamping and thumbnails.
 */
public class ImageHelper {

    /**
     * Reads through our own stream: BitmapFactory.decodeFile closes its stream through libcore,
     * which Robolectric on Java 17 cannot do without --add-opens java.base/java.io.
     */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Util.logError("IMAGE", "Cannot read " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the image at path with its longest side at most maxSize pixels; null when it cannot
     * be decoded.
     */
    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    /**
     * Scales the photo at path so its longest side is at most maxSize, writes text (lines split
     * on "\n") at its bottom left and saves it back to path as JPEG.
     */
    public static void addTextAndResizeImage(Context context, String text, String path, int maxSize) {
        Bitmap decoded = decode(path, maxSize);
        if (decoded == null) {
            Util.logError("IMAGE", "Cannot decode " + path);
            return;
        }
        Bitmap bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        float margin = bitmap.getWidth() / 40f;
        paint.setTextSize(bitmap.getWidth() / 25f);
        String[] lines = text.split("\n");
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        // Shrinks the text when the widest line would not fit.
        if (widest > bitmap.getWidth() - 2 * margin) {
            paint.setTextSize(paint.getTextSize() * (bitmap.getWidth() - 2 * margin) / widest);
        }
        float lineHeight = paint.getFontSpacing();
        float y = bitmap.getHeight() - margin - lineHeight * (lines.length - 1);
        for (String line : lines) {
            canvas.drawText(line, margin, y, paint);
            y += lineHeight;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Util.logError("IMAGE", "Cannot write " + path + ": " + e.getMessage());
        }
    }

    /**
     * Shows the image at path in imageView, its longest side at most size pixels.
     */
    public static void grabImage(String path, ImageView imageView, int size) {
        imageView.setImageBitmap(decode(path, size));
    }
}
