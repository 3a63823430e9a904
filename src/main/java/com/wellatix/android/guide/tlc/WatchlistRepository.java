/*
 * Stores the user's watchlist of travel items in a private file and caches it as an unmodifiable
 * list. getWatchlist reads the file lazily and falls back to readContentFromRoot when the file
 * yields no items. Adding and removing build a new list, which updateWatchlist sorts and writes,
 * then drops the cache so the next read reloads. Items are told apart by their code, ignoring
 * case.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class WatchlistRepository {
	final Context mContext;
	final String mFilename;
	
	List<TravelItem> mWatchlist;
	
	public WatchlistRepository(Context context) {
		mContext = context;
		mFilename = "watchlist.tlc";
	}

	public List<TravelItem> getWatchlist() {
		if (mWatchlist == null) {
			try {
				TravelContent travelcontent = TravelContentRepository.readContent(mContext, mFilename);
				if (travelcontent == null || travelcontent.getTravelItems() == null || travelcontent.getTravelItems().size() == 0)
					travelcontent = TravelContentRepository.readContentFromRoot(mContext, mFilename, null);
				if (travelcontent != null && travelcontent.getTravelItems() != null)
					mWatchlist = Collections.unmodifiableList(travelcontent.getTravelItems());
			} catch (Exception ex) {
		    	Log.e(this.getClass().getName(), "failed to read watchlist");
			}
	    	
			// if no watchlist has been found, set empty list to avoid reloading if no file is found
	    	if (mWatchlist == null)
	    		mWatchlist = Collections.unmodifiableList(new ArrayList<TravelItem>());
		}
		
		return mWatchlist;
	}
	
	public void clearWatchlist() {
		mContext.deleteFile(mFilename);
		// Removes the file both through the Context and through TravelContentRepository, then
		// clears the cache so the next getWatchlist reloads, possibly from the root fallback.
		TravelContentRepository.deleteContent(mContext, mFilename);
		mWatchlist = null;
	}

	public boolean contains(TravelItem item) {
		for (TravelItem i : getWatchlist()) {
			if (i.getCode() != null)
				if (i.getCode().equalsIgnoreCase(item.getCode()))
					return true;
		}
		return false;
	}

	public boolean addWatchItem(TravelItem item) {
		// An item whose code is already on the list is refused, and false is returned without
		// writing.
		if (item != null && contains(item) == false)  {
			List<TravelItem> newList = new ArrayList<TravelItem>(getWatchlist().size() + 1);
			newList.addAll(getWatchlist());
			if (item.getCode() == null)
				item.setCode(""+new Date().getTime());
			newList.add(item);
			return updateWatchlist(newList);
		} else
			return false;
	}
	
	public boolean removeWatchItem(TravelItem item) {
		if (item != null && getWatchlist().size() > 0) {
			// Keeps only entries that have a code differing from the item's code, ignoring case;
			// entries with a null code are left out as well.
			List<TravelItem> newList = new ArrayList<TravelItem>(getWatchlist().size() - 1);
			for (TravelItem w : getWatchlist()) {
				if (w.getCode() != null)
					if (!w.getCode().equalsIgnoreCase(item.getCode()))
						newList.add(w);
			}
		
			updateWatchlist(newList);
		}
		return false;
	}

	private boolean updateWatchlist(List<TravelItem> newList) {
		TravelContent travelcontent = new TravelContent();
		int size = newList.size();
		// Sorting with CAT_COMPARE keeps the stored file in order, by code whenever both items
		// have one.
		if (size > 1) {
			Collections.sort(newList, CAT_COMPARE);
		}
		travelcontent.setTravelItems(newList);
	    try {
			TravelContentRepository.writeContent(mContext, mFilename, travelcontent);
			mWatchlist = null;
			return true;
	    } catch (Exception ex) {
	    	Log.e(this.getClass().getName(), "failed to write watchlist", ex);
	    	return false;
	    }
	}
	
	private static final Comparator<TravelItem> CAT_COMPARE = new Comparator<TravelItem>() {
		public int compare(TravelItem object1, TravelItem object2) {
	        // If neither item has a usable code, category or headline, the result is 0 in both
	        // directions.
	        int state = 0;  
	        
	        // Falls through to category and then headline only when one of the pair lacks the
	        // earlier field; for example, codes "B" and "A" give a positive result, which puts "A"
	        // first.
	        if (object1.getCode() != null && object2.getCode() != null) {
	            state = object1.getCode().compareTo(object2.getCode());
	        } else if (object1.getCat() != null && object2.getCat() != null) {
	            state = object1.getCat().compareTo(object2.getCat());
	        } else if (object1.getHeadline() != null && object2.getHeadline() != null) {
	            state = object1.getHeadline().compareTo(object2.getHeadline());
	        }
	            
	        return state;
		}
	};

}
