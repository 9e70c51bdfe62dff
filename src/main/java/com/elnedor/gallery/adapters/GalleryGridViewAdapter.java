package com.elnedor.gallery.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.elnedor.gallery.models.GalleryGridItemModel;
import com.elnedor.okulaile.GalleryImageActivity;
import com.elnedor.okulaile.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Thumbnails with a check box each. A redraw asked for by the screen (notifyDataSetChanged) sets
 * every box, and so the selection, to SelectChecked; a box changed by the user adds or removes its
 * item.
 */
public class GalleryGridViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    public boolean ShowChecked;
    public boolean SelectChecked;

    private Context _context;
    private ArrayList<GalleryGridItemModel> _items;
    private HashSet<GalleryGridItemModel> _selectedItems = new HashSet<>();

    public GalleryGridViewAdapter(Context context, ArrayList<GalleryGridItemModel> items) {
        _context = context;
        _items = items;
    }

    public HashSet<GalleryGridItemModel> GetSelectedItems() {
        return new HashSet<>(_selectedItems);
    }

    @Override
    public void notifyDataSetChanged() {
        _selectedItems.clear();
        if (SelectChecked) {
            _selectedItems.addAll(_items);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public GalleryGridItemModel getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.gallery_grid_item, parent, false);
        }
        final GalleryGridItemModel item = _items.get(position);

        ImageView image = (ImageView) convertView.findViewById(R.id.gallery_grid_item_image);
        ImageLoader.getInstance().displayImage(item.ThumbUrl, image);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.gallery_grid_item_check);
        checkBox.setVisibility(ShowChecked ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(_selectedItems.contains(item));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _selectedItems.add(item);
                } else {
                    _selectedItems.remove(item);
                }
            }
        });
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ShowChecked) {
            return;
        }
        Intent intent = new Intent(_context, GalleryImageActivity.class);
        intent.putExtra("pictureUrl", getItem(position).ImageUrl);
        _context.startActivity(intent);
    }
}
