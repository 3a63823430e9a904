/*
 * Builds a search form at runtime from the items of a DisplayContext passed in the launching
 * Intent, then hands the filled-in context to SearchPropertiesActivity. onCreate reads the
 * TravelItem and DisplayContext extras, and init adds one inflated component per item according to
 * its screen type. Each component writes the user's input straight back into its TravelItem
 * through setContactData, setCat or setBusinessHours, so no separate collection step runs before
 * sending. The send button forwards the same context object, and the action bar menu opens entries
 * read from a raw resource.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Diese Activity wird für Suchformulare verwendet. Mit Hilfe
 * eines {@link DisplayContext}-Objektes zeigt die Activity ein Formular an, um weitere
 * Optionen für die Suche nach dem Ziel zu geben.
 * 
 * Das Objekt <code>DisplayContext</code> wird im Intent wie folgt übergeben:
 * 
 * <code>
 * 	    DisplayContext b = new DisplayContext();
 * 	    intent.putExtra("tlc.displaycontext", b);
 * </code>
 * 
 * Das Auswählen von Text aus der Liste der vorhandenen Texte funktioniert über 
 * <code>Spinner</code>-Objekte. Gespeichert wird dabei der zugehörige Wert, nicht der Text.
 */
public class SearchFormularActivity extends Activity implements OnClickListener {

	/** Titel der Activity */
	private String mTitle;

	/** Daten die die Activity verwenden soll */
	public DisplayContext mDisplayContext;

	/**
	 * Item this screen was opened for; it supplies the title and is forwarded unchanged when the
	 * form is sent.
	 */
	private TravelItem mTravelItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before any content is set, which is why both feature
		// requests come before init() calls setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 

		if (getString(R.string.hide_title).equals("yes")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			// getExtras() is used without a null check here and again below, so the launching
			// Intent must carry extras, including "tlc.travelitem" and "tlc.displaycontext".
			boolean pDisableHome_equalsHome = getIntent().getExtras().getBoolean("DISABLE_HOME");
			if (getActionBar() != null && !pDisableHome_equalsHome) {
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		
		Bundle extras = getIntent().getExtras();
		mTravelItem = (TravelItem) extras.get("tlc.travelitem");

		// A missing "tlc.travelitem" extra makes this call throw, because the headline is read
		// without a check.
		mTitle = mTravelItem.getHeadline();

		mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");

		setTitle(mTitle);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Die Activity zeichnet anhand der Daten aus dem Context ein Formular.
	 * 
	 */
	void init() {
		// The layout must already contain the send button inside search_content, because it is
		// looked up and moved further down.
		setContentView(R.layout.main_search_formular);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.search_content);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		// The items are handled in context order, so the form shows components in the order
		// getAllItems returns them; items with a null or unknown screen type add nothing.
		for(TravelItem lItem : mDisplayContext.getAllItems())
		{
			if(lItem.getScreentype() != null && lItem.getScreentype().equals("label"))
			{
				addLabel(layoutInflater, ll, lItem); 
			}
			else if(lItem.getScreentype() != null && lItem.getScreentype().equals("single"))
			{
				addSingleSelect(layoutInflater, ll, lItem);
			}
			else if(lItem.getScreentype() != null && lItem.getScreentype().equals("multiple"))
			{
				addMultipleSelect(layoutInflater, ll, lItem);
			}
			else if(lItem.getScreentype() != null && lItem.getScreentype().equals("text"))
			{
				addTextField(layoutInflater, ll, lItem, this);
			}
			else if(lItem.getScreentype() != null && lItem.getScreentype().equals("checkfree"))
			{
				addCheckField(layoutInflater, ll, lItem, this);
			}
		}
		
		// Button ans Ende des Formulars verschieben
		final Button lButton = (Button) findViewById(R.id.send);
		lButton.setOnClickListener(this);
		// Removing and re-adding the button appends it after all the components added in the loop
		// above, so it stays last in the layout.
		ll.removeView(lButton); 
		ll.addView(lButton);  
		
		setProgressBarIndeterminateVisibility(true); 
		
		// The worker thread only posts back to the UI thread to hide the progress indicator
		// switched on just before.
		new Thread(new Runnable() {    
			@Override
			public void run() {
				runOnUiThread(new Runnable() {   
					public void run() {
						setProgressBarIndeterminateVisibility(false); 
					}
				}); 
			}
		}, "Loading and calculate").start(); // thread starten

		lButton.requestFocus();
	}
	
	/**
	 * Adds a plain heading row showing the item's headline; it stores no value.
	 */
	private void addLabel(LayoutInflater pLayoutInflater, LinearLayout pLinearLayout, TravelItem pTravelItem)
	{
		View lView =  pLayoutInflater.inflate(R.layout.component_property_search_label, pLinearLayout, false);
		TextView view = (TextView)lView.findViewById(R.id.component_label);
		view.setText(pTravelItem.getHeadline());
		pLinearLayout.addView(lView);
	}
	
	/**
	 * Adds a free-text field whose whole current text is copied into the item's contact data on
	 * every change, so the item always holds the latest input.
	 */
	private void addTextField(LayoutInflater pLayoutInflater, LinearLayout pLinearLayout, final TravelItem pTravelItem, final Activity pActivity)
	{
		View lView =  pLayoutInflater.inflate(R.layout.component_property_search_textfield, pLinearLayout, false);
		
		final EditText aEditText = (EditText)lView.findViewById(R.id.component_textfiled);
		aEditText.addTextChangedListener(new TextWatcher() {
 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				pTravelItem.setContactData(s.toString());			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		aEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is forced open when the field gains focus and hidden again with its
				// window token when focus leaves.
				if(v.equals(aEditText))
				{
					if (hasFocus) { 
					    InputMethodManager imm = (InputMethodManager)pActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
					    imm.showSoftInput(aEditText, InputMethodManager.SHOW_FORCED); 
					} 
					else 
					{ 
					    InputMethodManager imm = (InputMethodManager)pActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
					    imm.hideSoftInputFromWindow(aEditText.getWindowToken(), 0); 
					}
				}
				
			}
		});
		
		
		TextView lHeadline = (TextView)lView.findViewById(R.id.component_textfiled_headline);
		lHeadline.setText(pTravelItem.getHeadline());
		pLinearLayout.addView(lView);
	}
	
	/**
	 * Adds a check-in picker made of an arrival date button, a nights spinner, a computed
	 * departure label and a checkbox. The contact data uses the form year#month#day#nights, where
	 * month is the zero-based Calendar.MONTH value, and it is preset to today with one night so
	 * the spinner handler below always finds four fields.
	 */
	private void addCheckField(LayoutInflater pLayoutInflater, LinearLayout pLinearLayout, final TravelItem pTravelItem, final Activity pActivity)
	{
		View lView =  pLayoutInflater.inflate(R.layout.component_property_search_checkfree, pLinearLayout, false);
		
		final Button aArrivalButton = (Button)lView.findViewById(R.id.component_arrival_value);    
		final TextView aDepartureTextView = (TextView)lView.findViewById(R.id.component_departure_value);    
		final Spinner aSpinner= (Spinner)lView.findViewById(R.id.component_night_spinner);
		final Calendar cArrival = Calendar.getInstance();
		final Calendar cDeparture = Calendar.getInstance();

		// Format: Jahr#Monat#Tag#Nächte
		pTravelItem.setContactData(cArrival.get(Calendar.YEAR)+"#"+cArrival.get(Calendar.MONTH)+"#"+cArrival.get(Calendar.DAY_OF_MONTH) + "#" + "1");
		 
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		// The formatter uses the device's short date format; the arrival button starts out showing
		// today.
		dateFormat.format(cArrival.getTime());
		
		aArrivalButton.setText(dateFormat.format(cArrival.getTime()));
		
		aArrivalButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The dialog opens on the date already stored in the contact data, not just today,
				// so a date picked earlier is shown again.
				if(pTravelItem.getContactData() != null && pTravelItem.getContactData().length() > 0)
				{
					String[] lSplit = pTravelItem.getContactData().split("#");
					cArrival.set(Integer.parseInt(lSplit[0]), Integer.parseInt(lSplit[1]), Integer.parseInt(lSplit[2]));
				}
				
				int year = cArrival.get(Calendar.YEAR);
				int month = cArrival.get(Calendar.MONTH);
				int day = cArrival.get(Calendar.DAY_OF_MONTH);
				
				DatePickerDialog lDatePickerDialog = new DatePickerDialog(pActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Spinner position 0 stands for one night, so the night count is the
						// position plus one.
						int night = aSpinner.getSelectedItemPosition() + 1 ;  
 						cArrival.set(year, monthOfYear, dayOfMonth);       
						// The departure day is arrival day plus nights; with day 30 and 2 nights
						// it is set to day 32, which the lenient Calendar rolls into the following
						// month.
						cDeparture.set(year, monthOfYear, dayOfMonth + night);       
						aArrivalButton.setText(dateFormat.format(cArrival.getTime())); 
						aDepartureTextView.setText(dateFormat.format(cDeparture.getTime()));
						
						pTravelItem.setContactData(year + "#" + monthOfYear+ "#"+ dayOfMonth+"#" + night);
					}
				},year, month, day); 
				
				lDatePickerDialog.show();
			}
		});
		                       
		// The night choices come from the search_formular_night_array resource, and their order
		// gives the night count by position.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.search_formular_night_array,android.R.layout.simple_spinner_item); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aSpinner.setAdapter(adapter);
		aSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int night = position + 1 ;
				
				// The arrival date is read back from the stored contact data, so it must already
				// hold year#month#day, which the preset above provides.
				String[] lSplit = pTravelItem.getContactData().split("#");
				
				cDeparture.set(Integer.parseInt(lSplit[0]), Integer.parseInt(lSplit[1]), Integer.parseInt(lSplit[2]) + night);       
				
				// Only the night count changes here; the arrival part is rebuilt from cArrival,
				// the calendar set when the picker last confirmed a date, or today before that.
				pTravelItem.setContactData(cArrival.get(Calendar.YEAR)+"#"+cArrival.get(Calendar.MONTH)+"#"+cArrival.get(Calendar.DAY_OF_MONTH) + "#" + night);
				aDepartureTextView.setText(dateFormat.format(cDeparture.getTime()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		 
		
		final CheckBox aCheckBox = (CheckBox)lView.findViewById(R.id.component_checkbox);
		aCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the checkbox state as the text "true" or "false" in the item's business
				// hours field, not as a boolean.
				if(isChecked)
				{
					pTravelItem.setBusinessHours("true");
				}   
				else
				{
					pTravelItem.setBusinessHours("false");
				}
			}
		});    
		
		TextView lHeadline = (TextView)lView.findViewById(R.id.component_checkfree_headline);   
		lHeadline.setText(pTravelItem.getHeadline());
		pLinearLayout.addView(lView);
	}
	
	/**
	 * Adds a dropdown whose first entry is the "no selection" text, followed by the '#'-separated
	 * labels from the item's description.
	 */
	private void addSingleSelect(LayoutInflater pLayoutInflater, final LinearLayout pLinearLayout, final TravelItem pTravelItem)
	{
		View lView =  pLayoutInflater.inflate(R.layout.component_property_search_single_select, pLinearLayout, false);
		
		Spinner spinner = (Spinner)lView.findViewById(R.id.component_single_select);
		
		String lValue = getString(R.string.search_formular_select_no) + "#" + pTravelItem.getDescription();
		String[] lSplit = lValue.split("#");
		
		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lSplit);  
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("SearchFormularActivity", "SearchFormularActivity: onItemSelected - Index: " + position);
				// Position p above zero maps to getTypes()[p-1], so labels and types must line up
				// index by index; with description "A#B" and types {"a","b"}, position 2 stores
				// "b".
				String[] lValues = pTravelItem.getTypes();       
				// Eintrag 0 ist "keine Auswahl"
				if( position != 0)
				{
					pTravelItem.setContactData(lValues[position-1]);
				}
				else
				{
					// Choosing the "no selection" entry clears the contact data to an empty
					// string.
					pTravelItem.setContactData("");   
				}
			}  

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				  
			}
		});

		TextView view = (TextView)lView.findViewById(R.id.component_single_select_headline);
		view.setText(pTravelItem.getHeadline());
		pLinearLayout.addView(lView);
	}
	
	/**
	 * Adds a button that opens a multiple-choice dialog over the '#'-separated labels in the
	 * description and keeps both the checked states and the chosen values in the item.
	 */
	private void addMultipleSelect(LayoutInflater pLayoutInflater, final LinearLayout pLinearLayout, final TravelItem pTravelItem)
	{
		final View aView =  pLayoutInflater.inflate(R.layout.component_property_search_multiple_select, pLinearLayout, false);  
		
		Button button = (Button)aView.findViewById(R.id.btn_select);
		// One builder is shared by every click; title, items and button are set again each time
		// before a new dialog is created.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				builder.setTitle(pTravelItem.getHeadline()); 
				
				final String[] filter_names = pTravelItem.getDescription().split("#");
				
				String [] lValues = null;  
				
				// Boolean Feld wird vom Action Listener gespeichert
				if(pTravelItem.getCat() != null)
				{
					// Earlier choices are kept in the cat field as '#'-separated "true"/"false"
					// entries, one per label, and restore the check marks when the dialog opens
					// again.
					lValues = pTravelItem.getCat().split("#");
					Log.d("SearchFormular", "Filter selected: " + pTravelItem.getCat());
				}
				
				// Every box starts unchecked when no choices were saved yet.
				final boolean[] filterSet = new boolean[filter_names.length];
				
				for (int i = 0; i < filterSet.length; i++) 
				{
					if(lValues != null)
					{
						filterSet[i] = Boolean.parseBoolean(lValues[i]);
					}
					else
					{
						filterSet[i] = false;  
					}
				}
								
				// der Dialog aktualisiert filterSet selbst
				builder.setMultiChoiceItems(filter_names, filterSet,
				       new DialogInterface.OnMultiChoiceClickListener() {
				           // No handling is needed here because the dialog writes the new states
				           // into filterSet itself.
				           public void onClick(DialogInterface dialog, int which,
				                   boolean isChecked) {
				           }
				       });
				
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialogInterface, int which) {
				    	
				    	// Both fields are cleared first and then rebuilt by appending, so nothing
				    	// from an earlier choice carries over.
				    	pTravelItem.setCat("");  
				    	pTravelItem.setContactData("");  
				    	
				    	String[] lValues = pTravelItem.getTypes();
				    	
				    	StringBuffer buffer = new StringBuffer();
				    	// With labels A#B#C and the first and third checked, the contact data
				    	// becomes "a#c#" from the types, cat becomes "true#false#true#" and the
				    	// summary reads "A, C".
				    	for (int i = 0; i < filterSet.length; i++) {
				    		if(filterSet[i])  
							{
								pTravelItem.setContactData(pTravelItem.getContactData()+lValues[i]+"#");
								if(buffer.length() > 0 )
								{
									buffer.append(", ");
								}
								buffer.append(filter_names[i]);
							}
				    		pTravelItem.setCat(pTravelItem.getCat()+filterSet[i]+"#");
				        }
				    	
				    	TextView view = (TextView)aView.findViewById(R.id.component_multiple_select_slected);
				    	// The summary line is shown only when at least one entry is checked and is
				    	// hidden otherwise.
				    	if(buffer.length() > 0 )
				    	{
				    		view.setText(buffer.toString());
				    		view.setVisibility(View.VISIBLE);
				    	
				    	}
				    	else
				    	{
				    		view.setVisibility(View.GONE);
				    	}
				    }
				});
								
				final AlertDialog alert = builder.create();        
				alert.show();  
				
			}
		});
		
		TextView view = (TextView)aView.findViewById(R.id.component_multiple_select_headline);
		view.setText(pTravelItem.getHeadline());
		
		pLinearLayout.addView(aView);
	}

	void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub); 
		stub.setLayoutResource(R.layout.footer_text);
		View inflated = stub.inflate();

		TextView footerText = (TextView) inflated.findViewById(R.id.footer_text);
		footerText.setText(mTitle);

		FooterHelper.adaptHome(this, inflated);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the send button is handled; this activity is also its click listener.
		case R.id.send:
			Log.d("SearchFormular", "SearchFormular: button klick");
			// The result screen gets the same context whose items the form components wrote into,
			// plus the fixed query "hotel".
			Intent lIntent = new Intent(this, SearchPropertiesActivity.class);
			lIntent.putExtra("tlc.travelitem", mTravelItem);
			lIntent.putExtra("tlc.displaycontext", mDisplayContext);
			lIntent.putExtra("query", "hotel");  
			startActivity(lIntent);
			
			// Each item of the context is written to the debug log after the next screen is
			// started.
			Iterator<TravelItem > lIterator = mDisplayContext.getAllItems().iterator();
			while (lIterator.hasNext()) 
			{
				TravelItem lTravelItem = lIterator.next();
				Log.d("SearchFormular", "SearchFormular Item: "+ lTravelItem.toString() );
			}
			
			
			break;
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.travel_menu_actionbar, menu);

		// The search action is hidden on this screen, while the nearby and booking entries are
		// shown.
		MenuItem item = menu.findItem(R.id.action_bar_search);
		item.setVisible(false);

		item = menu.findItem(R.id.menu_in_der_naehe);
		item.setVisible(true);

		item = menu.findItem(R.id.menu_buchen);
		item.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home/up button just closes this form and returns to the previous screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == R.id.menu_buchen) {
			try {
				// Booking and nearby entries are both looked up by content code in the
				// action_bar_items raw resource and opened through DisplayController; any failure
				// there is only printed and the form stays open.
				TravelContent travelContent = TravelContentRepository.readContent(getResources(), R.raw.action_bar_items, null);
				TravelItem travelItem = travelContent.getTravelItemFromContentCode("menu_buchen");
				startActivity(DisplayController.handle(this, getApplicationContext(), travelItem));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item.getItemId() == R.id.menu_in_der_naehe) {
			try {
				TravelContent travelContent = TravelContentRepository.readContent(getResources(), R.raw.action_bar_items, null);
				TravelItem travelItem = travelContent.getTravelItemFromContentCode("menu_in_der_naehe");
				startActivity(DisplayController.handle(this, getApplicationContext(), travelItem));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The superclass is called for every item, including those handled above.
		return super.onMenuItemSelected(featureId, item);
	}
}
