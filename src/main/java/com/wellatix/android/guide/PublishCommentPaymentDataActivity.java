/*
 * Lets the comment author choose between PayPal and bank payment by IBAN and BIC, showing only the
 * layout of the chosen method and pre-filling its fields from the same preferences file the
 * contact data screen uses. init and onRadioButtonClicked both switch the visible layout and
 * reload the stored values of the chosen method, and the radio handler also commits the choice at
 * once. onConfirmClicked saves the method and then only the fields of that method before
 * finishing, so the stored values of the other method stay as they were. Both flags are stored as
 * the strings "true" and "false".
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Activity-Class to collect the users payment data
 */

public class PublishCommentPaymentDataActivity extends Activity {
  
  /**
   * Same file name as the contact data screen, so the email entered here is the same stored value
   * as the contact email, and the payment owner can fall back to that screen's names.
   */
  private final String SHARED_PREFERENCES_FILENAME = "publishCommentSharedPreferences";
  
  /**
   * True when PayPal is the selected method.
   */
  private boolean mAuthorIsPaypalPayment;
  /**
   * Mirrors the checkbox that marks the entered email as the PayPal account.
   */
  private boolean mAuthorIsPayPalEmail; 
  
  private String mAuthorEmail;
  /**
   * Bank values, loaded and saved only while the IBAN option is active.
   */
  private String mAuthorPaymentOwner;
  private String mAuthorIBAN;
  private String mAuthorBIC;
  
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }
    
  /**
   * Loads the layout
   */
  private void init() {
     setContentView(R.layout.main_publish_comment_paymentdata);
     
     // With no stored choice the getter returns true, so a first visit opens with PayPal selected.
     mAuthorIsPaypalPayment = getSavedAuthorIsPaypalPayment();
     if ( mAuthorIsPaypalPayment ) {
       ((RadioButton)findViewById(R.id.radio_paypal)).setChecked(true);
       findViewById(R.id.paypal_layout).setVisibility(View.VISIBLE);
       findViewById(R.id.iban_layout).setVisibility(View.GONE);
       
       // Only the PayPal values are loaded in this branch; the bank fields keep their initial null
       // until the IBAN branch or the IBAN radio handler loads them.
       mAuthorEmail = getSavedAuthorEmail();
       mAuthorIsPayPalEmail = getSavedAuthorIsPayPalEmail();
       
       ((EditText)(findViewById(R.id.author_comment_email_editText))).setText(mAuthorEmail);
       ((CheckBox)findViewById(R.id.author_comment_ispaypal_email_checkbox)).setChecked(mAuthorIsPayPalEmail);
     }
     else {
       findViewById(R.id.paypal_layout).setVisibility(View.GONE);
       findViewById(R.id.iban_layout).setVisibility(View.VISIBLE);
       ((RadioButton)findViewById(R.id.radio_iban)).setChecked(true);
       
       // The owner falls back to the stored contact names; IBAN and BIC come back as null when
       // they were never saved.
       mAuthorPaymentOwner = getSavedAuthorPaymentOwner();
       mAuthorIBAN = getSavedAuthorIban();
       mAuthorBIC = getSavedAuthorBic();
       
       ((EditText)(findViewById(R.id.author_comment_paymentowner_editText))).setText(mAuthorPaymentOwner);
       ((EditText)(findViewById(R.id.author_comment_iban_editText))).setText(mAuthorIBAN);
       ((EditText)(findViewById(R.id.author_comment_bic_editText))).setText(mAuthorBIC);
     }
     
  }
  
  public void onConfirmClicked ( View view ) {
    
    // The chosen method is saved first, whichever branch follows.
    mAuthorIsPaypalPayment = ((RadioButton)findViewById(R.id.radio_paypal)).isChecked();
    saveAuthorIsPayPalPayment();
    // Only the active method's fields are read and saved; values in the hidden layout are not
    // written.
    if ( mAuthorIsPaypalPayment ) {
      mAuthorEmail = ((EditText)(findViewById(R.id.author_comment_email_editText))).getText().toString();
      mAuthorIsPayPalEmail = ((CheckBox)findViewById(R.id.author_comment_ispaypal_email_checkbox)).isChecked();
      
      saveAuthorEmail();
      saveAuthorIsPayPalEmail();
    }
    else {
      mAuthorPaymentOwner = ((EditText)(findViewById(R.id.author_comment_paymentowner_editText))).getText().toString();
      mAuthorIBAN = ((EditText)(findViewById(R.id.author_comment_iban_editText))).getText().toString();
      mAuthorBIC = ((EditText)(findViewById(R.id.author_comment_bic_editText))).getText().toString();
      
      saveAuthorPaymentOwner();
      saveAuthorIban();
      saveAuthorBic();
    }
    
    finish();
  }
  
  /**
   * Handler for the two method radio buttons. A newly checked one swaps the layouts, reloads that
   * method's stored values into the form and commits the choice at once. Text typed since the last
   * save is replaced by the stored values, so an unsaved IBAN edit is lost after switching to
   * PayPal and back.
   */
  public void onRadioButtonClicked(View view) {
    // Is the button now either checked or unchecked?
    boolean checked = ((RadioButton) view).isChecked();
    switch(view.getId()) {
      case R.id.radio_paypal:
          if (checked) {
            findViewById(R.id.paypal_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.iban_layout).setVisibility(View.GONE); 
            
            mAuthorEmail = getSavedAuthorEmail();
            mAuthorIsPayPalEmail = getSavedAuthorIsPayPalEmail();
            
            ((EditText)(findViewById(R.id.author_comment_email_editText))).setText(mAuthorEmail);
            ((CheckBox)findViewById(R.id.author_comment_ispaypal_email_checkbox)).setChecked(mAuthorIsPayPalEmail);
            mAuthorIsPaypalPayment = true;
            saveAuthorIsPayPalPayment();
          }
          break;
      case R.id.radio_iban:
          if (checked) {         
            findViewById(R.id.paypal_layout).setVisibility(View.GONE);
            findViewById(R.id.iban_layout).setVisibility(View.VISIBLE); 
            
            mAuthorPaymentOwner = getSavedAuthorPaymentOwner();
            mAuthorIBAN = getSavedAuthorIban();
            mAuthorBIC = getSavedAuthorBic();
            
            ((EditText)(findViewById(R.id.author_comment_paymentowner_editText))).setText(mAuthorPaymentOwner);
            ((EditText)(findViewById(R.id.author_comment_iban_editText))).setText(mAuthorIBAN);
            ((EditText)(findViewById(R.id.author_comment_bic_editText))).setText(mAuthorBIC);
            mAuthorIsPaypalPayment = false;
            saveAuthorIsPayPalPayment();
          }
          break;
    }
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
  
  private String getSavedAuthorLastname() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_lastname", "" );
    return result;
  }
  
  /**
   * Stores the flag as the string "true" or "false"; getSavedAuthorIsPaypalPayment parses it back.
   */
  private void saveAuthorIsPayPalPayment() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    if ( mAuthorIsPaypalPayment ) editor.putString ( "author_comment_is_paypal_payment", "true" );
    else editor.putString ( "author_comment_is_paypal_payment", "false" );
    editor.commit();
  }
  
  /**
   * Same string encoding as the payment flag, read back by getSavedAuthorIsPayPalEmail.
   */
  private void saveAuthorIsPayPalEmail() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    if ( mAuthorIsPayPalEmail ) editor.putString ( "author_comment_is_paypal_email", "true" );
    else editor.putString ( "author_comment_is_paypal_email", "false" );
    editor.commit();
  }
  
  private void saveAuthorPaymentOwner() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_paymentowner", mAuthorPaymentOwner );
    editor.commit();
  }
  
  public void saveAuthorIban() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_iban", mAuthorIBAN );
    editor.commit();
  }
  
  public void saveAuthorBic() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    SharedPreferences.Editor editor = settings.edit();
    editor.putString ( "author_comment_bic", mAuthorBIC );
    editor.commit();
  }

  /**
   * Unlike most getters here, the default is null, so a BIC that was never saved yields null
   * rather than an empty string; the IBAN getter below behaves the same.
   */
  private String getSavedAuthorBic() {
    String result;
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    result = settings.getString( "author_comment_bic", null );
    return result;
  }
  
  private String getSavedAuthorIban() {
    String result;
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    result = settings.getString( "author_comment_iban", null );
    return result;
  }
  
  /**
   * Uses the contact first and last name joined by a space when no owner is stored or the stored
   * owner is empty. Example: firstname "X", lastname "Y" and no owner gives "X Y"; with neither
   * name stored the result is a single space.
   */
  private String getSavedAuthorPaymentOwner() {
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    String result = settings.getString ( "author_comment_paymentowner", "" );
    if ( result.equals("")) {
      result = getSavedAuthorFirstname() + " " + getSavedAuthorLastname();
    }
    return result;
  }
  
  /**
   * Any stored text other than exactly "false", including the missing-key default "true", yields
   * true.
   */
  private boolean getSavedAuthorIsPaypalPayment() {
    boolean result;
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );    
    String s = settings.getString ( "author_comment_is_paypal_payment", "true" );
    
    if ( s.equals("false")) result = false;
    else result = true;
    
    return result;
  }
  
  /**
   * A missing key yields false, while any stored text other than exactly "false" yields true.
   */
  private boolean getSavedAuthorIsPayPalEmail() {
    boolean result;
    SharedPreferences settings = getSharedPreferences ( SHARED_PREFERENCES_FILENAME, MODE_PRIVATE );
    
    String s = settings.getString ( "author_comment_is_paypal_email", "false" );
    if ( s.equals("false") ) result = false;
    else result = true;

    return result;
  }
  
}
