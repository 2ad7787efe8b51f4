/*
 * Image view for banner images that supports animated GIFs and sizes itself either to the
 * drawable's aspect ratio or to a fixed width-to-height ratio set by the caller. loadImage fetches
 * a file through xUtils and shows it as a GIF, falling back to a plain bitmap.
 */
package com.solnevan.android.activity.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.x;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class BannerImageView extends GifImageView {

    /**
     * Width divided by height; 0 or less means the drawable's own proportions are used.
     */
    private float widthHeightRatio = 0.0f;

    public BannerImageView(Context context) {
        super(context);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        // With no drawable, the default measuring applies.
        if (d != null) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the drawable's shape at the offered width; for example, width 1080
            // and a 640x100 drawable give ceil(1080*100/640) = 169.
            int h = (int) Math.ceil((float) w * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());

            if (widthHeightRatio > 0) {
                // A fixed ratio takes the parent's current width, or the screen width when there
                // is no parent or it has not been laid out yet; for example, 1080 / 6.4 gives
                // height 168. The height measure spec is ignored in both cases.
                w = getParent() != null ? ((View) getParent()).getWidth() : w;
                if (getParent() == null || w == 0) {
                    w = getContext().getResources().getDisplayMetrics().widthPixels;
                }
                h = (int)(w / widthHeightRatio);
            }

            setMeasuredDimension(w, h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public float getWidthHeightRatio() {
        return widthHeightRatio;
    }

    public void setWidthHeightRatio(float widthHeightRatio) {
        this.widthHeightRatio = widthHeightRatio;
    }

    /**
     * An empty or null URL leaves the current image unchanged.
     */
    public void loadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        x.image().loadFile(url, null, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File gifFile) {
                setImage(gifFile);
                return true;
            }

            @Override
            public void onSuccess(File gifFile) {
                setImage(gifFile);
            }

            private void setImage(File gifFile) {
                if (gifFile == null) {
                    return;
                }

                // Non-GIF files make GifDrawable throw GifIOException and are shown as a decoded
                // bitmap; other IO errors are only logged.
                try {
                    GifDrawable gifFromFile = new GifDrawable(gifFile);
                    setImageDrawable(gifFromFile);
                } catch (GifIOException ex) {
                    Bitmap bmp = BitmapFactory.decodeFile(gifFile.getAbsolutePath());
                    setImageBitmap(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
