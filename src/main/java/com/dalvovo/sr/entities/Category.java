/*
 * Holds one feed category's settings as public fields and carries them between Android components
 * as a Parcelable. The no-argument constructor fills neutral defaults, and the type predicates
 * classify a category by its integer type code, with some codes answering true to more than one
 * predicate. writeToParcel and the private Parcel constructor must write and read the same fields
 * in the same order, because a Parcel carries no field names.
 */
package com.dalvovo.sr.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvovo.sr.AppConstants;

public class Category
        implements Parcelable, AppConstants {

    public int categoryId;

    public String name;

    public String color;

    public String source;

    public int type;

    public String lastDate;

    public int sortOrder;

    public boolean enabled;

    public int position;

    public String slug;

    public int feedCount;

    public int listPosition;

    public boolean moreAvailable;

    public int layoutType;

    public FeedFilter filter;

    public Parcelable listState;



    /**
     * Strings start empty rather than null, and type and position start at -1, so a fresh category
     * matches none of the type predicates and has no position yet.
     */
    public Category() {
        categoryId = 0;
        name = "";
        color = "";
        source = "";
        type = -1;
        lastDate = "";
        sortOrder = 0;
        enabled = false;
        position = -1;
        slug = "";
        feedCount = 0;
        listPosition = 0;
        moreAvailable = false;
        layoutType = 0;
        // FILTER_ALL is the default filter; writeToParcel calls filter.ordinal(), so filter must
        // be non-null before a category is parceled.
        filter = AppConstants.FeedFilter.FILTER_ALL;
    } // constructor

    public final boolean isOffline() {
        return this.type == 13;
    }

    /**
     * Offline (13) also counts as internal, so isOffline implies isInternal.
     */
    public final boolean isInternal() {
        return this.type == 8
                || this.type == 13;
    }

    public final boolean isExternal() {
        return this.type == 9;
    }

    public final boolean isStaticText() {
        return this.type == 10;
    }

    public final boolean isExclusive() {
        return this.type == 11;
    }

    public final boolean isFaq() {
        return this.type == 12;
    }

    public final boolean isSweepstakes() {
        return this.type == 14;
    }

    /**
     * Exclusive (11) is also basic, so isExclusive and isBasic can both be true for the same category.
     */
    public final boolean isBasic() {
        return this.type == 0 || this.type == 1
                || this.type == 2 || this.type == 3
                || this.type == 4 || this.type == 5
                || this.type == 6 || this.type == 7
                || this.type == 11;
    }

    /* # # # # #   P A R C E L A B L E   M E T H O D S   # # # # # */
    @Override
    public int describeContents() {
        return 0;
    } // describeContents()

    /**
     * Field order here is the wire format: each boolean goes as one byte (1 or 0) and filter as
     * its enum ordinal. listState is not written, so a category rebuilt from a parcel has
     * listState null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.categoryId);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeString(this.source);
        dest.writeInt(this.type);
        dest.writeString(this.lastDate);
        dest.writeInt(this.sortOrder);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeInt(this.position);
        dest.writeString(this.slug);
        dest.writeInt(this.feedCount);
        dest.writeInt(this.listPosition);
        dest.writeByte((byte) (this.moreAvailable ? 1 : 0));
        dest.writeInt(this.layoutType);
        // Storing the ordinal ties the parcel to FeedFilter's declaration order, because the
        // reader indexes FeedFilter.values() with it.
        dest.writeInt(this.filter.ordinal());
    } // writeToParcel(Parcel, int)

    public static final Creator<Category> CREATOR =
            new Creator<Category>() {
                @Override
                public Category createFromParcel(Parcel source) {
                    return new Category(source);
                } // createFromParcel(Parcel)

                @Override
                public Category[] newArray(int size) {
                    return new Category[ size ];
                } // newArray(int)
            };

    /**
     * Reads in exactly the order writeToParcel wrote; any new field must go into both methods at
     * the same position.
     */
    private Category(Parcel source) {
        this.categoryId = source.readInt();
        this.name = source.readString();
        this.color = source.readString();
        this.source = source.readString();
        this.type = source.readInt();
        this.lastDate = source.readString();
        this.sortOrder = source.readInt();
        this.enabled = source.readByte() != 0;
        this.position = source.readInt();
        this.slug = source.readString();
        this.feedCount = source.readInt();
        this.listPosition = source.readInt();
        this.moreAvailable = source.readByte() != 0;
        this.layoutType = source.readInt();
        // An ordinal outside FeedFilter.values() throws ArrayIndexOutOfBoundsException here.
        this.filter = FeedFilter.values()[source.readInt()];
    } // constructor(Parcel)

} // class Category
