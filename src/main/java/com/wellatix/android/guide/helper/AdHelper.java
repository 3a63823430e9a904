/*
 * Controls ads and the in-app purchase that removes them, all as static state. The persisted
 * PROP_USEADMOB string switches ads on when it equals "true"; owning or buying a product sets it
 * to "false". Interstitials depend on a call counter and on minutes of use, which are accumulated
 * in PROP_TimeUsed and measured from startTime; setStartTime must run before either timing method.
 * setupIabHelper creates the shared billing helper and queries ownership; the purchase flows and
 * onResult use that helper, and closeBillingHelper disposes it and sets it to null.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.menuadapter.BuyPremiumAdapter;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.billing.util.IabHelper;
import com.wellatix.billing.util.IabResult;
import com.wellatix.billing.util.Inventory;
import com.wellatix.billing.util.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AdHelper {

	/**
	 * Null until setupIabHelper runs and again after closeBillingHelper; the billing callbacks
	 * return early when it is null.
	 */
	private static IabHelper mHelper;

	/**
	 * An interstitial is due once accumulated use exceeds this many minutes.
	 */
	static final int minutesToShowAd=30;
	private static Calendar startTime;
	/**
	 * Counts calls made while ads are on and is never reset, so the first two calls always return
	 * false.
	 */
	private static int startActivityGridCounter = 0;
	private static int detailCounter=0;

	/**
	 * Stored minutes are added to the minutes since startTime. Example: 12 stored plus 20 elapsed
	 * is 32, which exceeds 30, so the store resets to "0" and this returns true. With 15 elapsed
	 * the total is 27, so "27" is saved and it returns false. startTime restarts in both cases, so
	 * no interval is counted twice. Any seconds that do not make a full minute are dropped.
	 */
	public static boolean showInterstitial(Context c) {
		if (!TTG_App.loadProp(c, TTG_App.PROP_USEADMOB).equals("true")) return false;
		
		startActivityGridCounter++;
		if (startActivityGridCounter < 3)
			return false;

		if (TTG_App.loadProp(c, TTG_App.PROP_USEADMOB).equals("false"))
			return false;

		Calendar endTime = Calendar.getInstance();
		long diff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		int minutesUsed = (int) (diff / 1000 / 60);

		String usedTwoActivity = TTG_App.loadProp(c,
				TTG_App.PROP_TimeUsed);
		int before = usedTwoActivity != null ? Integer
				.parseInt(usedTwoActivity) : 0;

		minutesUsed = minutesUsed + before;

		Log.e("TimeUsedComplete:", "" + minutesUsed + " min");

		if (minutesUsed > minutesToShowAd) {
			TTG_App.saveProp(c, TTG_App.PROP_TimeUsed, "0");
			startTime = Calendar.getInstance();
			return true;
		} else {
			TTG_App.saveProp(c, TTG_App.PROP_TimeUsed, "" + minutesUsed);
			startTime = Calendar.getInstance();
			return false;
		}
	}
	
	/**
	 * Adds the elapsed minutes to the stored total without restarting startTime.
	 */
	public static void saveTimeOnDestroy(Context c) {
		if (!TTG_App.loadProp(c, TTG_App.PROP_USEADMOB).equals("true")) return;
		
		String usedTwoActivity = TTG_App.loadProp(c,
				TTG_App.PROP_TimeUsed);
		int before = usedTwoActivity != null ? Integer
				.parseInt(usedTwoActivity) : 0;

		
		Calendar endTime = Calendar.getInstance();
		long diff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		int minutesUsed = (int) (diff / 1000 / 60);
		
		minutesUsed = minutesUsed + before;
		TTG_App.saveProp(c, TTG_App.PROP_TimeUsed, "" + minutesUsed);
	}

	public static void setStartTime(Calendar startTime) {
		AdHelper.startTime = startTime;
	}

	/**
	 * The title uses the category of the first item in author.tlc; if reading it fails, the name
	 * stays empty. The list always has a single-destination option and a final close option. The
	 * all-destinations option appears between them only in container apps.
	 */
	public static void showPremiumDialog(final Activity activity) {
		if (!TTG_App.loadProp(activity, TTG_App.PROP_USEADMOB).equals("true")) return;

		final boolean isContainerapp=isContainerApp(activity);
		
		final Dialog dialog;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.buy_premium_dialog);
		TextView titleTV=(TextView) dialog.findViewById(R.id.title);
		String destinationName="";
		try {
			
			TravelContent tc=TravelContentRepository.readContent(activity.getApplicationContext(),"author.tlc");
			TravelItem ti=tc.getTravelItems().get(0);
			destinationName=ti.getCat();
		} catch (Exception e) {
			e.printStackTrace();
		}
		titleTV.setText(String.format(activity.getResources().getString(R.string.werbefrei_title), destinationName));
		
		ListView lv1=(ListView) dialog.findViewById(R.id.listView1);
		
		List<String> buyOptions=new ArrayList<String>();
		
		// Prices are looked up from string resources that depend on the country.
		String price_el1=getPriceOfPurchase(activity);
		String price_el2=getPriceOfPurchaseAll(activity);
		
		buyOptions.add(destinationName+" "+String.format(activity.getResources().getString(R.string.werbefrei_1),price_el1));
		if (isContainerapp) buyOptions.add(String.format(activity.getResources().getString(R.string.werbefrei_2),price_el2));
		buyOptions.add(activity.getResources().getString(R.string.werbefrei_3));
		BuyPremiumAdapter ar=new BuyPremiumAdapter(activity.getApplicationContext(), R.id.buyPremiumTextView, buyOptions, isContainerapp);
		lv1.setAdapter(ar);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Without the all-destinations option there are only two rows, so position 1 is
				// the close entry, and position 2 exists only in container apps.
				switch (position) {
				case 0:
					try {
						buyDestination(activity);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
						showWarning(activity);
					}
					break;
				case 1:
					if (isContainerapp) {
					try {
						buyAllDestinations(activity);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
						showWarning(activity);
					}
					} else {
						dialog.dismiss();
					}
					break;
				case 2:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}});

		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With a limit of 5, calls 1 to 4 do nothing, and call 5 resets the counter and shows the
	 * dialog. The counter also resets when ads are off and the dialog returns early.
	 */
	public static void incrementDetailViewCount(Activity activity) {
		detailCounter++;
		if (detailCounter>=activity.getResources().getInteger(R.integer.ad_detail_max_count)) {
			detailCounter=0;
			showPremiumDialog(activity);
		}
	}

	/*
	 * Setup connection to Google Market
	 */
	public static void setupIabHelper(final Activity activity) throws Exception {
		// The SKU is the package name plus the code of the first item in main.tlc, for example
		// "a.b" with code "x" gives "a.b.x". Exceptions while reading main.tlc reach the caller;
		// only exceptions thrown by startSetup become the warning dialog. When the inventory query
		// finishes, owning either product turns ads off; otherwise ads are turned on and the
		// premium dialog is shown.
		if (!TTG_App.loadProp(activity, TTG_App.PROP_USEADMOB).equals("true")) return;
		
		TravelContent tc=TravelContentRepository.readContent(activity,"main.tlc");
		TravelItem ti=tc.getTravelItems().get(0);
		final String SKU_PREMIUM = activity.getPackageName()+"."+ti.getCode();
		final String SKU_PREMIUM_ALL = activity.getPackageName()+".all_guides";
		
		mHelper = new IabHelper(activity, activity.getString(R.string.base64EncodedPublicKey));
		
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("inapp-setup", "Setup Helper finished.");
					if (!result.isSuccess()) {
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;

					// IAB is fully set up. Now, let's get an inventory of stuff we all ready own.
					Log.d("inapp-setup", "IAP Setup successful. Querying inventory. Bestandsabfrage Start **");
					mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Log.d("inapp-setup", "IAP Query inventory finished.");

							// Have we been disposed of in the meantime? If so, quit.
							if (mHelper == null)
								return;

							if (result.isFailure()) {
								return;
							}

							Log.d("inapp-setup", "IAP Query inventory was successful.");
							inventory.getAllOwnedSkus();
							Purchase purchase = inventory.getPurchase(SKU_PREMIUM);
							Purchase purchase_all = inventory.getPurchase(SKU_PREMIUM_ALL);
							boolean testItemOwned = (purchase != null && verifyDeveloperPayload(purchase));
							boolean testItemAllOwned = (purchase_all != null && verifyDeveloperPayload(purchase_all));
							Log.d("inapp-setup", "IAP testItemOwned " + testItemOwned);
							Log.d("inapp-setup", "IAP testItemAllOwned " + testItemAllOwned);
							if (testItemOwned || testItemAllOwned) {
								TTG_App.saveProp(activity,TTG_App.PROP_USEADMOB, "false");
							} else {
								TTG_App.saveProp(activity,TTG_App.PROP_USEADMOB, "true");
								showPremiumDialog(activity);
							}

							Log.d("inapp-setup", "IAP Initial inventory query finished; enabling main UI.");
						}
					});
					Log.d("inapp-setup", "IAP ** Bestandsabfrage abgeschlossen **");
				}
			});
		} catch (Exception e) {
			showWarning(activity);
		}
	}

	/*
	 * Starts purchase via onscreen button
	 */
	private static void buyDestination (final Activity activity) throws Exception {
		Log.d("inapp-kauf", "Der Kaufen Button wurde betaetigt.");

		TravelContent tc=TravelContentRepository.readContent(activity,"main.tlc");
		TravelItem ti=tc.getTravelItems().get(0);
		final String SKU_PREMIUM = activity.getPackageName()+"."+ti.getCode();
		
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				if (mHelper == null)
					return;

				if (result.isFailure()) {
					Log.d("inapp-kauf", "IAP Fehler beim kauf purchasing: " + result);
					return;
				} else if (!verifyDeveloperPayload(purchase)) {
					Log.d("inapp-kauf", "Error purchasing. Authenticity verification failed.");
					return;
				}

				Log.d("inapp-kauf", "Purchase successful.");
				TTG_App.saveProp(activity, TTG_App.PROP_USEADMOB, "false");
			}
		};

		/* Angabe einer kuenstlichen Bestellnummer fuer den Kaeufer */
		String payload = "1007";
		mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, 10001, mPurchaseFinishedListener, payload);

		Log.d("inapp-kauf", "** Bestandsabfrage abgeschlossen **");
	}

	
	/**
	 * The same flow as buyDestination, but for the package-wide all_guides product.
	 */
	private static void buyAllDestinations(final Activity activity) throws Exception {
		Log.d("inapp-kauf", "Der Kaufen Button All wurde betaetigt.");

		final String SKU_PREMIUM_ALL = activity.getPackageName()+".all_guides";
		
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				if (mHelper == null)
					return;

				if (result.isFailure()) {
					// someting went wrong;
					return;
				} else if (!verifyDeveloperPayload(purchase)) {
					Log.d("inapp-kauf", "Error purchasing. Authenticity verification failed.");
					return;
				}

				Log.d("inapp-kauf", "Purchase successful.");
				TTG_App.saveProp(activity, TTG_App.PROP_USEADMOB, "false");
			}
		};

		/* Angabe einer kuenstlichen Bestellnummer fuer den Kaeufer */
		String payload = "1007";

		mHelper.launchPurchaseFlow(activity, SKU_PREMIUM_ALL, 10001, mPurchaseFinishedListener, payload);

		Log.d("inapp-kauf", "** Bestandsabfrage abgeschlossen **");
	}
	
	
	/*
	 * Check if purchase was successful
	 */
	private static boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true; // Hier muss noch VERIFIZIERT werden!
	}
	
	public static boolean isShowAds(Context c) {
		if (TTG_App.loadProp(c,TTG_App.PROP_USEADMOB).equals("true")) return true;
		
		return false;
	}

	/**
	 * Setting the field to null makes callbacks still pending from the helper return without
	 * acting.
	 */
	public static void closeBillingHelper() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	/**
	 * Forwards activity results to the helper so a purchase flow can finish; mHelper must be
	 * non-null here.
	 */
	public static void onResult(int requestCode, int resultCode, Intent data) {
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private static void showWarning(Activity activity) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.googleWarningDescription))
		.setTitle(activity.getResources().getString(R.string.googleWarningTitle));
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Example: country "DE" looks up string resource price_DE. A missing resource gives identifier
	 * 0, which falls back to price_default.
	 */
	private static String getPriceOfPurchase(Activity activity) {
		String country=Locale.getDefault().getCountry();
		
		int id=activity.getResources().getIdentifier("price_"+country, "string", activity.getPackageName());
		
		if (id==0) id=activity.getResources().getIdentifier("price_default", "string", activity.getPackageName());
		
		return activity.getResources().getString(id);
	}
	
	/**
	 * Same lookup as getPriceOfPurchase, using the price_all_ resource names.
	 */
	private static String getPriceOfPurchaseAll(Activity activity) {
		String country=Locale.getDefault().getCountry();
		
		int id=activity.getResources().getIdentifier("price_all_"+country, "string", activity.getPackageName());
		
		if (id==0) id=activity.getResources().getIdentifier("price_all_default", "string", activity.getPackageName());
		
		return activity.getResources().getString(id);
	}
	
	/**
	 * True only when the stored content code starts with "60_" or "50_". An unset code loads as
	 * "0" and gives false.
	 */
	public static boolean isContainerApp(Context context) {
		boolean ret=false;
		try {
			
			String contentcode=TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE);
			
			if (contentcode.startsWith("60_")||contentcode.startsWith("50_")) ret=true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
