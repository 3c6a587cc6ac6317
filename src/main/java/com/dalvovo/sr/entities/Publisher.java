package com.dalvovo.sr.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvovo.sr.utils.Logger;

import java.util.ArrayList;

public class Publisher
        implements Parcelable {

    private static final Logger log = new Logger("Publisher");

    private String title;
    /**
     * Publisher logo image.
     */
    public String logoUrl;
    /**
     * Publisher name.
     */
    public String name;
    /**
     * Publisher categories.
     */
    public ArrayList<Category> categories;

    public Publisher() {
        this.title = "";
        this.name = "";
        this.logoUrl = "";
        this.categories = new ArrayList<>();
    } // constructor

    public final boolean hasCategories() {
        return this.categories != null && !this.categories.isEmpty();
    } // hasCategories()

    /**
     * Returns null when the list is empty or the index is past the end.
     */
    public final Category getCategory(int index) {
        return !this.categories.isEmpty() && index < this.categories.size() ?
                this.categories.get(index) : null;
    } // getCategory(int)

    /**
     * Comma-separated label of the category names.
     * @return String
     */
    public final String getCategoriesLabel() {
        // Names are joined with ", " and the last separator is trimmed. "A" and "B" give
        // "CATEGORIES [ A, B ]". With no categories there is nothing to trim: "CATEGORIES [  ]".
        String rv = "CATEGORIES [ ";
        ArrayList<String> names = new ArrayList<>();
        for (Category cat : this.categories) {
            names.add(cat.name);
        } // for

        for (String name : names)
            rv += name + ", ";

        return (names.isEmpty() ? rv : rv.substring(0, rv.length() - 2)) + " ]";
    } // getCategoriesLabel()

    /* # # # # #   P A R C E L A B L E   M E T H O D S   # # # # # */
    @Override
    public int describeContents() {
        return 0;
    } // describeContents()

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeString(this.logoUrl);
        dest.writeTypedList(this.categories);
    } // writeToParcel(Parcel, int)

    public static final Creator<Publisher> CREATOR =
            new Creator<Publisher>() {
                @Override
                public Publisher createFromParcel(Parcel source) {
                    return new Publisher(source);
                } // createFromParcel(Parcel)

                @Override
                public Publisher[] newArray(int size) {
                    return new Publisher[ size ];
                } // newArray(int)
            };

    private Publisher(Parcel source) {
        this.title = source.readString();
        this.name = source.readString();
        this.logoUrl = source.readString();
        this.categories = new ArrayList<>();
        // Category.CREATOR mirrors writeTypedList. Reading title, name and logoUrl must keep
        // the same order as writeToParcel.
        source.readTypedList(this.categories, Category.CREATOR);
    } // constructor(Parcel)

} // class Publisher
