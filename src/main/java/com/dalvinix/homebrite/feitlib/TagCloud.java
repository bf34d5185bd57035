/*
 * Shows a tag cloud in a web view. It loads a bundled HTML page and, when the load listener first
 * fires, sends the title and the tag list to the page's tagCloudClient object as JavaScript calls.
 * Tags are kept in mTagMap, ordered by tag text, so setTags or setTagFromRecordset should run
 * before the page finishes loading; later changes reach the page only if loadTagsToWebView is
 * called again. The page calls back through JavascriptBridge for taps and swipes, and those calls
 * are reposted to the UI thread before reaching the listeners. querySelectedTags asks the page for
 * its current selection and parses the returned JSON into an id-to-tag map.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCloud extends NoZoomWebView
    {
        public static final String TAG = TagCloud.class.getSimpleName();

        /**
         * Receives the direction string exactly as the page passed it to webViewSwiped.
         */
        public interface OnTagCloudSwipedListener
            {
                public void onSwiped(String direction);
            }

        /**
         * Receives the map parsed by querySelectedTags, or null when the page's reply is not a
         * JSON array.
         */
        public interface OnSelectedTagsQueriedListener
            {
                public void onTagsQueried(TreeMap<Integer, String> selectedTags);
            }

        /**
         * Called on the UI thread with the id and text the page sent to tagClicked.
         */
        public interface OnTagTappedListener
            {
                public void onTagTapped(int id, String tag);
            }

        /**
         * Order flags for sortByValues; any value other than SORT_ASC sorts descending.
         */
        public static final int SORT_ASC = 1;
        public static final int SORT_DESC = -1;
        public static final String TAG_URI = "file:///android_asset/tagcloud.html";
        protected static final String DEFAULT_TITLE = "Suggested tags";
        /**
         * Every script sent to the page calls a method of the page's tagCloudClient object; the %s
         * slots are filled with String.format.
         */
        protected static final String JSCALL_PREFIX = "tagCloudClient.";
        protected static final String JSCALL_LOAD_TAGS = JSCALL_PREFIX + "loadTags(%s)";
        protected static final String JSCALL_LOAD_TITLE = JSCALL_PREFIX + "loadTitle('%s')";
        protected static final String JSCALL_SELECTED_TAGS = JSCALL_PREFIX + "getSelected()";
        /**
         * Name under which JavascriptBridge is exposed, so page script calls it as
         * TagCloud.tagClicked(...) and TagCloud.webViewSwiped(...).
         */
        public static final String JAVASCRIPT_OBJECT_NAME = "TagCloud";
        /**
         * Separator used by the two-argument clearTag and clearTagFromList.
         */
        public static final String DEFAULT_TAG_SEPARATOR = ",";

        /**
         * Tag ids mapped to text, ordered by text through sortByValues; null until setTags runs,
         * and while null loadTagsToWebView sends nothing.
         */
        protected TreeMap<Integer, String> mTagMap;
        /**
         * Result of the latest querySelectedTags; a new map is built on each reply that parses as
         * an array, and that same instance is handed to the listener.
         */
        protected TreeMap<Integer, String> mSelectedTags;
        protected OnTagTappedListener mTagTappedListener;
        protected OnTagCloudSwipedListener mSwipeListener;
        /**
         * Set after the first onLoaded so the title and tags are pushed once, not again on later
         * load callbacks.
         */
        protected boolean mPageLoaded = false;
        /**
         * Title sent to the page; null makes loadTitleToWebView send nothing.
         */
        protected String mSectionTitle = DEFAULT_TITLE;

        public TagCloud(Context context, AttributeSet attrs, int defStyle)
            {
                super(context, attrs, defStyle);
            }

        public TagCloud(Context context, AttributeSet attrs)
            {
                super(context, attrs);
            }

        public TagCloud(Context context)
            {
                super(context);
            }

        @Override
        protected void init()
            {
                super.init();
                setVerticalScrollBarEnabled(true);

                // Registered before loadUrl below because WebView only exposes an added interface
                // to pages loaded after the call.
                addJavascriptInterface(new JavascriptBridge(), JAVASCRIPT_OBJECT_NAME);
                setOnLoadListener(new OnLoadedListener()
                    {
                        @Override
                        public void onLoaded()
                            {
                                // Title goes first, then tags; both are skipped on any later
                                // onLoaded because mPageLoaded stays true.
                                if(!mPageLoaded)
                                    {
                                        loadTitleToWebView();
                                        loadTagsToWebView();
                                    }
                                mPageLoaded = true;
                            }
                    });
                loadUrl(TAG_URI);
            }

        /**
         * Only stores the title; it reaches the page on the first load or on a later
         * loadTitleToWebView call. Returns this for chaining.
         */
        public TagCloud setTitle(String title)
            {
                mSectionTitle = title;
                return this;
            }

        public void setOnTagTappedListener(OnTagTappedListener listener)
            {
                mTagTappedListener = listener;
            }

        public void setOnTagCloudSwipedListener(OnTagCloudSwipedListener listener)
            {
                mSwipeListener = listener;
            }

        /**
         * Replaces the stored tags with a copy ordered by text ascending; the page is not updated
         * here. A null map throws NullPointerException inside sortByValues, and the cast holds
         * because sortByValues builds a TreeMap.
         */
        public TagCloud setTags(HashMap<Integer, String> tags)
            {
                this.mTagMap = (TreeMap<Integer, String>) sortByValues(tags, SORT_ASC);
                return this;
            }

        /**
         * Merges string-keyed records into mTagMap: each key is parsed as a decimal int, a parsed
         * key overwrites any existing entry with that id, and keys that do not parse, such as
         * "12a" or " 12", are logged and skipped. mTagMap must already be set, since copying a
         * null map throws NullPointerException. Example: existing {1:"pear"} plus
         * {"1":"plum","x":"fig","3":"apple"} gives 3:"apple", 1:"plum".
         */
        public void setTagFromRecordset(HashMap<String, String> tags)
            {
                TreeMap<String, String> map = (TreeMap<String, String>) sortByValues(tags, SORT_ASC);
                HashMap<Integer, String> merged = new HashMap<Integer, String>(this.mTagMap);

                for(Map.Entry<String, String> entry : map.entrySet())
                    {
                        try
                            {
                                Integer key = Integer.valueOf(entry.getKey());
                                String value = entry.getValue();
                                merged.put(key, value);
                            }
                        catch(NumberFormatException ex)
                            {
                                ex.printStackTrace();
                            }
                    }
                // Sorted again because the merged HashMap has no order; the page is not updated
                // here either.
                this.mTagMap = (TreeMap<Integer, String>) sortByValues(merged, SORT_ASC);
            }

        /**
         * Does nothing without a listener. Otherwise runs getSelected() in the page and, when the
         * reply arrives, parses it as an array of {id, tag} objects; entries missing either field
         * or with a non-integer id are logged and dropped while the rest are kept.
         */
        public void querySelectedTags(final OnSelectedTagsQueriedListener listener)
            {
                if(listener != null)
                    {
                        // There are no format arguments, so this is the call text unchanged.
                        String js = String.format(Locale.US, JSCALL_SELECTED_TAGS);
                        this.executeJavascript(js, new ValueCallback<String>()
                            {
                                @Override
                                public void onReceiveValue(String value)
                                    {
                                        this.handleSelectedTags(value);
                                    }

                                public void handleSelectedTags(String jsonString)
                                    {
                                        // getJsonArray returns null for malformed text, for a
                                        // non-array value and for the text null, and the listener
                                        // then gets null.
                                        JSONArray json = getJsonArray(jsonString);
                                        if(json != null)
                                            {
                                                mSelectedTags = new TreeMap<Integer, String>();
                                                int l = json.length();
                                                for(int i = 0; i < l; i++)
                                                    {
                                                        try
                                                            {
                                                                JSONObject tag = json.getJSONObject(i);
                                                                int tagId = tag.getInt("id");
                                                                String tagValue = tag.getString("tag");
                                                                mSelectedTags.put(tagId, tagValue);
                                                            }
                                                        catch(final JSONException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                    }
                                                listener.onTagsQueried(mSelectedTags);
                                            }
                                        else
                                            {
                                                listener.onTagsQueried(null);
                                            }
                                    }
                            });
                    }
            }

        /**
         * Instance shortcut to the static clearTagFromList with an explicit separator.
         */
        public String clearTag(String removeTag, String tagList, String sep)
            {
                String result = clearTagFromList(removeTag, tagList, sep);
                return result;
            }

        public String clearTag(String removeTag, String tagList)
            {
                String result = clearTagFromList(removeTag, tagList);
                return result;
            }

        /**
         * Builds a TreeMap whose comparator orders keys by their values in the given map, so
         * iteration runs in value order. Example: {1:"pear",2:"apple"} with SORT_ASC iterates
         * 2:"apple" then 1:"pear". A null value throws NullPointerException in compareTo.
         */
        @SuppressWarnings({"hiding",
                           "unchecked",
                           "rawtypes"})
        public static <K, V extends Comparable<V>> Map<K, V> sortByValues(Map<K, V> map, final int sortOrder)
            {
                Comparator<K> valueComparator = new Comparator<K>()
                    {
                        @Override
                        public int compare(K k1, K k2)
                            {
                                // Multiplying v2.compareTo(v1) by -1 for SORT_ASC gives ascending
                                // order; every other sortOrder keeps the descending sign.
                                int compare = map.get(k2).compareTo(map.get(k1)) * (SORT_ASC == sortOrder ? -1 : 1);
                                // never report equality so entries with equal values are all kept
                                if(compare == 0)
                                    compare = 1;
                                // A tie returns 1, so a newly inserted key lands after existing
                                // keys with the same value and equal values follow the source
                                // map's iteration order.
                                return compare;
                            }
                    };
                // The comparator reads values from the source map, not from this TreeMap.
                Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
                sortedByValues.putAll(map);
                return sortedByValues;
            }

        /**
         * Removes the first entry whose trimmed text equals removeTag ignoring case and rejoins
         * the rest with sep; the remaining entries keep their spaces. Example: "red, Blue ,green"
         * without "blue" gives "red,green", and "a, b" without "a" gives " b". Returns tagList
         * unchanged when nothing matches, when removeTag is null, or when tagList or sep is null,
         * and "" when the removed entry was the only one.
         */
        public static String clearTagFromList(String removeTag, String tagList, String sep)
            {
                if(tagList != null && sep != null)
                    {
                        final int NOT_FOUND = -1;
                        String[] tags = TextUtils.split(tagList, sep);
                        int idx = 0;
                        int remove = -1;
                        // Stops at the first match, so a repeated tag loses only one occurrence
                        // per call.
                        for(String tag : tags)
                            {
                                if(tag.trim().equalsIgnoreCase(removeTag))
                                    {
                                        remove = idx;
                                        break;
                                    }
                                idx++;
                            }
                        if(remove > NOT_FOUND)
                            {
                                ArrayList<String> list = new ArrayList<String>(Arrays.asList(tags));
                                list.remove(remove);
                                if(list.size() > 0)
                                    {
                                        String[] cleanedTags = list.toArray(new String[list.size()]);
                                        tagList = TextUtils.join(sep, cleanedTags);
                                    }
                                else
                                    {
                                        tagList = "";
                                    }
                            }
                        return tagList;
                    }
                else
                    {
                        return tagList;
                    }
            }

        public static String clearTagFromList(String removeTag, String tagList)
            {
                return clearTagFromList(removeTag, tagList, DEFAULT_TAG_SEPARATOR);
            }

        /**
         * Serialises mTagMap in its value order as [{"id":..,"tag":..}] and passes the JSON text
         * as the literal argument, e.g. loadTags([{"id":2,"tag":"apple"}]); JSON string escaping
         * keeps quotes in tag text inside their literals. Sends nothing when mTagMap is null.
         */
        protected void loadTagsToWebView()
            {
                try
                    {
                        if(this.mTagMap != null)
                            {
                                JSONArray tags = new JSONArray();
                                for(Map.Entry<Integer, String> entry : mTagMap.entrySet())
                                    {
                                        JSONObject tag = new JSONObject();
                                        tag.put("id", entry.getKey());
                                        tag.put("tag", entry.getValue());
                                        tags.put(tag);
                                    }
                                String js = String.format(Locale.US, JSCALL_LOAD_TAGS, tags.toString());
                                this.executeJavascript(js);
                            }
                    }
                catch(JSONException ex)
                    {
                        ex.printStackTrace();
                    }
            }

        /**
         * Sends nothing when mSectionTitle is null.
         */
        protected void loadTitleToWebView()
            {
                if(mSectionTitle != null)
                    {
                        // Apostrophes become "&#39;" so they cannot end the quoted literal:
                        // "Today's tags" is sent as loadTitle('Today&#39;s tags').
                        String js = String.format(Locale.US, JSCALL_LOAD_TITLE, mSectionTitle.replace("'", "&#39;"));
                        this.executeJavascript(js);
                    }
            }

        public final class JavascriptBridge
            {
                @JavascriptInterface
                public void tagClicked(String jsonString)
                    {
                        try
                            {
                                JSONObject json = getJson(jsonString);
                                // Payloads without both keys are ignored; a non-integer id makes
                                // getInt throw, and that is logged.
                                if(json != null && json.has("id") && json.has("tag"))
                                    {
                                        final int tagId = json.getInt("id");
                                        final String tagValue = json.getString("tag");
                                        if(mTagTappedListener != null)
                                            {
                                                post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                            {
                                                                // The listener is read again inside run because it
                                                                // may be replaced or cleared before the posted task
                                                                // executes.
                                                                if(mTagTappedListener != null)
                                                                    mTagTappedListener.onTagTapped(tagId, tagValue);
                                                            }
                                                    });
                                            }
                                    }
                            }
                        catch(JSONException ex)
                            {
                                ex.printStackTrace();
                            }
                    }

                @JavascriptInterface
                public void webViewSwiped(final String direction)
                    {
                        if(mSwipeListener != null)
                            {
                                post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                            {
                                                // Same second check as in tagClicked, for a listener
                                                // cleared after posting.
                                                if(mSwipeListener != null)
                                                    mSwipeListener.onSwiped(direction);
                                            }
                                    });
                            }
                    }
            }

    }
