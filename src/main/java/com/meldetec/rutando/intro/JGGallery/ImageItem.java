/*
 * Holds one gallery image that comes either from a numeric resource id or from a file, together
 * with optional title, description, author and caption text and cached decoded-size information,
 * and can be sent through a Parcel. The resource flag decides which source is meaningful: resource
 * items keep file null, and file items keep resourceId at 0. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order. The decoded image is never
 * written to the parcel, so a restored item has it null until it is set again.
 */
package com.meldetec.rutando.intro.JGGallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.ImageSize;

import java.io.File;

public class ImageItem implements Parcelable {
    /**
     * Chooses the source: when true only resourceId is used, when false only file is used.
     */
    private boolean resource;
    private long resourceId;
    private File file;
    private String title;
    private String description;
    private String caption;

    private String author;
    /**
     * Cached decode size info; it is not parceled, so it is lost on a Parcel round trip.
     */
    private ImageSize decodedImage;


    public ImageItem(File file) {
        this.resource = false;
        this.file = file;
        this.resourceId = 0;
    }

    public ImageItem(long resourceId) {
        this.resource = true;
        this.resourceId = resourceId;
        this.file = null;
    }

    public boolean isResource() { return resource; }

    public long getResourceId() {
        return resourceId;
    }

    public File getFile() {
        return file;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Reads back what writeToParcel wrote: the flag as an int, then either the long id or the path
     * string, then title, description, author and caption. Changing the order on one side without
     * the other breaks restoring.
     */
    public ImageItem(Parcel in) {
        this.resource = (in.readInt() != 0);
        if (resource) {
            this.resourceId = in.readLong();
        }
        else {
            String path = (String) in.readValue(String.class.getClassLoader());
            // A null path written for a file item with no file comes back as a null file.
            this.file = path != null ? new File(path) : null;
        }

        this.title = (String) in.readValue(String.class.getClassLoader());
        this.description = (String) in.readValue(String.class.getClassLoader());
        this.author = (String) in.readValue(String.class.getClassLoader());
        this.caption = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resource ? 1 : 0);
        if (resource) {
            dest.writeLong(resourceId);
        }
        else {
            // The file is stored as its absolute path string; writeValue accepts null, so a
            // missing file round-trips as null.
            dest.writeValue(file != null ? file.getAbsolutePath() : null);
        }

        dest.writeValue(title);
        dest.writeValue(description);
        dest.writeValue(author);
        dest.writeValue(caption);
    }

    /**
     * Android rebuilds parceled items through this static field, which the Parcelable contract
     * requires to be named CREATOR.
     */
    public static final Creator<ImageItem> CREATOR
            = new ImageItemCreator();

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setDecodedImage(ImageSize decodedImage) {
        this.decodedImage = decodedImage;
    }

    public ImageSize getDecodedImage() {
        return decodedImage;
    }

    private boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * True when any of title, author or caption is non-null and non-empty.
     */
    public boolean hasAnyText() {
        return isNotEmpty(title) || isNotEmpty(author) || isNotEmpty(caption);
    }
}
