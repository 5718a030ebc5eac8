/*
 * Looks up the tile's image and title views once, when the holder is built, so that binding a
 * recycled tile reuses them rather than searching the view tree again.
 */
package com.norvoro.nextview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of one item_stream tile.
 */
public class StreamViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView titleTextView;

    public StreamViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.imageView);
        titleTextView = itemView.findViewById(R.id.titleTextView);
    }
}
