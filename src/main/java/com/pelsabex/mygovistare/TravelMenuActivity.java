/*
 * Adds a sort action to the travel list screen. When a plist named after the current content
 * exists, onCreateOptionsMenu parses it into parallel lists of titles and sort definitions and
 * shows the sort item. Choosing that item opens a dialog of those titles. onClick applies the
 * chosen entry either as distance sorting or as a fixed order taken from a comma-separated list of
 * item codes. The list starts out sorted by distance, as set in initAdapter.
 */
package com.pelsabex.mygovistare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TravelMenuActivity extends com.wellatix.android.guide.TravelMenuActivity implements DialogInterface.OnClickListener {
	
    /**
     * Dialog labels and sort definitions share indexes: title n in sortsKeys belongs to SortItem
     * n, which is how a dialog position picks its item.
     */
    private Vector<String> sortsKeys = new Vector<String>();
	private Vector<SortItem> sortsItems = new Vector<SortItem>();
	/**
	 * One sort option: type names the sort kind, and only distance is acted on; codeList holds
	 * comma-separated item codes.
	 */
	private class SortItem {
		String type;
		String codeList;
		public SortItem(String type, String codeList) {
			super();
			this.type = type;
			this.codeList = codeList;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getCodeList() {
			return codeList;
		}
		public void setCodeList(String codeList) {
			this.codeList = codeList;
		}
	}
	
	/**
	 * Holds the last dialog result; after OK it holds BUTTON_POSITIVE, which is -1.
	 */
	int currentSortIndex = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.travel_menu_actionbar, menu);
		menu.findItem(R.id.action_bar_search).setVisible(false);
		menu.findItem(R.id.action_bar_map).setVisible(this.mMapItem);	
		// The plist is parsed again each time the menu is created; both vectors are cleared first
		// so entries do not repeat when the menu is rebuilt.
		String idName = mDisplayContext.getmSourceTravelItem().getContent();
		
		// The source item's content name selects the file; content named tours reads tours.plist
		// in the content-code folder.
		if (TravelContentRepository.doesFileExist(this, idName + ".plist")) {
			Log.d("VP", "sort found one "+idName);
			sortsKeys.clear();
			sortsItems.clear();
			parseSortPlist(idName);
			// The sort entry becomes visible only when at least one dict with a title was found.
			if (sortsKeys.size() > 0) {
				menu.findItem(R.id.action_bar_sort).setVisible(true);
			}
		}
		return true;
	}

	@Override    
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_bar_sort) {    	
			showSortPopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void parseSortPlist(String idName) {
        try {
            String lContentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
            File lFile = new File(this.getFilesDir(), lContentCode + "/" + idName + ".plist");
            InputStream inputStream = new FileInputStream(lFile);
            try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream, null);
            doc.getDocumentElement().normalize();

            // Every array element is scanned at any depth, and only its direct dict children
            // become sort options.
            NodeList nodeLst = doc.getElementsByTagName("array");
            for (int s = 0; s < nodeLst.getLength(); s++) {
                Log.d("VP", "sort PLIST: " + nodeLst.item(s).getNodeName());
                
                Node fstNode = nodeLst.item(s);
               
               
                NodeList fstNmElmntLst = fstNode.getChildNodes();
                for (int nn = 0; nn < fstNmElmntLst.getLength(); nn++) {
                  Log.d("VP", "sort PLIST:    " + fstNmElmntLst.item(nn).getNodeName() +" -> " + fstNmElmntLst.item(nn).getNodeValue());
                  if (fstNmElmntLst.item(nn).getNodeName().equals("dict")) {
                  NodeList dictLst =  fstNmElmntLst.item(nn).getChildNodes();
                  String type = null;
      			  String codeList = null;
      			  String title = null;
                  // The default parser keeps whitespace text nodes, so a dict's children alternate
                  // between key element, whitespace and value element. Text nodes have no first
                  // child and are skipped. A key's value is two positions later: <key>title</key>,
                  // a newline, then <string>By name</string> gives the title By name.
                  for (int kk = 0; kk <  dictLst.getLength(); kk++) {	
                	if(dictLst.item(kk).getFirstChild() != null) {
                	// A key whose text is key supplies the type, such as distance.
                	if (dictLst.item(kk).getFirstChild().getNodeValue().equals("key")) {
                		type = valueAt(dictLst, kk+2);
                		Log.d("VP", "sort PLIST:          TYPE "+type);
                	}
                	if (dictLst.item(kk).getFirstChild().getNodeValue().equals("title")) {
                		title = valueAt(dictLst, kk+2);
                		Log.d("VP", "sort PLIST:          TITLE "+title);
                	}
                	if (dictLst.item(kk).getFirstChild().getNodeValue().equals("items")) {
                		codeList = valueAt(dictLst, kk+2);
                		Log.d("VP", "sort PLIST:          ITEMS "+codeList);
                	}
                	}
                  }
                  // A title and its SortItem are added together, so a dict without a title is
                  // skipped and later indexes stay aligned.
                  if (title != null) {
                      sortsKeys.add(title);
                      sortsItems.add(new SortItem(type, codeList));
                  }
                  }
                }
                if (nodeLst.item(s).getNodeName().equals("dict")) {
                    Log.d("VP", "sort PLIST: found dict");
                }
            }
            } finally {
                // Closing in finally releases the file even when parsing throws.
                inputStream.close();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns null when the index is past the end of the list or the node has no child, so a key
	 * at the end of a dict yields null instead of throwing.
	 */
	private String valueAt(NodeList lst, int index) {
		Node node = lst.item(index);
		if (node == null || node.getFirstChild() == null) {
			return null;
		}
		return node.getFirstChild().getNodeValue();
	}
	
	private void showSortPopup() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.menu_list_sort));

        // Clicking a dialog item calls onClick with its position, and the OK button calls it with
        // BUTTON_POSITIVE.
        String[] keys = new String[sortsKeys.size()];
        sortsKeys.toArray(keys);
        alertDialog.setItems(keys, this);
        alertDialog.setPositiveButton("OK", this);
        alertDialog.create().show();
	}
  

	@Override
	public void initAdapter() {
		// Once the adapter exists, distance sorting is the default order, with this activity as
		// the adapter's callback.
		super.initAdapter();	
		if (mListAdapter != null) {
			mListAdapter.setCallback(this);
			mListAdapter.setSortByDistance(true);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		currentSortIndex = which;
		// OK only records the value; any other value is a list position and is used directly as
		// the sortsItems index.
		if(currentSortIndex != DialogInterface.BUTTON_POSITIVE) {	
			SortItem item = sortsItems.get(currentSortIndex);
			Log.d("which", "sort currentSortIndex "+currentSortIndex+" "+item.getType()+" "+item.getCodeList());	
			
			// Distance sorting is switched off first, so only the distance branch turns it back
			// on.
			mListAdapter.setSortByDistance(false);
			// A sort item without a type falls through to its code list.
			if ("distance".equals(item.getType())) {
				mListAdapter.setCallback(this);
				mListAdapter.setSortByDistance(true);
				mListAdapter.updateBestProvider();
				mListAdapter.notifyDataSetChanged();
				setListAdapter(mListAdapter);
			} else {
			  if (item.getCodeList() != null) {
				  List<TravelItem> items = new ArrayList<TravelItem>();
				  // Codes are looked up one by one in the current display context: a12,b7 gives
				  // the items for a12 and b7 in that order, and unknown codes are dropped.
				  String[] codeArray = item.getCodeList().split(",");          
				  for (int kk=0; kk < codeArray.length; kk++) {
					  TravelItem lTravelItem = this.mDisplayContext.getItemFromCode(codeArray[kk]);
				      if (lTravelItem != null) {
		   			      items.add(lTravelItem);
				      }
				  }
		                
				  // If no code matched, the list keeps its current contents.
				  if (items.size() > 0) {
					  mListAdapter.clear();
					  mListAdapter.addAll(items);	
					  mListAdapter.notifyDataSetChanged();
					  setListAdapter(mListAdapter);
				  }                
			  }
			}
	    }	
	}   
}
