package com.dalvovo.appname.sweepstakes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries 31 string values through a Parcel, so it can travel in Intent extras or Bundles; each
 * value starts as an empty string.
 */
public class Sweepstakes implements Parcelable
{
    String  value01   = "";
    String  value02   = "";
    String  value03   = "";
    String  value04   = "";
    String  value05   = "";
    private String  value06   = "";
    private String  value07   = "";
    String  value08   = "";
    private String  value09   = "";
    String  value10   = "";
    private String  value11   = "";
    private String  value12   = "";
    String  value13   = "";
    private String  value14   = "";
    private String  value15   = "";
    String  value16   = "";
    private String  value17   = "";
    private String  value18   = "";
    String  value19   = "";
    private String  value20   = "";
    private String  value21   = "";
    String  value22   = "";
    String  value23   = "";
    String  value24   = "";
    private String  value25   = "";
    String  value26   = "";
    private String  value27   = "";
    private String  value28   = "";
    private String  value29   = "";
    String  value30   = "";
    String  value31   = "";


    /**
     * Android rebuilds instances through this field, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<Sweepstakes> CREATOR = new Creator<Sweepstakes> ()
    {
        @Override
        public Sweepstakes createFromParcel (Parcel in)
        {
            return new Sweepstakes (in);
        }


        @Override
        public Sweepstakes[] newArray (int size)
        {
            return new Sweepstakes[size];
        }
    };


    /**
     * Leaves every field as an empty string.
     */
    public Sweepstakes ()
    {

    }


    /**
     * Parcel data is positional, so fields must be read in exactly the order writeToParcel writes
     * them, or every later field receives another field's value.
     */
    private Sweepstakes (final Parcel in)
    {
        // A null that was written comes back as null here, not as the empty-string default.
        value01 = in.readString ();
        value02 = in.readString ();
        value03 = in.readString ();
        value04 = in.readString ();
        value05 = in.readString ();
        value06 = in.readString ();
        value07 = in.readString ();
        value08 = in.readString ();
        value09 = in.readString ();
        value10 = in.readString ();
        value11 = in.readString ();
        value12 = in.readString ();
        value13 = in.readString ();
        value14 = in.readString ();
        value15 = in.readString ();
        value16 = in.readString ();
        value17 = in.readString ();
        value18 = in.readString ();
        value19 = in.readString ();
        value20 = in.readString ();
        value21 = in.readString ();
        value22 = in.readString ();
        value23 = in.readString ();
        value24 = in.readString ();
        value25 = in.readString ();
        value26 = in.readString ();
        value27 = in.readString ();
        value28 = in.readString ();
        value29 = in.readString ();
        value30 = in.readString ();
        value31 = in.readString ();
    }


    @Override
    public int describeContents ()
    {
        // Zero, because no file descriptors are written.
        return 0;
    }


    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        dest.writeString (value01);
        dest.writeString (value02);
        dest.writeString (value03);
        dest.writeString (value04);
        dest.writeString (value05);
        dest.writeString (value06);
        dest.writeString (value07);
        dest.writeString (value08);
        dest.writeString (value09);
        dest.writeString (value10);
        dest.writeString (value11);
        dest.writeString (value12);
        dest.writeString (value13);
        dest.writeString (value14);
        dest.writeString (value15);
        dest.writeString (this.value16);
        dest.writeString (value17);
        dest.writeString (value18);
        dest.writeString (value19);
        dest.writeString (value20);
        dest.writeString (value21);
        dest.writeString (value22);
        dest.writeString (value23);
        dest.writeString (value24);
        dest.writeString (value25);
        dest.writeString (value26);
        dest.writeString (value27);
        dest.writeString (value28);
        dest.writeString (value29);
        dest.writeString (value30);
        dest.writeString (value31);

    }
}
