/*
 * Draws the source bitmap, clipped to a rounded rectangle inset by margin on every side, onto a
 * pooled ARGB bitmap of the same size, then strokes a border of the parsed color just inside that
 * rectangle. equals, hashCode and updateDiskCacheKey all derive from the same four settings, so
 * instances with equal settings count as one transformation for Glide's caches.
 */
package com.app.LiveGPSTracker.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation for the photo thumbnails on the maps: the picture with rounded corners,
 * inset by margin from the edges, and a border of the given color and width along its edge.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    private static final String ID = "com.app.LiveGPSTracker.app.images.RoundedCornersTransformation";

    private final int radius;
    private final int margin;
    private final String color;
    private final int border;

    public RoundedCornersTransformation(Context context, int radius, int margin, String color, int border) {
        this.radius = radius;
        this.margin = margin;
        this.color = color;
        this.border = border;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The result keeps the source's width and height.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // With alpha on, the corners and the margin outside the rounded rectangle stay
        // transparent.
        bitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A CLAMP shader maps the source pixel for pixel from the origin, so the margin crops the
        // picture rather than scaling it.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(margin, margin, width - margin, height - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Color.parseColor throws IllegalArgumentException if the string is not a recognised
        // color.
        borderPaint.setColor(Color.parseColor(color));
        borderPaint.setStrokeWidth(border);
        // A stroke is centred on its path, so moving each side in by half the width keeps the
        // whole border inside the picture; e.g. border 4 moves each side in by 2, and the stroke
        // covers the outer 4 pixels.
        rect.inset(border / 2f, border / 2f);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation))
            return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.border == border && other.color.equals(color);
    }

    @Override
    public int hashCode() {
        // Built from the same string as the disk cache key, so objects that are equal also hash
        // alike.
        return (ID + radius + "_" + margin + "_" + color + "_" + border).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Every setting is part of the key, so a change of radius, margin, color or border gives a
        // separate cached bitmap.
        messageDigest.update((ID + radius + "_" + margin + "_" + color + "_" + border).getBytes(Charset.forName("UTF-8")));
    }
}
