/*
 * Constants that any implementing class can use unqualified: feed source tags and display labels,
 * media types, layout and filter names, and enums for feed filtering and sweepstakes screen
 * states. ContentStatus holds the integer codes for content status. sourceTags has eight entries
 * and sourceLabels fifteen, so an index into one does not select the matching entry of the other.
 */
package com.dalvovo.sr;

public interface AppConstants extends AppBase {

	public final static String[] sourceTags = {"rss","facebook","twitter","youtube","instagram","pinterest","tumblr","exclusive"};
	public final static String[] sourceLabels = {"Social", "RSS", "Facebook", "Twitter", "YouTube", "Instagram", "Pinterest", "Tumblr", "Internal", "External", "Static Text", "Exclusive Content", "F.A.Q.", "Offline", "Sweepstakes"};
	public final static String[] mediaTypes = {"text","image","gif","audio","video"};

	public final static String[] layoutNames = {"Card View", "Grid View", "List View"};
	public final static String[] filterNames = {"All", "Videos", "Images"};

	enum FeedFilter {
		FILTER_ALL, FILTER_VIDEOS, FILTER_IMAGES;
	}

	enum SweepstakesState {
		BRIEFING, REGISTER, ALREADY_REGISTERED, SUCCESS, CONTEST_ENDED, SERVER_ERROR;
	}

	final class ContentStatus {
	    public static final int CONTENT_ALL = 1;
	    public static final int CONTENT_VIEWED = 2;
	    public static final int CONTENT_UNSEEN = 3;
	    public static final int CONTENT_BOOKMARKED = 4;

	    /**
	     * Holds the four codes in ascending order, 1 to 4.
	     */
	    private static final int[] values = {CONTENT_ALL, CONTENT_VIEWED, CONTENT_UNSEEN, CONTENT_BOOKMARKED};
	    public static int[] getValues() {
	        // Returns a copy, so callers can change their array without affecting later calls.
	        return values.clone();
	    }

	    protected ContentStatus() {

	    }
	}
}
