/*
 * Shows a form of the comment author's contact details, pre-filled from a private
 * SharedPreferences file, and writes the edited values back to that file when confirmed. init runs
 * once from onCreate: it loads each stored value into a field, then copies the fields into the
 * text boxes and checks the matching gender radio button. onConfirmClicked reads every box back
 * into the fields, runs one save method per field, each of which commits its own key, and then
 * closes the activity. The gender choice is also committed at once from onRadioButtonClicked, so
 * it persists even if the screen is left without confirming.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Activity-Class to input the users contact data
 */
public class PublishCommentContactDataActivity extends Activity {
  
  /**
   * Name of the preferences file; the payment data screen uses the same string, so keys such as
   * author_comment_email and the first and last name are shared between both screens.
   */
  private final String SHARED_PREFERENCES_FILENAME = "publishCommentSharedPreferences";
  
  /**
   * Working copies of the stored values: loaded in init, overwritten from the form in
   * onConfirmClicked, and read by the matching save method.
   */
  private String mAuthorName;
  private String mAuthorEmail;
  private String mAuthorFirstname;
  private String mAuthorLastname;
  private String mAuthorStreet;
  private String mAuthorPlz;
  private String mAuthorCity;
  private String mAuthorLand;
  /**
   * Holds "male", "female" or "unspecified" once a choice has been made; it holds an empty string
   * when nothing was stored.
   */
  private String mAuthorGender;
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }
    
  /**
   * Loads the layout
   */
  private void init() {
    // The layout must be set before any findViewById call below, otherwise the lookups have no
    // views to find.
    setContentView(R.layout.main_publish_comment_contactdata);

    // Every getter falls back to "" for a missing key, so on a first start each field is an empty
    // string.
    mAuthorName = getSavedAuthorName();
    mAuthorEmail = getSavedAuthorEmail();
    mAuthorFirstname = getSavedAuthorFirstname();
    mAuthorLastname = getSavedAuthorLastname();
    mAuthorStreet = getSavedAuthorStreet();
    mAuthorPlz = getSavedAuthorPlz();
    mAuthorCity = getSavedAuthorCity();
    mAuthorLand = getSavedAuthorLand();
    mAuthorGender = getSavedAuthorGender();
    
    // The stored value selects the radio button; any other value, such as the empty default,
    // leaves all three unchecked.
    if ( mAuthorGender.equals("male") ) ((RadioButton)findViewById(R.id.radio_male)).setChecked(true);
    else if ( mAuthorGender.equals("female") ) ((RadioButton)findViewById(R.id.radio_female)).setChecked(true);
    else if ( mAuthorGender.equals("unspecified") ) ((RadioButton)findViewById(R.id.radio_unspecified)).setChecked(true);
    
    ((EditText) findViewById(R.id.author_comment_firstname_editText)).setText(mAuthorFirstname);
    ((EditText) findViewById(R.id.author_comment_lastname_editText)).setText(mAuthorLastname);
    ((EditText) findViewById(R.id.author_comment_street_editText)).setText(mAuthorStreet);
    ((EditText) findViewById(R.id.author_comment_plz_editText)).setText(mAuthorPlz);
    ((EditText) findViewById(R.id.author_comment_city_editText)).setText(mAuthorCity);
    ((EditText) findViewById(R.id.author_comment_land_editText)).setText(mAuthorLand);
    ((EditText) findViewById(R.id.author_comment_email_editText)).setText(mAuthorEmail);
    ((EditText) findViewById(R.id.author_comment_name_editText)).setText(mAuthorName);
  
  }

  /**
   * Collects the whole form and persists it; the view argument is not used.
   */
  public void onConfirmClicked ( View view ) {
    
    // Each box is read back in full, so a box cleared by the user is stored as an empty string.
    mAuthorFirstname = ((EditText) findViewById(R.id.author_comment_firstname_editText)).getText().toString();
    mAuthorLastname = ((EditText) findViewById(R.id.author_comment_lastname_editText)).getText().toString();
    mAuthorStreet = ((EditText) findViewById(R.id.author_comment_street_editText)).getText().toString();
    mAuthorPlz = ((EditText) findViewById(R.id.author_comment_plz_editText)).getText().toString();
    mAuthorCity = ((EditText) findViewById(R.id.author_comment_city_editText)).getText().toString();
    mAuthorLand = ((EditText) findViewById(R.id.author_comment_land_editText)).getText().toString();

    mAuthorEmail = ((EditText) findViewById(R.id.author_comment_email_editText)).getText().toString();
    mAuthorName = ((EditText) findViewById(R.id.author_comment_name_editText)).getText().toString();
    
    // The three checks run in sequence. If none is checked, the value loaded in init or set by
    // onRadioButtonClicked is kept; if several were checked, the last one tested, unspecified,
    // would win.
    if ( ((CompoundButton)findViewById(R.id.radio_male)).isChecked() ) mAuthorGender = "male";
    if ( ((CompoundButton)findViewById(R.id.radio_female)).isChecked() ) mAuthorGender = "female";
    if ( ((CompoundButton)findViewById(R.id.radio_unspecified)).isChecked() ) mAuthorGender = "unspecified";
    
    // Each save call opens its own editor and commits synchronously, so nine separate writes
    // happen here, one per key.
    saveAuthorFirstname();
    saveAuthorLastname();
    saveAuthorStreet();
    saveAuthorPlz();
    saveAuthorCity();
    saveAuthorLand();
    saveAuthorEmail();
    saveAuthorName();
    saveAuthorGender();
        
    // finish runs only after all nine commits have returned, so the values are stored before the
    // screen closes.
    finish();
  
  }
  
  /**
   * Reads one key from the shared file and returns "" when it was never saved; the other
   * getSavedAuthor methods follow the same pattern with their own keys.
   */
  private String getSavedAuthorName() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_name", "" );
    return result;
  }
  
  /**
   * Writes the current field value under its key and commits synchronously; the other save methods
   * repeat this pattern with their own field and key.
   */
  private void saveAuthorName() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_name", mAuthorName );
    editor.commit();
  }
  
  private String getSavedAuthorEmail() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_email", "" );
    return result;
  }
  
  private void saveAuthorEmail() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_email", mAuthorEmail );
    editor.commit();
  }
  
  private String getSavedAuthorFirstname() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_firstname", "" );
    return result;
  }
  
  private void saveAuthorFirstname() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_firstname", mAuthorFirstname );
    editor.commit();
  }
  
  private String getSavedAuthorLastname() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_lastname", "" );
    return result;
  }
  
  private void saveAuthorLastname() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_lastname", mAuthorLastname );
    editor.commit();
  }
  
  private String getSavedAuthorStreet() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_street", "" );
    return result;
  }
  
  private void saveAuthorStreet() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_street", mAuthorStreet );
    editor.commit();
  }
  
  private String getSavedAuthorPlz() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_plz", "" );
    return result;
  }
  
  private void saveAuthorPlz() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_plz", mAuthorPlz );
    editor.commit();
  }
  
  private String getSavedAuthorCity() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_city", "" );
    return result;
  }
  
  private void saveAuthorCity() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_city", mAuthorCity );
    editor.commit();
  }
  
  private String getSavedAuthorLand() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_land", "" );
    return result;
  }
  
  private void saveAuthorLand() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_land", mAuthorLand );
    editor.commit();
  }
  
  private String getSavedAuthorGender() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_gender", "" );
    return result;
  }
  
  private void saveAuthorGender() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_gender", mAuthorGender );
    editor.commit();
  }
  
  /**
   * Handler for the three gender radio buttons. A newly checked button sets the gender and commits
   * it at once, so the choice survives even without confirming; an unchecked event or any other
   * view id changes nothing.
   */
  public void onRadioButtonClicked(View view) {
    // The view is cast directly, so this handler may only be attached to RadioButton views.
    boolean checked = ((RadioButton) view).isChecked();
    
    switch(view.getId()) {
        case R.id.radio_male:
            if (checked) {
              mAuthorGender = "male";
              saveAuthorGender();
            }
            break;
        case R.id.radio_female:
            if (checked) {
              mAuthorGender = "female";
              saveAuthorGender();
            }
            break;
        case R.id.radio_unspecified:
          if (checked) {
            mAuthorGender = "unspecified";
            saveAuthorGender();
          }
          break;
    }
}

}
