/*
 * Starts a Glide load of an image URL or a drawable resource into an ImageView, optionally
 * reshaped by the Rounded bitmap transformation and watched by a request listener. Every public
 * overload forwards to the single private load method. That method picks the source type from the
 * runtime type of its argument, so an int resource id and a String URL take different branches. A
 * circle is asked for by passing a negative radius to Rounded, which then crops to a square and
 * uses half of its side as the corner.
 */
package com.belroto.partneratarikafa.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads an image from a URL or a drawable resource into an ImageView, as it is, as a circle or with rounded
 * corners.
 */
public class GlideHelper {

    public enum SourceType { URL, RESOURCE }

    public enum Transformation { NONE, CIRCLE, ROUNDED }

    public static void loadImage(Context context, SourceType sourceType, Transformation transformation, ImageView imageView, String url) {
        load(context, transformation, imageView, null, url, 0);
    }

    public static void loadImage(Context context, SourceType sourceType, Transformation transformation, ImageView imageView, String url, int radius) {
        load(context, transformation, imageView, null, url, radius);
    }

    public static void loadImage(Context context, SourceType sourceType, Transformation transformation, ImageView imageView, int resourceId) {
        load(context, transformation, imageView, null, resourceId, 0);
    }

    public static void loadImage(Context context, SourceType sourceType, Transformation transformation, ImageView imageView, RequestListener listener, String url) {
        load(context, transformation, imageView, listener, url, 0);
    }

    public static void loadImage(Context context, SourceType sourceType, Transformation transformation, ImageView imageView, RequestListener listener, String url, int radius) {
        load(context, transformation, imageView, listener, url, radius);
    }

    @SuppressWarnings("unchecked")
    private static void load(Context context, Transformation transformation, ImageView imageView, RequestListener listener, Object source, int radius) {
        // Returns without loading anything when the context, the view or the source is null, for
        // example a post with a null avatar URL.
        if (context == null || imageView == null || source == null) return;
        // The resource overload boxes its int to an Integer and so takes the first branch; any
        // other source is cast to String.
        DrawableRequestBuilder builder = source instanceof Integer
                ? Glide.with(context).load((Integer) source) : Glide.with(context).load((String) source);
        // The -1 tells Rounded to cut a circle; the radius argument plays no part for CIRCLE.
        if (transformation == Transformation.CIRCLE) builder = builder.bitmapTransform(new Rounded(context, -1));
        else if (transformation == Transformation.ROUNDED) builder = builder.bitmapTransform(new Rounded(context, radius));
        if (listener != null) builder = builder.listener(listener);
        builder.into(imageView);
    }

    /** Cuts a bitmap to rounded corners of the given radius, or to a circle for a negative radius. */
    static class Rounded extends BitmapTransformation {
        private final int radius;

        Rounded(Context context, int radius) {
            super(context);
            this.radius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            int size = Math.min(source.getWidth(), source.getHeight());
            // For a circle, both sides become the shorter side of the source, so a 300×200 bitmap
            // gives a 200×200 result; rounded corners keep the source size.
            int width = radius < 0 ? size : source.getWidth(), height = radius < 0 ? size : source.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Half the side turns the rounded rectangle into a circle, so a side of 200 gives a
            // corner of 100; a non-negative radius is used as given, in bitmap pixels.
            float corner = radius < 0 ? size / 2f : radius;
            new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), corner, corner, paint);
            return result;
        }

        @Override
        public String getId() {
            // Glide puts this id in its cache key, so each radius, and "rounded--1" for circles,
            // caches its own transformed bitmap.
            return "rounded-" + radius;
        }
    }
}
