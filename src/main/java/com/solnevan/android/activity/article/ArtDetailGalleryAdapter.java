/*
 * A BaseAdapter with an extra set(position) hook that runs when a gallery item is selected.
 */
package com.solnevan.android.activity.article;

import android.widget.BaseAdapter;

public abstract class ArtDetailGalleryAdapter extends BaseAdapter {

    public abstract void set(int position);
}
