/*
 * Holds the texts of one sweepstakes contest and carries them between components as a Parcelable.
 * It is built either from a JSONObject, which fills sixteen named fields, or by CREATOR from a
 * Parcel, which restores all thirty-one string fields. writeToParcel writes those fields in the
 * same fixed order in which the Parcel constructor reads them back. Every field starts as an empty
 * string, so any field that the JSON constructor does not set, including value06 through value29,
 * stays empty.
 */
package com.dalvovo.appname.sweepstakes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Sweepstakes implements Parcelable
{
    /**
     * Package-private fields can be reached from the same package without getters.
     */
    String  id   = "";
    String  title   = "";
    String  message   = "";
    String  legalTitle   = "";
    String  legalMessage   = "";
    /**
     * The numbered private fields are never filled from JSON and are only carried through the
     * Parcel, so they hold "" unless a Parcel supplied other values.
     */
    private String  value06   = "";
    private String  value07   = "";
    String  briefingText   = "";
    private String  value09   = "";
    String  briefingHighlight   = "";
    private String  value11   = "";
    private String  value12   = "";
    String  enterButtonText   = "";
    private String  value14   = "";
    private String  value15   = "";
    String  cancelButtonText   = "";
    private String  value17   = "";
    private String  value18   = "";
    String  receiveEmailsText   = "";
    private String  value20   = "";
    private String  value21   = "";
    String  submitButtonText   = "";
    String  submitDescription   = "";
    String  rulesLinkText   = "";
    private String  value25   = "";
    String  alreadyRegisteredMessage   = "";
    private String  value27   = "";
    private String  value28   = "";
    private String  value29   = "";
    String  promoImageUrl   = "";
    String  shareMessage   = "";


    /**
     * Parcelable requires this static CREATOR; the platform calls createFromParcel to rebuild an
     * instance from the written fields.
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
            // Returns an array of the given size with every slot null.
            return new Sweepstakes[size];
        }
    };


    /**
     * Leaves every field at its "" default.
     */
    public Sweepstakes ()
    {

    }


    /**
     * Reads the contest texts by field name from the sweepstakes category's source; a missing one
     * stays empty.
     */
    public Sweepstakes (final JSONObject source)
    {
        // optString with a "" default returns the empty string for a missing key instead of
        // throwing, as getString would.
        id = source.optString ("id", "");
        title = source.optString ("title", "");
        message = source.optString ("message", "");
        legalTitle = source.optString ("legalTitle", "");
        legalMessage = source.optString ("legalMessage", "");
        briefingText = source.optString ("briefingText", "");
        briefingHighlight = source.optString ("briefingHighlight", "");
        enterButtonText = source.optString ("enterButtonText", "");
        cancelButtonText = source.optString ("cancelButtonText", "");
        receiveEmailsText = source.optString ("receiveEmailsText", "");
        submitButtonText = source.optString ("submitButtonText", "");
        submitDescription = source.optString ("submitDescription", "");
        rulesLinkText = source.optString ("rulesLinkText", "");
        alreadyRegisteredMessage = source.optString ("alreadyRegisteredMessage", "");
        promoImageUrl = source.optString ("promoImageUrl", "");
        shareMessage = source.optString ("shareMessage", "");
    }


    /**
     * Must read in exactly the order that writeToParcel writes. A single swap shifts the text
     * between fields, so reading value07 before value06 would exchange their values. A null
     * written for a field comes back as null and replaces the "" default.
     */
    private Sweepstakes (final Parcel in)
    {
        id = in.readString ();
        title = in.readString ();
        message = in.readString ();
        legalTitle = in.readString ();
        legalMessage = in.readString ();
        value06 = in.readString ();
        value07 = in.readString ();
        briefingText = in.readString ();
        value09 = in.readString ();
        briefingHighlight = in.readString ();
        value11 = in.readString ();
        value12 = in.readString ();
        enterButtonText = in.readString ();
        value14 = in.readString ();
        value15 = in.readString ();
        cancelButtonText = in.readString ();
        value17 = in.readString ();
        value18 = in.readString ();
        receiveEmailsText = in.readString ();
        value20 = in.readString ();
        value21 = in.readString ();
        submitButtonText = in.readString ();
        submitDescription = in.readString ();
        rulesLinkText = in.readString ();
        value25 = in.readString ();
        alreadyRegisteredMessage = in.readString ();
        value27 = in.readString ();
        value28 = in.readString ();
        value29 = in.readString ();
        promoImageUrl = in.readString ();
        shareMessage = in.readString ();
    }


    @Override
    public int describeContents ()
    {
        // Zero because only strings are written and no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel (final Parcel dest, final int flags)
    {
        // This order is the layout that the Parcel constructor expects, so a new field must be
        // added at the same position in both methods.
        dest.writeString (id);
        dest.writeString (title);
        dest.writeString (message);
        dest.writeString (legalTitle);
        dest.writeString (legalMessage);
        dest.writeString (value06);
        dest.writeString (value07);
        dest.writeString (briefingText);
        dest.writeString (value09);
        dest.writeString (briefingHighlight);
        dest.writeString (value11);
        dest.writeString (value12);
        dest.writeString (enterButtonText);
        dest.writeString (value14);
        dest.writeString (value15);
        dest.writeString (this.cancelButtonText);
        dest.writeString (value17);
        dest.writeString (value18);
        dest.writeString (receiveEmailsText);
        dest.writeString (value20);
        dest.writeString (value21);
        dest.writeString (submitButtonText);
        dest.writeString (submitDescription);
        dest.writeString (rulesLinkText);
        dest.writeString (value25);
        dest.writeString (alreadyRegisteredMessage);
        dest.writeString (value27);
        dest.writeString (value28);
        dest.writeString (value29);
        dest.writeString (promoImageUrl);
        dest.writeString (shareMessage);

    }
}
