/*
 * Binds each Stream of a list to a row view for a ListView: Glide loads the stream's image into
 * the logo view and its title goes into the text view. A recycled row view is reused, and a new
 * one is inflated only when none is given.
 */
package com.norvoro.nextview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class DataModelAdapter extends ArrayAdapter<Stream> {

    public DataModelAdapter(Context context, ArrayList<Stream> streams) {
        // Layout id 0 is passed because getView inflates the row layout itself.
        super(context, 0, streams);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stream stream = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.item_logo);
        Glide.with(getContext()).load(stream.getImage()).into(imageView);

        TextView textView = convertView.findViewById(R.id.item_title);
        textView.setText(stream.getTitle());

        return convertView;
    }
}
