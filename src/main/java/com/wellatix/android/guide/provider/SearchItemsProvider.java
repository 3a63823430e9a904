/*
 * Serves the platform search dialog's suggestions from the SearchItems prefix index. onCreate
 * starts the background index load and returns at once, so suggestion queries made before the load
 * finishes get empty cursors. query accepts only URIs recognised by the UriMatcher and rejects any
 * selection, selection arguments or sort order. A suggestion query takes the last path segment as
 * the typed word and returns a MatrixCursor with one row per matching item. Inserts, updates and
 * deletes throw, and a shortcut refresh returns null.
 */
package com.wellatix.android.guide.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class SearchItemsProvider extends ContentProvider {
    /**
     * sURIMatcher is built from this value once, at class initialisation, so assigning the field
     * later does not change which URIs match.
     */
    public static String AUTHORITY = "wellatix.travelitems.insight";
    protected static final int SEARCH_SUGGEST = 0;
    protected static final int SHORTCUT_REFRESH = 1;

    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * Order must match columnValuesOfWord: id, headline as text 1, cat as text 2, and headline
     * again as intent data.
     */
    private static final String[] COLUMNS = { "_id", // must include this column
        SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA,

    };

    /**
     * Registers the query and shortcut paths both bare and with one trailing segment. Any other
     * URI matches NO_MATCH, which query and getType reject.
     */
    protected static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...

        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);

        return matcher;
    }

    @Override
    public boolean onCreate() {

        final Resources resources = getContext().getResources();
        final String packageName = getContext().getPackageName();
        final Context context = getContext();
        // do lazy load
        SearchItems.getInstance().ensureLoaded(resources, packageName, context);

        // Returns true while the index may still be loading on its thread.
        return true;
    }

    @Override
    public Cursor query(Uri pUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Use the UriMatcher to see what kind of query we have
        if (!TextUtils.isEmpty(selection)) {
            // The query text comes only from the URI path, so SQL-style filtering arguments are
            // refused rather than ignored.
            throw new IllegalArgumentException("selection not allowed for " + pUri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + pUri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + pUri);
        }
        switch (sURIMatcher.match(pUri)) {
        case SEARCH_SUGGEST:
            // For ".../search_suggest_query/Dub" the segments are [search_suggest_query, Dub], so
            // the word is "dub". With no trailing segment the word is null and yields no rows. The
            // caller's projection is ignored, because getSuggestions always uses COLUMNS.
            String word = pUri.getPathSegments().size() > 1 ? pUri.getLastPathSegment().toLowerCase() : null;
            return getSuggestions(word, projection);
        case SHORTCUT_REFRESH:
            // refreshShortcut returns null, so shortcut refreshes get no cursor.
            String shortcutId = pUri.getPathSegments().size() > 1 ? pUri.getLastPathSegment() : null;
            return refreshShortcut(shortcutId, projection);
        default:
            throw new IllegalArgumentException("Unknown URL " + pUri);
        }
    }

    /**
     * Returns suggestions for the given word
     * 
     * @param pWord
     *            word which might not be completed - therefore this is handled
     *            as a leading match
     */
    private Cursor getSuggestions(String pWord, String[] pProjection) {
        // Null becomes "", a key that is never present, so the cursor comes back empty.
        String leading = pWord == null ? "" : pWord.toLowerCase();
        List<TravelItem> leadingMatches = SearchItems.getInstance().getLeadingMatches(leading);
        // convert Element to values in a matrix cursor
        MatrixCursor matches = new MatrixCursor(COLUMNS);
        // Ids are row positions in this cursor only (0, 1, 2, …) and differ between queries.
        long id = 0;
        for (TravelItem travelItem : leadingMatches) {
            matches.addRow(columnValuesOfWord(id, travelItem));
            id++;
        }
        return matches;
    }

    /**
     * This builds a Object array which contains the columns matching COLUMNS
     * 
     * @param pId
     *            an id temporary, not stored long term
     */
    private Object[] columnValuesOfWord(long pId, TravelItem pTravelItem) {
        // Putting the headline in the intent data hands the picked suggestion the same full
        // headline that SearchItems.getSelection compares against.
        return new Object[] { pId, pTravelItem.getHeadline(), pTravelItem.getCat(), pTravelItem.getHeadline() };
    }

    @Override
    public String getType(Uri pUri) {
        switch (sURIMatcher.match(pUri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + pUri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, and each write operation throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Cursor refreshShortcut(String shortcutId, String[] projection) {
        return null;
    }
}
