/*
 * Holds one serializable set of travel content: an optional intro item plus the list of travel
 * items, with lookups over that list. Items are found by their code, their code array, their file,
 * their first content code, or their reference file and id. One item can be replaced or removed by
 * a shared code, and toString joins all items in TLC text form. Apart from the accessors,
 * getGeoTravelItems and toString, every method walks travelItems directly and needs it to be set
 * first.
 */
package com.wellatix.android.guide.tlc;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TravelContent implements Serializable{
	private static final long serialVersionUID = 1L;
	private TravelItem introItem = null;
	private List<TravelItem> travelItems = null;

	public List<TravelItem> getTravelItems() {
		return travelItems;
	}
	public void setTravelItems(List<TravelItem> travelItems) {
		this.travelItems = travelItems;
	}
	
	public TravelItem getIntroItem() {
		return introItem;
	}
	public void setIntroItem(TravelItem introItem) {
		this.introItem = introItem;
	}
	
	/**
	 * Compares every code of every item with every requested code and adds the item once for each
	 * equal pair, so an item with codes X and Y, queried with X and Y, appears twice.
	 */
	public List<TravelItem> getTravelItemsFromCode(String[] codeArray){
		List<TravelItem> ItemsMatched = new ArrayList<TravelItem>(10);
		int maxCount = new Integer(travelItems.size());
		int i;
		for(TravelItem myItem:travelItems){
			String[] itemCodes = myItem.getCodes();
			
			for(i=0;i<itemCodes.length;i++){
				for(int j=0;j<codeArray.length;j++){
					if (itemCodes[i].equals(codeArray[j])){
						ItemsMatched.add(myItem);
					}
				}
			} 
		}
		return ItemsMatched;
	}
	
public List<TravelItem> getTravelItemsFromFile(String myFileName){
	List<TravelItem> ItemsMatched = new ArrayList<TravelItem>(10);
	String myItemFile = null;
	Log.d("MyGuide", "looking for Items with file = " + myFileName);
	for(TravelItem myItem:travelItems){
     myItemFile = myItem.getFile();
        Log.d("MyGuide", "ItemFile: " + myItemFile);
        if(myItemFile != null){
        	if(myItemFile.equals(myFileName)){
        			ItemsMatched.add(myItem);
        	}
        }	
	}
	return ItemsMatched;
}	

/**
 * Replaces the first item in list order that shares any code with the given item, and reports
 * whether one was found; the position to replace comes from indexOf.
 */
public boolean setTravelItemByCode(TravelItem myTravelItem){
	String[] codeArray = myTravelItem.getCodes();

	int maxCount = new Integer(travelItems.size());
	//replace the Item with the TravelItem
	int itemsMatched=0;

	Iterator iterator = travelItems.iterator();
	while(iterator.hasNext() && itemsMatched<maxCount){
		TravelItem myItem = (TravelItem) iterator.next();
		String[] itemCodes = myItem.getCodes();
		for(int i=0;i<itemCodes.length;i++){
			for(int j=0;j<codeArray.length;j++){
				if (itemCodes[i].equals(codeArray[j])){
					int itemPosition = travelItems.indexOf(myItem);
					travelItems.set(itemPosition,myTravelItem);
					return true;
				}
			}
		}
	}
	return false;
}

public boolean deleteTravelItemByCode(TravelItem myTravelItem){
	String[] myItemCodes = myTravelItem.getCodes();
	int maxCount = new Integer(travelItems.size());
	//remove the first Item sharing a code with the TravelItem
	int itemsMatched=0;

	Iterator iterator = travelItems.iterator();
	while(iterator.hasNext() && itemsMatched<maxCount){
		TravelItem myItem = (TravelItem) iterator.next();
		String[] itemCodes = myItem.getCodes();
		for(int i=0;i<itemCodes.length;i++){
			for(int j=0;j<myItemCodes.length;j++){
				if (itemCodes[i].equals(myItemCodes[j])){
					int itemPosition = travelItems.indexOf(myItem);
					travelItems.remove(itemPosition);
					// Returning right after the removal means the iterator is never advanced over
					// the changed list.
					return true;
				}
			}
		}
	}
	return false;
}

	public List<TravelItem> getGeoTravelItems() {
		List<TravelItem> geoItems = new ArrayList<TravelItem>(10);
		if (travelItems != null)
			for (TravelItem tempItem : travelItems) {
				if (tempItem.hasLocation())
					geoItems.add(tempItem);
			}
		return geoItems;
	}
	
	/**
	 * Matches codes exactly and case-sensitively, unlike the case-insensitive lookups in the
	 * repositories.
	 */
	public TravelItem getTravelItemFromCode(String queryCode){
		for (TravelItem t : travelItems){
			if(t.getCode() != null ){
				if (t.getCode().equals(queryCode))
					return t;
			}
		}	
		return null;
	}
	
	/**
	 * Only the first of each item's content codes is compared with cCode.
	 */
	public TravelItem getTravelItemFromContentCode(String cCode){
		for (TravelItem t : travelItems){
			if(t.getContentcodes() != null ){
				String[] ccArray = t.getContentcodes();
				if(ccArray.length > 0){
					if (t.getContentcodes()[0].equals(cCode))
						return t;
				}
			}
		}	
		return null;
	}
	

	/**
	 * Returns an empty string when travelItems is null, even if an intro item is set; otherwise
	 * the intro, if there is one, comes first.
	 */
	public String toString(){
		StringBuffer retCode = new StringBuffer();
		if (travelItems != null){
			if (introItem != null)
				retCode.append(introItem.toTlcString());
			for (TravelItem t : travelItems){
				retCode.append(t.toTlcString());
			}	
		}
		return retCode.toString();
	}

	/**
	 * Both the reference file and the reference id must be non-null and equal to the arguments.
	 */
	public TravelItem getTravelItemFromRef(String refFile, String refId) {
		for (TravelItem t : travelItems){
			if(t.getRefFile() != null && t.getRefFile().equals(refFile) 
					&& t.getRefId() != null && t.getRefId().equals(refId))
				return t;
		}	
		return null;
	}
	
}
