/*
 * Loads an image URL into an ImageView with Glide, optionally with a placeholder and a callback
 * that receives the loaded drawable. Every overload ends in the four-argument method. The Callback
 * overload turns its callback into a Consumer first.
 */
package com.solnevan.android.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.util.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class UrlImageViewUtil
{
    /**
     * Glide.with(imageView) ties the request to the lifecycle of the view's host, so the load is
     * cleared when that host is destroyed.
     */
    public static void setUrlDrawable(final ImageView imageView, String url, Drawable placeholder, final Consumer<Drawable> callback) {
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(url);
        if (placeholder != null) {
            builder.placeholder(placeholder);
        }
        if (callback != null) {
            // With a callback, the image goes to a SimpleTarget instead of the view. The target's
            // load-start step does nothing, so the placeholder is not shown on the view, and the
            // image is loaded at its original size.
            builder.into(new SimpleTarget<Drawable>() {

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // The callback gets the drawable before the view shows it.
                    callback.accept(resource);
                    imageView.setImageDrawable(resource);
                }

            });
        } else {
            // Without a callback, Glide manages the view directly, showing the placeholder and
            // sizing to the view.
            builder.into(imageView);
        }
    }

    public static void setUrlDrawable(final ImageView imageView, String url, final Consumer<Drawable> callback) {
        setUrlDrawable(imageView, url, null, callback);
    }

    /** Told when the image has loaded (an abstract class, so a lambda still means the Consumer overload). */
    public abstract static class Callback {
        public abstract void onSuccess(Drawable drawable);
    }

    public static void setUrlDrawable(final ImageView imageView, String url, final Callback callback) {
        // A null Callback becomes a null Consumer, so the load goes straight into the view.
        setUrlDrawable(imageView, url, null, callback == null ? null : drawable -> callback.onSuccess(drawable));
    }

    public static void setUrlDrawable(final ImageView imageView, String url, Drawable placeholder) {
        setUrlDrawable(imageView, url, placeholder, null);
    }

    public static void setUrlDrawable(final ImageView imageView, String url) {
        setUrlDrawable(imageView, url, null, null);
    }
}
