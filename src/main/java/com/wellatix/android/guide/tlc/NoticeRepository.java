/*
 * Keeps the user's notes on travel items in a private file and matches them to items by code,
 * ignoring case. getNoticeList reads the file lazily and caches it as an unmodifiable list. Every
 * change builds a new list and writes it through updateNoticeList, which then drops the cache so
 * the next read reloads from disk. When a stored file exists but yields no list, mReadFailed is
 * set and writes are refused, so that file is not replaced by a list missing its entries.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoticeRepository {
	final Context mContext;
	final String mFilename;
	
	/**
	 * Cached read-only view of the stored notices; null means it has not been loaded yet or was
	 * dropped by a successful write.
	 */
	List<TravelItem> mNoticeList;
	/**
	 * True after a load where the file exists but gave no list; while it is set, updateNoticeList
	 * refuses to write.
	 */
	boolean mReadFailed;
	
	public NoticeRepository(Context context) {
		mContext = context;
		mFilename = "user_notice.tlc";
	}
	
	/* file related methods */
	public List<TravelItem> getNoticeList() {
		if (mNoticeList == null) {
			try {
				TravelContent travelcontent = TravelContentRepository.readContent(mContext, mFilename);
				if (travelcontent != null && travelcontent.getTravelItems() != null)
					mNoticeList = Collections.unmodifiableList(travelcontent.getTravelItems());
			} catch (Exception ex) {
		    	Log.e(this.getClass().getName(), "failed to read notice list", ex);
			}
			// the notices lie in the content-code folder, where writeContent puts them
			mReadFailed = mNoticeList == null && TravelContentRepository.doesFileExist(mContext, mFilename);
			// On a failed read the empty result is returned without being cached, so the next call
			// tries the file again.
			if (mReadFailed)
				return Collections.unmodifiableList(new ArrayList<TravelItem>());
	    	
			// if no note list has been found, set empty to avoid reloading if no file has been found
	    	if (mNoticeList == null)
	    		mNoticeList = Collections.unmodifiableList(new ArrayList<TravelItem>());
		}
		
		return mNoticeList;
	}
		
	public void clearNoticeList() {
		mContext.deleteFile(mFilename);
	}
	
	public boolean contains(TravelItem item) {
		if (item.getCode() == null)
			return false;
		
		for (TravelItem notice : getNoticeList()) {
			if (item.getCode().equalsIgnoreCase(notice.getCode()))
				return true;
		}
		return false;
	}
	
	private TravelItem getNoticeItemByTravelItem (TravelItem travelitem) {
		if (travelitem.getCode() == null )
			return null;
		
		for (TravelItem notice : getNoticeList()) {
			if (travelitem.getCode().equalsIgnoreCase(notice.getCode()))
				return notice;
		}
		return null;
	}
	
	public String getNoticeStringByTravelItem (TravelItem travelitem) {
		TravelItem notice = getNoticeItemByTravelItem (travelitem);
		
		if (notice != null)
			return notice.getDescription();
		
		return null;
	}
	
	private boolean addNoticeItem(TravelItem item) {
		boolean update = false;
		
		Log.d("Notice", "add new Notice "+item.getDescription()+" - "+item.getCode() );
		
		if (item != null) {
			List<TravelItem> newList = new ArrayList<TravelItem>(getNoticeList().size() + 1);
			newList.addAll(getNoticeList());
			newList.add(item);
			update = updateNoticeList(newList);
		}
		
		return update;
	}
	
	/**
	 * Changes the description of the notice that shares the item's code, or else appends a new
	 * notice copying the code, category and headline. For example, an item with code A12 that has
	 * no notice yet yields a new entry A12 whose description is the given text.
	 */
	public boolean updateNoticeItem(TravelItem travelItem, String notice) {
		TravelItem noticeitem = getNoticeItemByTravelItem(travelItem);
		
		if (noticeitem != null) { // reuse existing Notice
			Log.d("Notice", "update Notice "+notice+" - "+noticeitem.getCode() );
			
			// The change is made on the cached element itself, so writing mNoticeList back saves
			// it.
			noticeitem.setDescription(notice);
			return updateNoticeList(mNoticeList);
		} else { // add a new Notice to list
			noticeitem = new TravelItem();
			// copy values
			noticeitem.setCode(travelItem.getCode());
			noticeitem.setCat(travelItem.getCat());
			noticeitem.setHeadline(travelItem.getHeadline());
			noticeitem.setDescription(notice);
			
			return addNoticeItem(noticeitem);
		}
	}
	
	public boolean removeNoticeItem(TravelItem item) {
		if (item != null && item.getCode() != null && getNoticeList().size() > 0) {
			// Rebuilds the list without any notice whose code equals the item's code, ignoring
			// case.
			List<TravelItem> newList = new ArrayList<TravelItem>(getNoticeList().size() - 1);
			for (TravelItem n : getNoticeList()) {
				if (!item.getCode().equalsIgnoreCase(n.getCode()))
					newList.add(n);
			}
			
			updateNoticeList(newList);
		}
		
		return false;
	}
	
	private boolean updateNoticeList(List<TravelItem> list) {
		if (mReadFailed)
			return false;
		TravelContent travelcontent = new TravelContent();
		list.size();
		travelcontent.setTravelItems(list);
	    try {
			TravelContentRepository.writeContent(mContext, mFilename, travelcontent);
			// Dropping the cache after a write makes the next getNoticeList re-read the file that
			// was just written.
			mNoticeList = null;
	    } catch (Exception ex) {
	    	Log.e(this.getClass().getName(), "failed to write notice list", ex);
	    	return false;
	    }
	    
	    return true;
	}
	
	private static final Comparator<TravelItem> CODE_COMPARE = new Comparator<TravelItem>() {
		public int compare(TravelItem object1, TravelItem object2) {
			Log.d("comare", "compare: "+object1.getCode()+" - "+object2.getCode());
			return object1.getCode().compareTo(object2.getCode());
		}
	};

}
