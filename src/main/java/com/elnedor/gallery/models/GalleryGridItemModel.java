package com.elnedor.gallery.models;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryGridItemModel implements Parcelable {
    public String ImageUrl;
    public String ThumbUrl;
    public String Id;

    public GalleryGridItemModel(String imageUrl, String thumbUrl, String id) {
        ImageUrl = imageUrl;
        ThumbUrl = thumbUrl;
        Id = id;
    }

    protected GalleryGridItemModel(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<GalleryGridItemModel> CREATOR = new Creator<GalleryGridItemModel>() {
        @Override
        public GalleryGridItemModel createFromParcel(Parcel in) {
            return new GalleryGridItemModel(in);
        }

        @Override
        public GalleryGridItemModel[] newArray(int size) {
            return new GalleryGridItemModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ImageUrl);
        dest.writeString(ThumbUrl);
        dest.writeString(Id);
    }
}
