/*
 * Static helpers for the app that share one Context, stored by setContext and read through
 * getContext. That context feeds the resource, preference, toast, system-service, font-asset and
 * advertising-id methods, so setContext must run before them or they throw NullPointerException.
 * Regex patterns, typefaces, byte data, seen keys, screen width and the placeholder bitmap are
 * created lazily on first use and live in static fields for the life of the process. Text helpers
 * convert HTML and bold mentions, hashtags and web URLs. Every preference method reads or writes
 * the same private "app_preferences" file.
 */
package com.dalvovo.sr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.DalvoVo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"SameParameterValue", "unused", "WeakerAccess"})
public final class SRUtils implements AppConstants{
    private static final Logger log = new Logger("SRUtils");
    // Set only by setContext and read through getContext, except logEvent, which reads the field
    // directly.
    private static Context context;
    // -1 means not measured yet. getScreenWidth fills it once and later calls reuse it.
    private static int screenWidth = -1;
    private static int sentinel = -1;
    private static Pattern hashtagPattern;
    private static Pattern mentionPattern;
    private static HashMap<String, Typeface> typefaceCache;
    // First write wins for each key; see cacheData.
    private static HashMap<String, byte[]> dataCache;
    private static HashSet<String> seenKeys;
    // Created on first getPlaceholderBitmap call, and the same instance is shared after that.
    private static Bitmap placeholderBitmap = null;

    public static void setContext(final Context context){
        log.logInfo("SetContext()");
        SRUtils.context = context;
    }

    public static Context getContext(){
        // Returns null rather than throwing, so callers that chain getResources() or
        // getSystemService() fail with NullPointerException.
        if(context == null) log.logDebug("GetContext() null context");
        return context;
    }

    public static int getColor(final int id){
        // API 23 and above resolve the color against the context's theme; older versions use the
        // theme-less overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return getContext().getResources().getColor(id, getContext().getTheme());
        else return getContext().getResources().getColor(id);
    }

    // Scales each RGB channel by 0.8 and forces alpha to 255 whatever the input alpha. For example
    // 0xFF8040 gives red 204, green round(102.4) = 102 and blue round(51.2) = 51.
    public static int darkenColor(final int color) {
        int red = Math.round(Color.red(color) * 0.8f);
        int green = Math.round(Color.green(color) * 0.8f);
        int blue = Math.round(Color.blue(color) * 0.8f);
        return Color.argb(255, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    public static Drawable getDrawable(final int id){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return getContext().getResources().getDrawable(id, getContext().getTheme());
        else return getContext().getResources().getDrawable(id);
    }

    public static float getSlimProgressBarHeight(){return getContext().getResources().getDimension(R.dimen.slimProgressBarHeight);}

    public static int getDimensionPixelSize(final int id){return getContext().getResources().getDimensionPixelSize(id);}

    public static int getInteger(final int id){return getContext().getResources().getInteger(id);}

    public static String getString(final int id){return getContext().getResources().getString(id);}

    // False for null, "" and whitespace-only strings such as "  ".
    public static boolean isNotBlank(final String s){return s != null && s.trim().length() > 0;}

    public static Spanned fromHtml(final String msg){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT);
        else return Html.fromHtml(msg);
    }

    // Each URLSpan is swapped for a URLSpanNoUnderline with the same URL and range, using flags 0.
    // The Spannable passed in is modified in place and returned as the same object.
    public static Spannable removeUrlUnderline(Spannable s) {
        int start, end;
        for(URLSpan u: s.getSpans(0, s.length(), URLSpan.class)) {
            start = s.getSpanStart(u);
            end = s.getSpanEnd(u);
            s.removeSpan(u);
            s.setSpan(new URLSpanNoUnderline(u.getURL()), start, end, 0);
        }
        return s;
    }

    // Matches run on the raw string s, but spans go on the displayed text, which differs from s
    // when fromHtml is true. So each match is located with indexOf, starting where the previous
    // match of that pass ended, and repeated tokens map to successive occurrences. For "@bob hi
    // @bob", the first find gives 0..4 and the second indexOf("@bob", 4) gives 8..12.
    public static Spannable styleLinks(String s, boolean fromHtml) {
        SpannableString spannableString;
        if(fromHtml) spannableString = new SpannableString(fromHtml(s));
        else spannableString = new SpannableString(s);
        // Compiled on first use and kept in static fields for later calls.
        if(hashtagPattern == null) hashtagPattern = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
        if(mentionPattern == null) mentionPattern = Pattern.compile("@([A-Za-z0-9._]+)");
        Matcher matcher;
        int start, end = 0;
        matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            start = spannableString.toString().indexOf(matcher.group(), end);
            end = start + matcher.group().length();
            // start is -1 when the token text does not appear in the converted text, and such a
            // match gets no span.
            if (start >= 0 && end >= 0)
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        }
        // Reset so each pass searches the whole text from the start, independent of the previous
        // pass.
        end = 0;
        matcher = hashtagPattern.matcher(s);
        while (matcher.find()) {
            start = spannableString.toString().indexOf(matcher.group(), end);
            end = start + matcher.group().length();
            if (start >= 0 && end >= 0) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        }
        end = 0;
        matcher = android.util.Patterns.WEB_URL.matcher(s);
        while (matcher.find()) {
            start = spannableString.toString().indexOf(matcher.group(), end);
            end = start + matcher.group().length();
            if (start >= 0 && end >= 0) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        }
        return spannableString;
    }

    // Converts HTML to plain text, turns newlines into spaces and collapses runs of two or more
    // whitespace characters into one. It then removes U+FFFC, the object replacement character
    // that Html conversion leaves where images were.
    public static String stripHtml(String s){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) s = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();
        else s = Html.fromHtml(s).toString();
        return s
                .replaceAll("\n", " ")
                .replaceAll("\\s{2,}", " ")
                .replace("\uFFFC", "");
    }

    public static String getAppFullName(){return getString(R.string.app_full_name);}

    public static ImageLoader.ImageContainer loadImage(final String url, final ImageLoader.ImageListener listener, final boolean highResolution){
        int size = 0;
        // 1920 caps both decode dimensions; 0 leaves Volley's ImageLoader without a size limit.
        if(highResolution) size = 1920;
        return DalvoVo.getImageLoader().get(url, listener, size, size);
    }

    public static void cacheData(final String key, final byte[] data){
        if(dataCache == null) dataCache = new HashMap<>();
        // Only the first data stored for a key is kept; later calls with the same key are ignored
        // even if the data differs. A null value also counts as present.
        if(!dataCache.containsKey(key)) dataCache.put(key, data);
    }

    public static byte[] getCachedData(final String key){
        if(dataCache == null) dataCache = new HashMap<>();
        // Returns null for a key that was never cached.
        return dataCache.get(key);
    }

    public static boolean isSeen(final String key){
        if(seenKeys == null) seenKeys = new HashSet<>();
        return seenKeys.contains(key);
    }

    // Keys stay in the static set for the life of the process.
    public static void markSeen(final String key){
        if(seenKeys == null) seenKeys = new HashSet<>();
        seenKeys.add(key);
    }

    public static void showSearchMinimumMessage(){showToast(getContext().getResources().getString(R.string.search_minimum_message));}

    public static void showToast(final String msg){
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkConnected() {
        log.logInfo("CheckConnection()");
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all, as well as when the active one is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // A fixed literal, not read from the installed package.
    public static String getVersionName(){return "4.1.5";}

    // The api.server system property, when set, replaces the scheme and host of the app's servers.
    public static String serverUrl(final String url){
        final String server = System.getProperty("api.server");
        if(!isNotBlank(server)) return url;
        return url.replaceFirst("^https://api\\.(feedhub|media|contest-service)\\.example", server);
    }

    public static void logEvent(final String event, final Bundle par){
        log.logInfo("LogEvent() event: " + event + " par: " + par);
        AppEventsLogger.newLogger(SRUtils.context).logEvent(event, par);
    }

    public static int getScreenWidth(){
        // Measured once. A later change in display size, such as rotation, does not update the
        // cached value.
        if(screenWidth < 0) {
            Point size = new Point();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth;
    }

    public static Drawable loadTintedDrawable(final int drawableId, final int colorId){return tintDrawable(getDrawable(drawableId), colorId);}

    public static Drawable tintViewDrawable(final ImageView imageView, final int colorId){
        Drawable drawable = null;
        // Returns null when imageView is null or has no drawable.
        if(imageView != null) drawable = tintDrawable(imageView.getDrawable(), colorId);
        return drawable;
    }

    public static Drawable setTintedImage(final ImageView imageView, final int drawableId, final int colorId){
        Drawable drawable = getDrawable(drawableId);
        Drawable tinted = null;
        if(imageView != null && drawable != null) {
            // The drawable is set on the view first, then the view's own drawable is tinted.
            // Because mutate() changes that instance, the view shows the tint.
            imageView.setImageDrawable(drawable);
            tinted = tintDrawable(imageView.getDrawable(), colorId);
        }
        return tinted;
    }

    public static Drawable tintDrawable(final Drawable drawable, final int colorId) {
        // colorId is a resource id resolved here, even when the drawable is null. OR-ing with
        // 0xff000000 forces the tint fully opaque.
        final int tint = getColor(colorId);
        Drawable out = null;
        if(drawable != null){
            out = drawable;
            // mutate() keeps the filter from reaching other drawables that share this resource's
            // state. SRC_IN keeps the drawable's alpha shape and replaces its colors with the
            // tint.
            out.mutate().setColorFilter(new PorterDuffColorFilter(tint | 0xff000000, PorterDuff.Mode.SRC_IN));
        }
        return out;
    }

    // Null input gives null output. Base64.DEFAULT wraps lines and ends with a newline, and decode
    // accepts that form.
    public static byte[] base64Encode(byte[] input) {return (input != null) ? Base64.encode(input, Base64.DEFAULT) : null;}

    public static byte[] base64Decode(byte[] input) {return (input != null) ? Base64.decode(input, Base64.DEFAULT) : null;}

    public static Typeface getTypeface(final String assetName){
        if(typefaceCache == null) typefaceCache = new HashMap<>();
        // Loads from assets/fonts/<assetName> once per name. If loading throws, nothing is cached
        // for that name.
        if(!typefaceCache.containsKey(assetName)) typefaceCache.put(assetName, Typeface.createFromAsset(getContext().getAssets(), "fonts/" + assetName));
        return typefaceCache.get(assetName);
    }

    public static String getCountryCode(){
        // Order is SIM country, then first locale country, then "ERROR". Only the locale value is
        // upper-cased, so a SIM value keeps its original case.
        TelephonyManager manager = (TelephonyManager)getContext().getSystemService( Context.TELEPHONY_SERVICE );
        String countryCode = manager.getSimCountryIso();
        if(!isNotBlank(countryCode)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) countryCode = getContext().getResources().getConfiguration().getLocales().get(0).getCountry().toUpperCase();
            else countryCode = getContext().getResources().getConfiguration().locale.getCountry().toUpperCase();
        }
        if(!isNotBlank(countryCode)) countryCode = "ERROR";
        log.logVerbose("countryCode: " + countryCode);
        return countryCode;
    }

    public static String getAdvertisingId(){
        try {
            // Any exception from this call, including the one thrown when it is called on the main
            // thread, is caught below and yields "ERROR".
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            String adId = "ERROR";
            if(adInfo != null) adId = adInfo.getId();
            log.logVerbose("GetAdId() - " + adId);
            return adId;

        } catch(Exception exc){
            log.logDebug("GetAdId() - " + exc.getMessage());
            return "ERROR";
        }
    }

    // Parts are compared as strings until one differs, then that part is compared as an integer.
    // "1.2.10" vs "1.2.9" gives 1, and "1.02" vs "1.2" gives 0. A non-numeric differing part
    // throws NumberFormatException.
    public static int compareVersions(final String v1Raw, final String v2Raw){
        String[] v1 = v1Raw.split("\\."); String[] v2 = v2Raw.split("\\.");
        int index = 0;
        while(index < v1.length && index < v2.length && v1[index].equals(v2[index])){
            index++;
        }
        // first differing part is compared numerically
        if(index < v1.length && index < v2.length) return Integer.signum(Integer.valueOf(v1[index]).compareTo(Integer.valueOf(v2[index])));
        // Reached when one list is a prefix of the other, so the longer one is greater: "1.2" vs
        // "1.2.0" gives -1. Equal lengths give 0.
        return Integer.signum(v1.length - v2.length);
    }

    public static String extractYoutubeId(final String url)
    {
        String video_id="";
        String expression = "((?<=(v|V)/)|(?<=be/)|(?<=(\\?|&)v=)|(?<=embed/))([\\w-]++)";
        CharSequence input = url;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);
        if(matcher.find()) video_id = matcher.group();
        return video_id;
    }

    public static void setPreference(final String key, final Object val)
    {
        log.logVerbose("SetPreference(app_preferences, " + key + ", " + val + ")");
        SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storedPreferences.edit();
             // Only String, Integer, Boolean and Long are written. Any other type, or null, stores
             // nothing and leaves an existing value in place. apply() updates memory at once and
             // writes to disk asynchronously.
             if(val instanceof String)  editor.putString(key,  (String)val);
        else if(val instanceof Integer) editor.putInt(key,     (Integer)val);
        else if(val instanceof Boolean) editor.putBoolean(key, (Boolean)val);
        else if(val instanceof Long)    editor.putLong(key,    (Long)val);
        editor.apply();
    }

    public static String getPreferenceString(final String key, final String defaultValue){
        SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        String out = storedPreferences.getString(key, defaultValue);
        log.logVerbose("GetPreferenceString(app_preferences, " + key + ", " + defaultValue + ", " + out + ")");
        return out;
    }

    public static int getPreferenceInt(final String key, final int defaultValue){
        SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        int out = storedPreferences.getInt(key, defaultValue);
        log.logVerbose("GetPreferenceInt(app_preferences, " + key + ", " + defaultValue + ", " + out + ")");
        return out;
    }

    public static boolean getPreferenceBoolean(final String key, final boolean defaultValue){
        boolean out = false;
        try {
            SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
            out = storedPreferences.getBoolean(key, defaultValue);
            log.logVerbose("GetPreferenceBoolean(app_preferences, " + key + ", " + defaultValue + ", " + out + ")");
        } catch(Exception e) {
            log.logVerbose("GetPreferenceBoolean(app_preferences, " + key + ", " + defaultValue + ", " + defaultValue + ")");
            // On any failure, including a null context or a wrong stored type, the result is
            // false, not defaultValue.
            out = false;
        }
        return out;
    }

    public static long getPreferenceLong(final String key){
        SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // -1 stands for absent, so a stored -1 cannot be told apart from a missing key.
        long out = storedPreferences.getLong(key, -1);
        log.logVerbose("GetPreferenceLong(app_preferences, " + key + ", -1, " + out + ")");
        return out;
    }

    public static void removePreference(final String key){
        log.logVerbose("RemovePreference(app_preferences, " + key + ")");
        SharedPreferences storedPreferences = getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = storedPreferences.edit();
        e.remove(key);
        e.apply();
    }

    // The mask drops alpha. Hex digits are not zero-padded, so a color of 0x0000FF gives "#ff".
    public static String getAccentColorHex(){return "#" + Integer.toHexString(SRUtils.getColor(R.color.color_accent) & 0x00FFFFFF);}

    public static Bitmap getPlaceholderBitmap(){
        if(placeholderBitmap == null) {
            // Square of one tenth of the screen width, for example 108 x 108 on a 1080-pixel-wide
            // screen, filled white. A width under 10 gives size 0, which createBitmap rejects.
            placeholderBitmap = Bitmap.createBitmap(getScreenWidth() / 10, getScreenWidth() / 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(SRUtils.getColor(R.color.white));
        }
        return placeholderBitmap;
    }
}
