package com.elnedor.gallery.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.elnedor.gallery.adapters.GalleryGridViewAdapter;
import com.elnedor.gallery.models.GalleryGridItemModel;

import java.util.ArrayList;

public class GalleryGridView extends GridView {

    public GalleryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryGridViewAdapter FillGridView(ArrayList<GalleryGridItemModel> items, boolean editRight) {
        GalleryGridViewAdapter adapter = new GalleryGridViewAdapter(getContext(), items);
        setAdapter(adapter);
        setOnItemClickListener(adapter);
        return adapter;
    }
}
