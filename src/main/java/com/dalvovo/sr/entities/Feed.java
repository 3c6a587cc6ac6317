package com.dalvovo.sr.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A post from a social or RSS source. Sorting puts the newest first, and identity rests on
 * link or guid.
 */
public class Feed
        implements Parcelable, AppConstants, Comparable {

    private static final Logger log = new Logger("Feed");

    public String author;
    /**
     * String ID.
     */
    public String guid;
    /**
     * Content priority.
     */
    public int priority;
    /**
     * Content publish date.
     */
    public String publishDate;
    /**
     * Content title.
     */
    public String title;
    /**
     * Content body, the headline when the title is blank.
     */
    public String content;
    /**
     * Content link.
     */
    public String link;
    /**
     * Source feed.
     */
    public String source;
    /**
     * List of image urls.
     */
    public ArrayList<String> imageUrls;
    /**
     * Social network index.
     */
    public int socialNetwork;
    /**
     * Extra data.
     */
    public String extra;
    /**
     * Belonging category.
     */
    public Category category;

    //-- not to be directly set
    public long timestampMillis;
    /**
     * Media type index.
     */
    public int mediaType;

    public int status;

    /**
     * Strings start empty rather than null. socialNetwork and mediaType start at -1, which matches
     * none of the is* checks.
     */
    public Feed() {
        guid = "";
        priority = -1;
        publishDate = "";
        title = "";
        content = "";
        link = "";
        category = new Category();
        source = "";
        author = "";
        imageUrls = new ArrayList<>();
        timestampMillis = 0;
        socialNetwork = -1;
        mediaType = -1;
        status = 0;
        extra = "";
    } // constructor


//-- publish setter and accompanying date conversions
    public final void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
        // An empty string is stored but leaves timestampMillis unchanged.
        if (publishDate.length() > 0) {
            final SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dateFormat.parse(publishDate));
                timestampMillis = cal.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            } // catch
        }

    } // setPublishDate()

    /**
     * Returns null, not an empty string, when both title and content are blank.
     */
    public final String getHeadline() {
        if (SRUtils.isNotBlank(this.title)) {
            return this.title;
        } else if (SRUtils.isNotBlank(this.content)) {
            return this.content;
        }

        return null;
    } // getHeadline()

    /**
     * Percent-decodes the value, so "a%20b" becomes "a b" and a plus sign becomes a space. On a
     * malformed escape, source keeps its previous value.
     */
    public final void setSource(String source) {
        try {
            this.source = URLDecoder.decode(source, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.logDebug("setSource() UnsupportedEncodingException: " + e.getMessage());
        } catch (IllegalArgumentException ie) {
            log.logDebug("setSource() IllegalArgumentException: " + ie.getMessage());
        }
    } // setSource(String)

    public final void addImage(String url) {
        if (SRUtils.isNotBlank(url)) {
            this.imageUrls.add(url);
        }

    } // addImage(String)

    /**
     * An index past the end gives "" instead of throwing.
     */
    public final String getImage(int idx) {
        if (hasImages() && idx < this.imageUrls.size()) {
            return this.imageUrls.get(idx);
        }

        return "";
    } // getImage(int)

    /**
     * On an empty list the url goes through addImage, so a blank url is dropped. Otherwise index 0
     * is replaced even by a blank url.
     */
    public final void setPrimaryImage(String url) {
        if (this.imageUrls.isEmpty()) {
            addImage(url);
        } else {
            this.imageUrls.set(0, url);
        }
    } // setPrimaryImage()

    public final boolean hasImages() {
        return this.imageUrls != null && !this.imageUrls.isEmpty();
    } // hasImages()

    /**
     * In seconds.
     * @return String
     */
    public final String getTimestampSeconds() {
        // Integer division truncates, so 1999 ms gives "1".
        return String.valueOf(this.timestampMillis / 1000);
    } // getTimestampSeconds()

//-- setter & getter for social networks
    public final void setSocialNetwork(String socialNetwork) {
        // These indices must match the is* checks and getSocialNetworkIcon. An unknown name leaves
        // the previous value; a null name throws.
        switch (socialNetwork) {
            case "rss":
                this.socialNetwork = 0;
                break;
            case "facebook":
                this.socialNetwork = 1;
                break;
            case "twitter":
                this.socialNetwork = 2;
                break;
            case "youtube":
                this.socialNetwork = 3;
                break;
            case "instagram":
                this.socialNetwork = 4;
                break;
            case "pinterest":
                this.socialNetwork = 5;
                break;
            case "tumblr":
                this.socialNetwork = 6;
                break;
            case "exclusive":
                this.socialNetwork = 7;
                break;
        } // switch
    } // setSocialNetwork(String)

    /**
     * Returns -1 for any index outside 0 to 7.
     */
    public final int getSocialNetworkIcon() {
        int rv = -1;
        switch (this.socialNetwork) {
            case 0:
                rv = R.drawable.ic_sn_rss;
                break;

            case 1:
                rv = R.drawable.ic_sn_facebook;
                break;

            case 2:
                rv = R.drawable.ic_sn_twitter;
                break;

            case 3:
                rv = R.drawable.ic_sn_youtube;
                break;

            case 4:
                rv = R.drawable.ic_sn_instagram;
                break;

            case 5:
                rv = R.drawable.ic_sn_pinterest;
                break;

            case 6:
                rv = R.drawable.ic_sn_tumblr;
                break;

            case 7:
                rv = R.drawable.ic_sn_exclusive;
                break;
        } // switch

        return rv;
    } // getSocialNetworkIcon()

//-- setter & getter for media types
    public final void setMediaType(String mediaType) {
        // An unknown type leaves the previous mediaType. The indices must match isGif and isVideo.
        switch (mediaType) {
            case "text":
                this.mediaType = 0;
                break;
            case "image":
                this.mediaType = 1;
                break;
            case "gif":
                this.mediaType = 2;
                break;
            case "audio":
                this.mediaType = 3;
                break;
            case "video":
                this.mediaType = 4;
                break;
        } // switch
    } // setMediaType(String)

    /**
     * RSS feed checker.
     * @return boolean
     */
    public final boolean isRss() {
        return this.socialNetwork == 0;
    } // isRss()

    /**
     * RSS or Tumblr feed checker.
     * @return boolean
     */
    public final boolean isRssOrTumblr() {
        return isRss() || this.socialNetwork == 6;
    } // isRssOrTumblr()

    /**
     * Facebook feed checker.
     * @return boolean
     */
    public final boolean isFacebook() {
        return this.socialNetwork == 1;
    } // isFacebook()

    /**
     * Twitter feed checker.
     * @return boolean
     */
    public final boolean isTwitter() {
        return this.socialNetwork == 2;
    } // isTwitter()

    /**
     * Youtube feed checker.
     * @return boolean
     */
    public final boolean isYoutube() {
        return this.socialNetwork == 3;
    } // isYoutube()

    /**
     * YouTube feed based on link checker.
     * @return boolean
     */
    public final boolean isYoutubeLink() {
        // source is checked before link, so a non-blank source hides a YouTube link held in
        // link.
        String link = SRUtils.isNotBlank(this.source) ? this.source : this.link;
        // if not a native youtube feed and contains a youtube link
        return !isYoutube() && (link.contains("youtube") || link.contains("youtu.be"));
    } // isYoutubeLink()

    /**
     * Exclusive feed checker.
     * @return boolean
     */
    public final boolean isExclusive() {
        return this.socialNetwork == 7;
    } // isExclusive()

    public final boolean isGif() {
        return this.mediaType == 2;
    } // isGif()

    public final boolean isVideo() {
        return this.mediaType == 4;
    } // isVideo()

    /**
     * Returns true if the current feed is saved, otherwise false.
     * @return boolean
     */
    public final boolean isSaved() {
        // Membership goes through equals, so a saved copy with the same link or guid counts
        // as saved.
        return DalvoVo.getSession().savedFeeds.contains(this);
    } // isSaved()

    /**
     * Returns if the current feed is an Instagram video media type.
     * @return boolean
     */
    public final boolean isInstagramVideo() {
        return isVideo() && this.socialNetwork == 4;
    } // isInstagramVideo()

    /**
     * Returns if the current feed is an RSS or Tumblr or Exclusive feed.
     *
     * @return boolean
     */
    public final boolean isRssOrExclusive() {
        return isRssOrTumblr() || isExclusive();
    } // isRssOrExclusive()

    /**
     * User-friendly date string of feed.
     * @return String
     */
    public final String getFormattedDate() {
        // No time zone is set here, so the date is shown in the device's default zone, while
        // setPublishDate parses as UTC.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(this.timestampMillis));
    } // getFormattedDate()

    @Override
    public int compareTo(Object obj) {
        // Descending by timestamp, so a newer feed sorts before an older one. A non-Feed argument
        // throws ClassCastException.
        Feed otherObj = (Feed) obj;
        return this.timestampMillis == otherObj.timestampMillis ? 0
                : this.timestampMillis < otherObj.timestampMillis ? 1
                : -1;
    } // compareTo(Object)

    @Override
    public boolean equals(Object obj) {
        boolean rv = false;
        // Requires an exact class match. A match on either a non-blank link or a non-blank
        // guid is enough.
        if (obj != null && obj.getClass() == getClass()) {
            Feed otherObj = (Feed) obj;
            if ((SRUtils.isNotBlank(this.link) && this.link.equals(otherObj.link))
                    || (SRUtils.isNotBlank(this.guid) && this.guid.equals(otherObj.guid))) {
                rv = true;
            }
        }

        return rv;
    } // equals(Object)

    @Override
    public int hashCode() {
        // Hashes link when it is set, otherwise guid.
        return 21 +
                (SRUtils.isNotBlank(this.link) ? this.link.hashCode()
                        : this.guid.hashCode());
    } // hashCode()

    /* # # # # #   P A R C E L A B L E   M E T H O D S   # # # # # */
    @Override
    public int describeContents() {
        return 0;
    } // describeContents()

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format. The Parcel constructor must read the same fields in
        // the same order.
        dest.writeString(this.guid);
        dest.writeInt(this.priority);
        dest.writeString(this.publishDate);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.link);
        dest.writeString(this.source);
        dest.writeString(this.author);
        dest.writeStringList(this.imageUrls);
        dest.writeLong(this.timestampMillis);
        dest.writeInt(this.socialNetwork);
        dest.writeInt(this.mediaType);
        dest.writeInt(this.status);
        dest.writeParcelable(this.category, flags);
        dest.writeString(this.extra);
    } // writeToParcel(Parcel, int)

    public static final Creator<Feed> CREATOR =
            new Creator<Feed>() {
                @Override
                public Feed createFromParcel(Parcel source) {
                    return new Feed(source);
                } // createFromParcel(Parcel)

                @Override
                public Feed[] newArray(int size) {
                    return new Feed[ size ];
                } // newArray(int)
            };

    private Feed(Parcel source) {
        this.guid = source.readString();
        this.priority = source.readInt();
        this.publishDate = source.readString();
        this.title = source.readString();
        this.content = source.readString();
        this.link = source.readString();
        this.source = source.readString();
        this.author = source.readString();
        this.imageUrls = new ArrayList<>();
        source.readStringList(this.imageUrls);
        this.timestampMillis = source.readLong();
        this.socialNetwork = source.readInt();
        this.mediaType = source.readInt();
        this.status = source.readInt();
        // Category's class loader lets the nested parcelable be resolved when it is read back.
        this.category = source.readParcelable(Category.class.getClassLoader());
        this.extra = source.readString();
    } // constructor(Parcel)

} // class Feed
