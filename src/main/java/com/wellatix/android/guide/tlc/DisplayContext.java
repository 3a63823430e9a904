/*
 * Holds one source travel item and the travel content loaded for it, and answers what a screen
 * needs: whether there is an intro item, one item or several, and which screen type applies.
 * loadContent chooses where to read from. Weather and map screens use the file named by the item's
 * first code. Two special content names have their own loaders. All others use a .tlc file named
 * by the item's content, falling back to a raw resource. mSourceTravelContent stays null until
 * loadContent or setItems sets it. getAllItems and getGeoItems use it without a null check.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.util.Log;

import com.wellatix.android.guide.ScreenType;

import java.io.Serializable;
import java.util.List;

/**
 * Container to store all needed context information, refllection the display
 * context at the moment
 * 
 * 
 */
public class DisplayContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * As a non-transient field of a Serializable class, its runtime value must itself be
     * serializable for this object to serialize.
     */
    private TravelContent mSourceTravelContent;

    /**
     * Set once in the constructor. A null item makes isContentAvailable, loadContent and
     * getCodesfromSource throw NullPointerException.
     */
    private final TravelItem mSourceTravelItem;

    public TravelItem getmSourceTravelItem() {
        return mSourceTravelItem;
    }

    public DisplayContext(final TravelItem pSourceTravelItem) {
        mSourceTravelItem = pSourceTravelItem;
    }

    /**
     * A content name made only of whitespace counts as absent.
     */
    public boolean isContentAvailable() {
        return mSourceTravelItem.getContent() != null && mSourceTravelItem.getContent().trim().length() > 0;
    }

    /**
     * Returns early when the item has no content name or its weather or map content was read; an
     * unknown screentype makes valueOf throw out of this method.
     */
    public void loadContent(final Context pContext) throws Exception {
        if (!isContentAvailable()) {
            return;
        }
        boolean screenContentLoaded = false;
        // The weather branch reads through the two-argument Context overload, with no icon. It
        // indexes the codes array without first checking that the array is non-null.
        if (mSourceTravelItem.getScreentype() != null
                && ScreenType.valueOf(mSourceTravelItem.getScreentype()).equals(ScreenType.menu_screen_wetter)
                && mSourceTravelItem.getCodes()[0] != null) {
            mSourceTravelContent = TravelContentRepository.readContent(pContext, mSourceTravelItem.getCodes()[0]
                    .toLowerCase() + ".tlc");
            // A null result leaves the flag false, so the general path below runs and overwrites
            // mSourceTravelContent.
            screenContentLoaded = mSourceTravelContent != null;
        }

        // The map branch also needs getContents() and the codes array to be non-null. Weather and
        // map are different screen types, so at most one of these branches reads.
        if (mSourceTravelItem.getScreentype() != null
                && ScreenType.valueOf(mSourceTravelItem.getScreentype()).equals(ScreenType.menu_screen_map)
                && mSourceTravelItem.getContents() != null && mSourceTravelItem.getCodes() != null
                && mSourceTravelItem.getCodes()[0] != null) {
            mSourceTravelContent = TravelContentRepository.readContent(pContext, mSourceTravelItem.getCodes()[0]
                    .toLowerCase() + ".tlc");
            screenContentLoaded = mSourceTravelContent != null;
        }

        // Weather or map content read above is kept.
        if (screenContentLoaded) {
            return;
        }

        // Resolved up front but used only in the raw-resource fallback; it is 0 when no raw
        // resource has this name.
        int resourceId = pContext.getResources().getIdentifier(mSourceTravelItem.getContent(), "raw",
                pContext.getPackageName());

        // Every content name except "myguide" and "user_images" is read from a .tlc file first.
        if (!(mSourceTravelItem.getContent().equals("myguide"))
                && !(mSourceTravelItem.getContent().equals("user_images"))) {
            // Example: content "castles" is read from "castles.tlc" with the item's icon passed
            // along.
            mSourceTravelContent = TravelContentRepository.readContent(pContext, mSourceTravelItem.getContent() + ".tlc",
                    mSourceTravelItem.getIcon());
            // maybe content wasn't in file system, fall back to the raw resource
            if (mSourceTravelContent == null || mSourceTravelContent.getTravelItems() == null) {
                mSourceTravelContent = TravelContentRepository.readContent(pContext.getResources(), resourceId,
                        mSourceTravelItem.getIcon());
            }
        } else {
            if (mSourceTravelItem.getContent().equals("user_images")) {
                mSourceTravelContent = getUserImagesContent(pContext);
            } else {
                mSourceTravelContent = getMyGuideContent(pContext);
            }
        }
    }

    /**
     * Reads "user_images" without the ".tlc" suffix. A null result or null item list falls back to
     * the raw resource of the same name.
     */
    private TravelContent getUserImagesContent(Context pContext) throws Exception {
        TravelContent result = null;
        result = TravelContentRepository.readContent(pContext, "user_images");

        if (result == null || result.getTravelItems() == null) {
            final int resourceId = pContext.getResources().getIdentifier("user_images", "raw",
                    pContext.getPackageName());

            result = TravelContentRepository.readContent(pContext.getResources(), resourceId,
                    mSourceTravelItem.getIcon());
        }

        return result;
    }

    /**
     * Same pattern as getUserImagesContent, for the name "myguide".
     */
    private TravelContent getMyGuideContent(Context pContext) throws Exception {
        TravelContent result = null;
        result = TravelContentRepository.readContent(pContext, "myguide");

        if (result == null || result.getTravelItems() == null) {
            final int resourceId = pContext.getResources().getIdentifier("myguide", "raw", pContext.getPackageName());

            result = TravelContentRepository.readContent(pContext.getResources(), resourceId,
                    mSourceTravelItem.getIcon());
        }

        return result;
    }

    public boolean isIntroItemAvailable() {
        return (mSourceTravelContent != null && mSourceTravelContent.getIntroItem() != null);
    }

    /**
     * Counts only the item list, not the intro item.
     */
    public boolean isOnlyOneItemAvailable() {
        return mSourceTravelContent != null && mSourceTravelContent.getTravelItems() != null
                && mSourceTravelContent.getTravelItems().size() == 1;
    }

    /**
     * True for two or more items, or for exactly one item plus an intro item. In that second case
     * isOnlyOneItemAvailable is also true, so getOneItem and getMoreItems both return results. An
     * empty list gives false.
     */
    public boolean isMoreThanOneItemAvailable() {
        if (mSourceTravelContent != null && mSourceTravelContent.getTravelItems() != null) {
            if (mSourceTravelContent.getTravelItems().size() > 1) {
                return true;
            }
            if (mSourceTravelContent.getIntroItem() != null && mSourceTravelContent.getTravelItems().size() == 1) {
                return true;
            }
        }
        return false;
    }

    public TravelItem getOneItem() {
        if (isOnlyOneItemAvailable()) {
            return mSourceTravelContent.getTravelItems().get(0);

        }
        return null;

    }

    public List<TravelItem> getMoreItems() {

        if (isMoreThanOneItemAvailable()) {
            return mSourceTravelContent.getTravelItems();
        }
        return null;

    }

    public List<TravelItem> getAllItems() {
        return mSourceTravelContent.getTravelItems();

    }

    public TravelItem getIntroItem() {
        if (isIntroItemAvailable()) {
            return mSourceTravelContent.getIntroItem();

        }
        return null;

    }

    /**
     * Enum.valueOf never returns null. A missing screentype throws NullPointerException and an
     * unknown name throws IllegalArgumentException, and both fall back to menu_screen_1.
     */
    public ScreenType getScreenType() {
        ScreenType result = null;
        try {
            result = ScreenType.valueOf(mSourceTravelItem.getScreentype());
            if (result == null) {
                result = ScreenType.menu_screen_1;
            }
        } catch (Exception e) {
            Log.e("LIB", "no valid Screentype, set it to menu_screen_1");
            result = ScreenType.menu_screen_1;
        }

        return result;

    }

    public String[] getCodesfromSource() {
        return mSourceTravelItem.getCodes();

    }

    /**
     * False for menu_screen_1, and so also when the screentype is missing or unknown, since
     * getScreenType falls back to it.
     */
    public boolean isLocationEnabled() {
        return getScreenType() != ScreenType.menu_screen_1;
    }

    /**
     * Replaces whatever loadContent read; passing null makes the availability checks report
     * nothing and makes getAllItems throw.
     */
    public void setItems(TravelContent pTravelContent) {
        mSourceTravelContent = pTravelContent;

    }

    public List<TravelItem> getGeoItems() {
        return mSourceTravelContent.getGeoTravelItems();
    }

    public void printLoadedContent() {
        Log.d("GTTG", "DisplayContext pContext loaded content " + mSourceTravelContent);
    }

    /**
     * returns the travelitem with the passed code, or null if no TravelContent
     * is loaded.
     */
    public TravelItem getItemFromCode(String pCode) {
        // Returns null before any content is set; otherwise the loaded TravelContent decides the
        // result.
        if (mSourceTravelContent != null) {
            return mSourceTravelContent.getTravelItemFromCode(pCode);
        }

        return null;
    }

}
