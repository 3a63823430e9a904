/*
 * Builds an in-memory prefix index of travel items for search suggestions: each item's lowercased
 * headline is split into its first 2 to 7 characters, and each prefix becomes a key in a
 * concurrent map pointing to the items that share it. Loading runs on a background thread started
 * by ensureLoaded or ensureLoadedOtherTravelGuides. checkSearchable, or the fixed list in
 * checkSearchableOtherDestinations, names the content to read, and loadLeadingTravelItems reads
 * and indexes each piece. mLoaded becomes true only after a load finishes without an exception,
 * and from then on it stops further loads. Lookups cut the query to 6 characters and read the map
 * without locking.
 */
package com.wellatix.android.guide.provider;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchItems {
    public static boolean hasToBeUpdated;

    /**
     * Created once when the class loads; the private constructor leaves this as the only instance.
     */
    private static final SearchItems INSTANCE = new SearchItems();

    /**
     * Keys are lowercased headline prefixes and values are the items sharing them. The concurrent
     * map and copy-on-write lists let provider queries iterate while the background thread is
     * still adding. delmTravelItemMap replaces the whole map.
     */
    private Map<String, List<TravelItem>> mTravelItemMap = new ConcurrentHashMap<String, List<TravelItem>>();

    /**
     * Written inside the synchronized loader and read in the synchronized ensure methods.
     * setmLoaded(false) is the only way to let a later ensure call load again.
     */
    boolean mLoaded = false;

    private SearchItems() {}

    public static SearchItems getInstance() {
        return INSTANCE;
    }

    public void setmLoaded(boolean mLoaded) {
        this.mLoaded = mLoaded;
    }

    /**
     * Returns at once without waiting for the thread, so queries made right after the first call
     * can see an empty index until loading ends.
     */
    public synchronized void ensureLoaded(final Resources resources, final String packageName, final Context context) {

        if (mLoaded) {
            return;

        }

        Thread backgroundthread = new Thread(new Runnable() {

            @Override
            public void run() {
                // An empty array means no search screen was found or reading failed. Nothing is
                // loaded, mLoaded stays false, and the next call tries again.
                String[] searchableResources = checkSearchable(resources);
                if (searchableResources.length > 0) {
                    loadLeadingTravelItems(resources, searchableResources, packageName, context, false);
                }

            }
        });

        backgroundthread.start();

    }

    /**
     * Same flow as ensureLoaded, but the names come from a fixed list and each item is indexed
     * with its headline and cat swapped.
     */
    public synchronized void ensureLoadedOtherTravelGuides(final Resources resources, final String packageName,
            final Context context) {

        if (mLoaded) {
            return;
        }

        Thread backgroundthread = new Thread(new Runnable() {

            @Override
            public void run() {
                String[] searchableResources = checkSearchableOtherDestinations(resources);
                if (searchableResources.length > 0) {
                    loadLeadingTravelItems(resources, searchableResources, packageName, context, true);
                }

            }
        });

        backgroundthread.start();

    }

    /**
     * The resources parameter is not read; the result is always the single name "destination".
     */
    public synchronized String[] checkSearchableOtherDestinations(Resources resources) {
        // here we have to adjust id and name if we have more than 1
        // "additional"
        // destinations

        String resourceNames[] = { "destination" };
        return resourceNames;

    }

    /**
     * Reads the main_menu_travel raw content and returns the codes of the first item whose
     * screentype is menu_screen_search. An item with an unknown screentype name makes valueOf
     * throw, which ends the whole scan in the catch, even if a later item would match.
     */
    public synchronized String[] checkSearchable(Resources resources) {
        try {

            TravelContent introContent = TravelContentRepository.readContent(resources, R.raw.main_menu_travel, null);
            for (TravelItem item : introContent.getTravelItems()) {
                if (item.getScreentype() != null) {
                    ScreenType type = ScreenType.valueOf(item.getScreentype());
                    if (ScreenType.menu_screen_search == type) {
                        Log.i(getClass().getName(), "searchable with: " + Arrays.asList(item.getCodes()));
                        return item.getCodes();
                    }
                }
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load items for search", e);

        }
        // Returned on failure or when nothing matched, never null.
        return new String[] {};

    }

    /**
     * Each name must resolve to a raw resource through getResourceIdentifier, or it is skipped
     * silently; the content itself is then read from name + ".tlc" through the Context overload.
     * Because the method is synchronized, the instance lock is held for the whole load, so
     * ensureLoaded and checkSearchable calls block until it ends.
     */
    private synchronized void loadLeadingTravelItems(final Resources resources, final String[] pSearchableResources,
            final String packageName, final Context context, boolean useotherdestinations) {
        try {

            for (String searchableResourceId : pSearchableResources) {
                Log.i(getClass().getName(), "load for search " + searchableResourceId);
                if (getResourceIdentifier(resources, searchableResourceId, packageName) != 0) {
                    TravelContent content = TravelContentRepository.readContent(context, searchableResourceId
                            + ".tlc", null);

                    for (TravelItem item : content.getTravelItems()) {
                        if (useotherdestinations)
                            addSearchItemOtherTravelguides(item);
                        else
                            addSearchItem(item);
                    }
                }
            }

            // Reached only if every name was handled. An exception leaves mLoaded false but keeps
            // the items already added in the map.
            mLoaded = true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load travelitems for search: " + pSearchableResources, e);

        }

    }

    /**
     * return the travelItem whose headline matches exactly the given
     * pSelection.
     * 
     * @param pSelection
     *            identifies a headline of a TravelItem which is looked for. Only
     *            its first 6 characters are used to look up the "leading
     *            matches".
     * @return the matching TravelItem, or null if not found.
     */

    public TravelItem getSelection(String pSelection) {
        // Example: "Dublin Castle" gives the key "dublin". The final match is the full headline,
        // case-sensitive, so "dublin castle" finds the bucket but returns null. A null argument
        // throws NullPointerException.
        String leading = pSelection.length() > 6 ? pSelection.substring(0, 6) : pSelection;
        List<TravelItem> leadingMatches = mTravelItemMap.get(leading.toLowerCase());
        if (leadingMatches == null) {
            return null;
        }
        for (TravelItem travelItem : leadingMatches) {
            if (travelItem.getHeadline().equals(pSelection)) {
                return travelItem;
            }
        }
        return null;

    }

    /**
     * Returns leading matches for the passed search word. A leading match is
     * defined :
     * <p>
     * Dublin would be matched by : Du, Dub, Dubl
     * <p>
     * I would as well be matched by the same + Io. Leading matches are a maxium
     * of 6 characters and a minimum o 2 charcters. If some more characters,
     * they are ignored, since we do not have Full Text Search Engine available
     * with Android at this time.
     */
    public List<TravelItem> getLeadingMatches(String str) {
        // Example: "Dublin Castle" becomes "dublin". Input shorter than 2 characters, such as "d"
        // or "", finds nothing because no key is shorter than 2. Null input throws
        // NullPointerException.
        str = str.length() > 6 ? str.substring(0, 6) : str;
        List<TravelItem> result = mTravelItemMap.get(str.toLowerCase());
        // Returns the index's own list, not a copy, or the immutable empty list.
        return result == null ? Collections.EMPTY_LIST : result;
    }

    private void addSearchItem(TravelItem pTravelItem) {
        String headLine = pTravelItem.getHeadline();
        if (headLine != null && headLine.length() > 0) {
            int maxCounts = headLine.length();
            // Prefix lengths run from 2 up to the smaller of the headline length and 7. "Rome"
            // adds "ro", "rom" and "rome". "Dublin Castle" adds 6 keys, the last being "dublin "
            // with its space. A one-character headline adds nothing.
            for (int j = 2; j <= maxCounts && j <= 7; j++) {
                addMatch(headLine.substring(0, j).toLowerCase(), pTravelItem);
            }
        }

    }

    /**
     * Swaps headline and cat on the item object itself, so the index, getSelection and the
     * provider's rows all use the former cat as the headline. Example: headline "Ireland" and cat
     * "Dublin" is indexed under "du", "dub" and so on.
     */
    private void addSearchItemOtherTravelguides(TravelItem pTravelItem) {
        String headLine = pTravelItem.getHeadline();
        pTravelItem.setHeadline(pTravelItem.getCat());
        pTravelItem.setCat(headLine);
        headLine = pTravelItem.getHeadline();
        if (headLine != null && headLine.length() > 0) {
            int maxCounts = headLine.length();
            for (int j = 2; j <= maxCounts && j <= 7; j++) {
                addMatch(headLine.substring(0, j).toLowerCase(), pTravelItem);
            }
        }

    }

    /**
     * Callers already pass lowercase keys, so get and put use the same key. Both callers run only
     * under the synchronized loader, so no two loaders interleave this get-then-put.
     */
    private void addMatch(String match, TravelItem pTravelItem) {
        List<TravelItem> matchingTravelItems = mTravelItemMap.get(match.toLowerCase());
        if (matchingTravelItems == null) {
            matchingTravelItems = new CopyOnWriteArrayList<TravelItem>();
            mTravelItemMap.put(match, matchingTravelItems);

        }
        matchingTravelItems.add(pTravelItem);

    }

    /**
     * Strips everything from the last ".tlc" onward, so "destination.tlc" becomes "destination".
     * Returns 0 for a null name or when no raw resource of that name exists in the package.
     */
    public static int getResourceIdentifier(Resources resources, String pResource, String packageName) {
        if (pResource != null) {
            int res = pResource.lastIndexOf(".tlc");
            if (res != -1) {

                pResource = pResource.substring(0, pResource.lastIndexOf(".tlc"));
            }

            return resources.getIdentifier(pResource, "raw", packageName);
        }
        return 0;
    }

    /**
     * Does not reset mLoaded, so ensureLoaded will not refill the new empty map until
     * setmLoaded(false) is called.
     */
    public void delmTravelItemMap() {
        mTravelItemMap = new ConcurrentHashMap<String, List<TravelItem>>();

    }

}
