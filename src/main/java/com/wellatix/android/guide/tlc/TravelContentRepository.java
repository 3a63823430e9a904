/*
 * Loads and saves tlc content, a UTF-8 text format of name=value lines grouped into items by a
 * NEXT=NEXT line, parsed into a TravelContent holding TravelItems. The read methods resolve a
 * requested name through a chain of candidates: a locale-adjusted name under the content-code
 * folder in the app's files dir, the name with .tlc appended, a language-suffixed name, the bare
 * name, and raw resources in the app package. The folder name comes from TTG_App.loadProp with
 * PROP_CONTENTCODE on every call. After a load, items from a "myguide" file are appended when the
 * loaded file's base name is listed in the my_guide_categories_array_value array. Writing mirrors
 * parsing: writeToBuffer emits each non-null attribute, and setAttribute maps names back onto
 * TravelItem setters, with #LB# standing for line breaks in some fields.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Reads and writes tlc content files: one attribute per line as name=value,
 * items separated by NEXT=NEXT, lines starting with ; are comments.
 */
public class TravelContentRepository {

	/**
	 * Checked after the line is trimmed, so indented comment lines are skipped too.
	 */
	private static final String COMMENT = ";";

	/**
	 * Only the first '=' splits a line, so a value may itself contain '='.
	 */
	private static final char DEL = '=';

	/**
	 * Multiple types are joined with '#' on write and split on '#' on read.
	 */
	public static final String TYPE = "type";

	public static final String WEBSITE = "website";

	public static final String BOOKINGWEBSITE = "bookingwebsite";

	/**
	 * Entries are joined with "##" rather than '#', so a single entry may contain one '#'.
	 */
	public static final String TELBLOCK = "telblock";

	public static final String PHONE = "phone";

	public static final String HEADLINE = "headline";

	/**
	 * Stored with #LB# in place of line breaks.
	 */
	public static final String DESCRIPTION = "beschreibung";

	/**
	 * Parsed into both the whole string and a '#'-split array.
	 */
	public static final String CONTENT = "content";

	public static final String CAT = "cat";

	/**
	 * setAttribute reads this name, but writeToBuffer emits no line for it.
	 */
	public static final String PRESENT_ACTION = "presentAction";

	public static final String IMG_BESCHREIBUNG = "imgbeschreibung";

	/**
	 * A prefix, not a full name: every attribute whose name starts with it is dropped.
	 */
	public static final String LINK = "link-";

	public static final String VMARKETLINK = "vm";

	public static final String VIDEOLINK = "videolink";

	public static final String EVENTDATE = "date";

	public static final String EMAIL = "email";

	public static final String CONTACTDATA = "kontaktdaten";

	public static final String BUSINESSHOURS = "oeffnungszeiten";

	public static final String PRICE = "preis";

	public static final String AUDIOTOUR = "audiotour";

	public static final String FILE = "file";

	/**
	 * The value is cut at its first '.', so "view.jpg" is stored as "view".
	 */
	public static final String IMAGE = "image";

	public static final String SLIDESHOW = "slideshow";

	public static final String AUTHOR = "author";

	public static final String CONTENTAUTHOR = "contentauthor";

	public static final String FILENAME = "filename";

	public static final String LATITUDE = "latitude";

	public static final String LONGITUDE = "longitude";

	/**
	 * Cut at the first '.' like IMAGE.
	 */
	public static final String ICON = "icon";

	public static final String SCREENTYPE = "screentype";

	public static final String CODE = "code";

	public static final String HALL = "hall";

	public static final String RATE = "rate";

	public static final String CONTENTCODE = "contentcode";

	public static final String REF_ID = "refid";

	public static final String REF_FILE = "reffile";

	/**
	 * Any line whose name is NEXT ends the current item; its value is not checked.
	 */
	private static final String NEXTITEM = "NEXT";

	/**
	 * Writes into the content-code folder.
	 */
	public static void writeContent(Context context, String filename,
			TravelContent travelContent) throws Exception {
		writeContent(context, filename, travelContent, true);
	}

	/**
	 * With loadProp false the name is taken relative to the files dir itself. Write failures are
	 * logged, not thrown; only close can throw. The target folder must already exist, or
	 * FileOutputStream fails and that failure is only logged.
	 */
	public static void writeContent(Context context, String filename,
			TravelContent travelContent, boolean loadProp) throws Exception {
		String path = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE)
				+ "/" + filename;
		if (!loadProp)
			path = filename;
		FileOutputStream fos = null;
		try {			
			fos = new FileOutputStream(
					new File(context.getFilesDir(), path));
			
			writeContent(fos, travelContent);
		} catch (IOException e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to write tlc file: " + filename, e);

		} catch (Exception e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to write tlc file: " + filename, e);

		} finally {
			if (fos != null) {
				// The inner writer closes this stream when content is non-null. This close covers
				// null content and failures before the writer exists.
				fos.close();
			}
		}
	}

	/**
	 * Returns true whenever the file was found, even if File.delete fails; that case is only
	 * logged. Returns false when the file is absent or an exception occurs.
	 */
	public static boolean deleteContent(Context context, String filename) {
		String folder = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) 
				+ "/";
		try {
			if (doesFileExist(context, folder + filename)) {
				boolean delete = new File(context.getFilesDir(), 
						folder + filename).delete();
				if (!delete)
					Log.d("TOC", "cant delete " + folder + filename);
				return true;
			}
		} catch (Exception e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to read tlc file: " + filename, e);
		}
		return false;
	}

	/**
	 * Goes through resolveFile, so a file at either the files-dir root or under the content-code
	 * folder counts as present. A miss is logged.
	 */
	public static boolean doesFileExist(Context context, String filename) {

		if (resolveFile(context, filename).exists()) {
			return true;
		}
		Log.d("TOC", "TravelContentRepository FILE Does not exists: "
				+ filename);

		return false;
	}

	/** The file under the files dir if it exists there, else the one under the content-code folder. */
	private static File resolveFile(Context context, String filename) {
		File file = new File(context.getFilesDir(), filename);
		if (file.exists())
			return file;
		// Returned even when missing, so callers must check exists(). With content code "abc" and
		// name "x.tlc" this is filesDir/abc/x.tlc.
		return new File(context.getFilesDir(),
				TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) + "/" + filename);
	}

	/**
	 * Resolves names against the files-dir root first, with resolveFile adding the content-code
	 * folder as a second place to look. Unlike readContent, it does not consult PROP_DE_ONLY. It
	 * returns null when no file or resource matches, and an empty TravelContent after an
	 * IOException.
	 */
	public static TravelContent readContentFromRoot(Context context,
			String filename, String source) throws Exception {
		String currentLang = Locale.getDefault()
                .getLanguage();
		String originalFilename = filename;
		// Outside a German locale the English variant is requested: with locale "fr", "museum.tlc"
		// becomes "museum_en.tlc" and "museum_de.tlc" also becomes "museum_en.tlc". Names already
		// ending in _en.tlc are kept.
		if (currentLang!=null && !currentLang.equals("de") && !filename.endsWith("_en.tlc")) {
			if (filename.endsWith("_de.tlc")) {
				filename = filename.replaceAll("_de.tlc", "_en.tlc");
			} else if (filename.endsWith(".tlc"))
				filename = filename.replaceAll(".tlc", "_en.tlc");
		}
 		
		TravelContent travelContent = null;
		FileInputStream is = null;
		try

		{
 			
			
			// Set when readContentWithoutLocale supplied the content, because that method already
			// appends myguide items; the check further down then skips appending them a second
			// time.
			boolean myGuideAdded = false;
			// Paths here are relative to the files dir. Like doesFileExist, the stream opened
			// below falls back to the content-code folder.
			if (doesFileExist(context, filename)) {
				is = new FileInputStream(resolveFile(context,
						filename));
				// The source argument becomes each item's id and the base name without ".tlc"
				// becomes its from value, through TravelItem.create in the stream parser.
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, filename + ".tlc")) {
				is = new FileInputStream(resolveFile(context,
						filename + ".tlc"));
				// Covers callers that pass a name without extension, e.g. "museum" tries
				// "museum.tlc".
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, filename.replace(
					".tlc", "") + "_" + currentLang + ".tlc")) {
				is = new FileInputStream(resolveFile(context,
						filename.replace(
										".tlc", "") + "_" + currentLang +
								".tlc"));
				// Language-suffixed candidate, e.g. with locale "de" the name "museum.tlc" is
				// tried as "museum_de.tlc".
				String languageFilename = filename.replace(
						".tlc", "")
								+ "_"
								+ currentLang
								+ ".tlc";
				travelContent = readContent(is, source, languageFilename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, filename)){
				Log.d("FileExist", "File Exist readContentFromRoot "+filename);
				travelContent = readContent((InputStream) null,source,filename);
			}else {
				// The original, un-remapped name is tried next, through a lookup under the
				// content-code folder and raw resources.
				travelContent = readContentWithoutLocale(context,
						originalFilename, source);
				myGuideAdded = travelContent != null;
				if (travelContent==null){
				// Raw resources are looked up by base name, so "museum_en.tlc" first looks for raw
				// resource "museum_en".
				int resId = context
						.getResources()
						.getIdentifier(
								filename.replace(".tlc", ""),
								"raw", context.getPackageName());
				// Then for the name with "_en" removed, so "museum_en.tlc" falls back to raw
				// resource "museum".
				if (resId==0){
					String filenameWithoutLang = filename.replace("_en","");
					resId = context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				if (resId==0){
					String filenameWithoutLang = filename.replace("_de","");
					context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				// readContent(Resources, ...) passes a null context, so no myguide items are added
				// there; they are added below instead, since myGuideAdded is still false.
				if (resId!=0)
					travelContent = readContent(context.getResources(),
							resId, filename.replace(".tlc", ""));
				}
			}
			
			
			// Uses the possibly remapped name, so with locale "fr" the lookup key is "museum_en",
			// not "museum".
			if (!myGuideAdded && context!= null && travelContent!=null && travelContent.getTravelItems()!=null){
				List<TravelItem> myGuide = getMyGuideContent(context,filename );
				if (myGuide!=null)
					travelContent.getTravelItems().addAll(myGuide);	
			}

 			// Appends the imprint_postfix string to the first item's description. An empty item
 			// list makes get(0) throw an exception that the IOException handler below does not
 			// catch.
 			if (travelContent!=null && travelContent.getTravelItems()!=null && filename!=null && filename.equals("impressum.tlc"))
			{
				travelContent.getTravelItems().get(0).setDescription(travelContent.getTravelItems().get(0).getDescription()+context.getString(R.string.imprint_postfix));
			}
			
	
			return travelContent;

		} catch (IOException e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to read tlc file: " + filename, e);

		} finally {
			if (is != null) {
				is.close();
			}
		}

		// Reached only after an IOException: returns whatever was read, otherwise an empty
		// TravelContent instead of null.
		if (travelContent != null) {
			return travelContent;

		}
		return new TravelContent();
	}

	/**
	 * Same as the three-argument form with a null source.
	 */
	public static TravelContent readContent(Context context, String filename)
			throws Exception {
		return readContent(context, filename, null);

	}

	/**
	 * Resolves names against the content-code folder. Locale remapping is skipped when
	 * PROP_DE_ONLY is "true". Raw resources are tried before the un-remapped name. Returns null
	 * when nothing matches, and an empty TravelContent after an IOException.
	 */
	public static TravelContent readContent(Context context, String filename,
			String source) throws Exception {
		
		// Matched case-insensitively and swapped before locale remapping, so a non-German locale
		// then looks for "cc_1485_fix_en.tlc".
		if (filename.equalsIgnoreCase("cc_1485.tlc"))
		{
			filename = "cc_1485_fix.tlc";
		}
		
		String currentLang = Locale.getDefault()
                .getLanguage();
		
		// Dereferenced below, so the property lookup must yield a non-null string.
		String deOnly = TTG_App.loadProp(context,TTG_App.PROP_DE_ONLY);
		String originalFilename = filename;
		
		// With deOnly "true" the name is kept as given in every locale. Otherwise "museum.tlc"
		// becomes "museum_en.tlc" unless the locale is German.
		if (currentLang!=null && !deOnly.equals("true") &&!currentLang.equals("de") && !filename.endsWith("_en.tlc")) {
			if (filename.endsWith("_de.tlc")) {
				filename = filename.replaceAll("_de.tlc", "_en.tlc");
			} else if (filename.endsWith(".tlc"))
				filename = filename.replaceAll(".tlc", "_en.tlc");
		}
 		
		String propCode = TTG_App.PROP_CONTENTCODE;
		String folder = TTG_App.loadProp(context, propCode) + "/";
		String fileNameWithFolder = folder + filename;
		TravelContent travelContent = null;
		FileInputStream is = null;
		
		// Compared after remapping, so this swap only applies when the name was not remapped, that
		// is in a German locale or with deOnly set. The swap is used only if
		// gttg3_main_menu_travel.tlc exists in the folder.
		if (filename.equals("gttg2_main_menu_travel.tlc")) {
			String fileNameGerman = folder + "gttg3_main_menu_travel.tlc";
			boolean existsGerman = (doesFileExist(context, fileNameGerman));
			if (existsGerman)
				fileNameWithFolder = fileNameGerman;
		}
		try

		{
 			
			// Candidates in order: folder+name, folder+name+".tlc", folder+base+"_"+lang+".tlc",
			// the bare name at the files-dir root, then raw resources.
			if (doesFileExist(context, fileNameWithFolder)) {
				is = new FileInputStream(new File(context.getFilesDir(),
						fileNameWithFolder));
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, fileNameWithFolder+ ".tlc")) {
				is = new FileInputStream(new File(context.getFilesDir(),
						fileNameWithFolder + ".tlc"));
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, fileNameWithFolder.replace(
					".tlc", "") + "_" + currentLang + ".tlc")) {
				is = new FileInputStream(new File(context.getFilesDir(),
						fileNameWithFolder.replace(
										".tlc", "") + "_" + currentLang +
								".tlc"));
				String languageFilename = filename.replace(
						".tlc", "")
								+ "_"
								+ currentLang
								+ ".tlc";
				travelContent = readContent(is, source, languageFilename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, filename)){
				Log.d("FileExist", "File Exist readContent "+filename);
				is = new FileInputStream(new File(context.getFilesDir(), filename));
				travelContent = readContent(is, source, filename.replace(".tlc", ""));
			}
			else {
				int resId = context
						.getResources()
						.getIdentifier(
								filename.replace(".tlc", ""),
								"raw", context.getPackageName());
				if (resId==0){
					String filenameWithoutLang = filename.replace("_en","");
					resId = context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				if (resId==0){
					String filenameWithoutLang = filename.replace("_de","");
					resId = context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				// The un-remapped original name is tried only when no raw resource matched.
				if (resId!=0)
					travelContent = readContent(context.getResources(),
							resId, filename.replace(".tlc", ""));
				else
					travelContent = readContentWithoutLocale(context,
							originalFilename, source);
			}
			
			
			// The stream and resource readers called above add no myguide items themselves, so
			// they are appended here for the final name.
			if (context!= null && travelContent!=null && travelContent.getTravelItems()!=null){
				List<TravelItem> myGuide = getMyGuideContent(context,filename );
				if (myGuide!=null)
					travelContent.getTravelItems().addAll(myGuide);	
			}

 			if (travelContent!=null && travelContent.getTravelItems()!=null && filename!=null && filename.equals("impressum.tlc"))
			{
				travelContent.getTravelItems().get(0).setDescription(travelContent.getTravelItems().get(0).getDescription()+context.getString(R.string.imprint_postfix));
			}
			
	
			// May be null when no candidate matched.
			return travelContent;

		} catch (IOException e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to read tlc file: " + filename, e);

		} finally {
			if (is != null) {
				is.close();
			}
		}

		if (travelContent != null) {
			return travelContent;

		}
		return new TravelContent();
	}

	/**
	 * Resolves the name exactly as given, with no locale remapping. If no raw resource matches
	 * either, null is returned.
	 */
	public static TravelContent readContentWithoutLocale(Context context,
			String filename, String source) throws Exception {
 		// Tries folder+name, folder+name+".tlc", the bare name at the files-dir root, then raw
 		// resources without and with "_en" or "_de" removed. There is no language-suffixed step.
 		String folder = TTG_App.loadProp(context,TTG_App.PROP_CONTENTCODE) + "/";
		String fileNameWithFolder = folder + filename;
		TravelContent travelContent = null;
		FileInputStream is = null;
		try

		{
 			
			if (doesFileExist(context, fileNameWithFolder)) {
				is = new FileInputStream(new File(context.getFilesDir(),
						fileNameWithFolder));
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, fileNameWithFolder+ ".tlc")) {
				is = new FileInputStream(new File(context.getFilesDir(),
						fileNameWithFolder + ".tlc"));
				travelContent = readContent(is, source, filename.replace(
						".tlc", ""));
			}else if (doesFileExist(context, filename)){
				Log.d("FileExist", "File Exist readContentWithoutLocale "+filename);
				is = new FileInputStream(new File(context.getFilesDir(), filename));
				travelContent = readContent(is, source, filename.replace(".tlc", ""));
			}else {
				int resId = context
						.getResources()
						.getIdentifier(
								filename.replace(".tlc", ""),
								"raw", context.getPackageName());
				if (resId==0){
					String filenameWithoutLang = filename.replace("_en","");
					resId = context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				if (resId==0){
					String filenameWithoutLang = filename.replace("_de","");
					resId = context
							.getResources()
							.getIdentifier(
									filenameWithoutLang.replace(".tlc",
											""),
									"raw", context.getPackageName());
				}
				// Without a match travelContent stays null and is returned as null below.
				if (resId!=0)
 					travelContent = readContent(context.getResources(),
							resId, filename.replace(".tlc", ""));
				
			}
			
			
			// Appends myguide items for the name exactly as given.
			if (context!= null && travelContent!=null && travelContent.getTravelItems()!=null){
				List<TravelItem> myGuide = getMyGuideContent(context,filename );
				if (myGuide!=null)
					travelContent.getTravelItems().addAll(myGuide);	
			}

 			
	
			return travelContent;

		} catch (IOException e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to read tlc file: " + filename, e);

		} finally {
			if (is != null) {
				is.close();
			}
		}

		if (travelContent != null) {
			return travelContent;

		}
		return new TravelContent();
	}

	/**
	 * Passes a null context, so no myguide items are appended. The refid becomes each item's id
	 * and the resource id as a decimal string, e.g. "42" for 42, becomes its from value.
	 */
	public static TravelContent readContent(Resources resources, int resid,
			String refid) throws Exception {

		return readContent(null,resources, resid, refid, "" + resid);

	}

	/**
	 * When context is non-null, myguide items are appended using the resource's entry name. A
	 * missing resource raises Resources.NotFoundException, which is not an IOException and so is
	 * not caught here.
	 */
	public static TravelContent readContent(Context context, Resources resources, int resid,
			String refid, String from) throws Exception {
		InputStream is = null;
		try {
			is = resources.openRawResource(resid);
			TravelContent readContent = readContent(is, refid, from);
			if (context!=null) {
				List<TravelItem> myGuide = getMyGuideContent(context,resid );
				if (myGuide!=null)
					readContent.getTravelItems().addAll(myGuide);
			}
			return readContent;
			
		} catch (IOException e) {
			Log.e(TravelContentRepository.class.getName(),
					"failed to read tlc file: " + resid, e);

		} finally {
			if (is != null) {
				is.close();
			}
		}
		return new TravelContent();
	}

	/**
	 * Uses "na" as the from value for every item.
	 */
	public static TravelContent readContent(InputStream inputStream, String id)
			throws Exception {
		return readContent(inputStream, id, "na");
	}

	/**
	 * Maps a raw resource id to its entry name, e.g. raw resource "museum" gives "museum", then
	 * delegates to the name-based lookup.
	 */
	private static List<TravelItem> getMyGuideContent(Context context, int resid) throws Exception {
		String filename = context.getResources()
		.getResourceEntryName(resid);
		Log.d("MyGuide", "looking for myguide entry for: "+filename);
		 
		return getMyGuideContent(context,filename);
	}
	
	/**
	 * Looks the base name up in the my_guide_categories_array_value array and uses the matching
	 * index as the key into the myguide file. Returns null when the name is not listed.
	 */
	private static List<TravelItem> getMyGuideContent(Context context, String filename) throws Exception {

		if (filename.endsWith(".tlc")) {
			filename = filename.replaceAll(".tlc", "");
		 }
		 Log.d("MyGuide", "looking for myguide entry for: "+filename);

		if (filename==null)
			return null;
		
		
 		
		// The loop does not stop at the first hit, so with duplicate values the last matching
		// index wins.
		CharSequence[] arrayValues = context.getResources().getTextArray(R.array.my_guide_categories_array_value);
		
		int myGuideEntry = -1;
		int count = 0;
		// E.g. if the third array value equals "museum", myGuideEntry becomes 2.
		for (CharSequence seq: arrayValues){
			if (seq.toString().equals(filename))
				myGuideEntry = count;
			count++;
		}
		
		if (myGuideEntry!=-1)
		{
			Log.d("MyGuide", "next step - looking for myguide entry with file: "+myGuideEntry);

			// "myguide" has no ".tlc" suffix, so it escapes locale remapping and is found through
			// the branch that appends ".tlc".
			TravelContent travelContent = readContent(context,"myguide");
			// Raw resource "myguide" is used when no file was found.
			if (travelContent==null || travelContent.getTravelItems()==null)
			{
				int resId = context
				.getResources()
				.getIdentifier(
						"myguide",
						"raw", context.getPackageName());
				travelContent = readContent(context.getResources(),
					resId, "myguide");
			}
			// Items are selected by the index as a string, e.g. "2".
			if (travelContent!=null)
				return travelContent.getTravelItemsFromFile(""+myGuideEntry); 
		}
		
		return null;
	}
	
	/**
	 * Streaming parser: attributes accumulate on the current item until a NEXT line closes it.
	 * Only a closed item is kept, so attributes after the last separator are discarded. A null
	 * stream or any parse error yields the items gathered so far.
	 */
	public static TravelContent readContent(InputStream inputStream,
			String id, String from) throws Exception {
		List<TravelItem> items = new ArrayList<TravelItem>(10);
		TravelContent toc = new TravelContent();
		BufferedReader reader = null;
		try {
			TravelItem travelItem = TravelItem.create(id, from);
			// The stream is decoded as UTF-8, matching the writer.
			InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(isr, 1024 * 4);

			String line;

			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				// A separator on the very first line is skipped, so a file starting with NEXT=NEXT
				// does not produce an empty leading item. Only an exact, untrimmed match counts.
				if (lineNo == 0 && line.equals(NEXTITEM + DEL + NEXTITEM)) {
					lineNo++;
					continue;
				}
				lineNo++;
				line = line.trim();
				if (line.startsWith(COMMENT)) {
					continue;
				}
				// Lines without '=' are ignored, blank lines included.
				int idx = line.indexOf(DEL);
				if (idx != -1) {
					String name = line.substring(0, idx).trim();
					if (NEXTITEM.equals(name)) {
						String categorie = travelItem.getCat();
						// An item whose cat contains "intro" becomes the intro item instead of a
						// list entry; a later intro item replaces an earlier one.
						if (categorie != null && categorie.indexOf("intro")!= -1)
							toc.setIntroItem(travelItem);
						else if (categorie == null || categorie.indexOf("_info") == -1) {
								
							// Such a screen without content gets content "destination_change", set
							// through setAttribute so contents is filled as well.
							if (travelItem.getScreentype()!=null && travelItem.getScreentype().equals("menu_screen_destination_change_exists")
								&& travelItem.getContent() == null ) {
								TravelContentRepository.setAttribute("content",
												"destination_change", travelItem);
							}							
							items.add(travelItem);
						}
						// A fresh item per separator keeps attributes from leaking between items.
						travelItem = TravelItem.create(id, from);
					} else {
						TravelContentRepository.setAttribute(name, line.substring(idx + 1).trim(),
								travelItem);
					}
					
				}
			} 
		} catch (Exception e) {
			// Every exception, including a null stream, ends parsing here, and the partial list is
			// still stored below.
			Log.e("ERROR","readContent "+e.getMessage()+" "+from);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		toc.setTravelItems(items);
		return toc;
	}

	/**
	 * Writes the intro item first, then the list items. On read the intro's cat still contains
	 * "intro", so it is routed back to the intro slot. Null content writes nothing.
	 */
	private static void writeContent(OutputStream outputStream, TravelContent content)
			throws Exception {
		if (content != null) {
			BufferedWriter reader = null;
			try {
				OutputStreamWriter isr = new OutputStreamWriter(outputStream, "UTF-8");
				reader = new BufferedWriter(isr, 1024 * 4);
				if (content.getIntroItem()!=null)
					writeToBuffer(reader, content.getIntroItem());
				 
				// getTravelItems must be non-null here when content is non-null.
				for (TravelItem travelItem : content.getTravelItems()) {
					writeToBuffer(reader,travelItem );
				} 
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	/**
	 * Emits every non-null attribute as one name=value line in a fixed order, then the NEXT=NEXT
	 * separator. Values written without #LB# escaping must not contain line breaks, or they would
	 * split into separate lines on read.
	 */
	public static void writeToBuffer(BufferedWriter reader, TravelItem travelItem) throws IOException {
		if (travelItem.getHeadline() != null) {
			reader.write(HEADLINE);
			reader.write(DEL);
			reader.write(travelItem.getHeadline());
			reader.newLine();
		}

		if (travelItem.getCat() != null) {
			reader.write(CAT);
			reader.write(DEL);
			reader.write(travelItem.getCat());
			reader.newLine();
		}
		if (travelItem.getDescription() != null) {
			reader.write(DESCRIPTION);
			reader.write(DEL);
			// Line breaks become #LB#; setAttribute turns them back into line breaks.
			reader.write(replaceCustomLineBreakBack(travelItem.getDescription()));
			reader.newLine();
		}
		if (travelItem.getContactData() != null) {
			reader.write(CONTACTDATA);
			reader.write(DEL);
			reader.write(replaceCustomLineBreakBack(travelItem.getContactData()));
			reader.newLine();
		}
		if (travelItem.getScreentype() != null) {
			reader.write(SCREENTYPE);
			reader.write(DEL);
			reader.write(travelItem.getScreentype());
			reader.newLine();
		}

		if (travelItem.getIcon() != null) {
			reader.write(ICON);
			reader.write(DEL);
			reader.write(travelItem.getIcon());
			reader.newLine();
		}

		if (travelItem.getBusinessHours() != null) {
			reader.write(BUSINESSHOURS);
			reader.write(DEL);
			// Business hours are written with #LB# escaping, which setAttribute unescapes
			// on read.
			reader.write(replaceCustomLineBreakBack(travelItem.getBusinessHours()));
			reader.newLine();
		}

		if (travelItem.getPrice() != null) {
			reader.write(PRICE);
			reader.write(DEL);
			reader.write(replaceCustomLineBreakBack(travelItem.getPrice()));
			reader.newLine();
		}

		if (travelItem.getEventdate() != null) {
			reader.write(EVENTDATE);
			reader.write(DEL);
			reader.write(replaceCustomLineBreakBack(travelItem.getEventdate()));
			reader.newLine();
		}

		if (travelItem.getAudiotour()!=null)
		{
			reader.write(AUDIOTOUR);
			reader.write(DEL);
			reader.write(replaceCustomLineBreakBack(travelItem.getAudiotour()));
			reader.newLine();
		}
		
		if (travelItem.getEmail() != null) {
			reader.write(EMAIL);
			reader.write(DEL);
			reader.write(travelItem.getEmail());
			reader.newLine();
		}

		if (travelItem.getHall() != null) {
			reader.write(HALL);
			reader.write(DEL);
			reader.write(travelItem.getHall());
			reader.newLine();
		}

		if (travelItem.getVmarketlink() != null) {
			reader.write(VMARKETLINK);
			reader.write(DEL);
			reader.write(travelItem.getVmarketlink());
			reader.newLine();
		}

		if (travelItem.getVideolink() != null) {
			reader.write(VIDEOLINK);
			reader.write(DEL);
			reader.write(travelItem.getVideolink());
			reader.newLine();
		}

		if (travelItem.getFilename() != null) {
			reader.write(FILENAME);
			reader.write(DEL);
			reader.write(travelItem.getFilename());
			reader.newLine();
		}

		if (travelItem.getRate() != null) {
			reader.write(RATE);
			reader.write(DEL);
			reader.write(travelItem.getRate());
			reader.newLine();
		}

		if (travelItem.getRefId() != null) {
			reader.write(REF_ID);
			reader.write(DEL);
			reader.write(travelItem.getRefId());
			reader.newLine();
		}

		if (travelItem.getRefFile() != null) {
			reader.write(REF_FILE);
			reader.write(DEL);
			reader.write(travelItem.getRefFile());
			reader.newLine();
		}

		if (travelItem.getContentcodes() != null) {

			reader.write(CONTENTCODE);
			reader.write(DEL);
			// Joined with '#', e.g. ["a","b"] gives "contentcode=a#b". On read StringTokenizer
			// drops empty tokens, so ["a","","b"] comes back as ["a","b"].
			String[] codes = travelItem.getContentcodes();
			for (int i = 0; i < codes.length; i++) {
				if (i != 0) {
					reader.write('#');
				}
				reader.write(codes[i]);

			}
			reader.newLine();
		}

		if (travelItem.getCodes() != null) {

			reader.write(CODE);
			reader.write(DEL);
			String[] codes = travelItem.getCodes();
			for (int i = 0; i < codes.length; i++) {
				if (i != 0) {
					reader.write('#');
				}
				reader.write(codes[i]);

			}
			reader.newLine();
		}

		if (travelItem.getTypes() != null) {

			reader.write(TYPE);
			reader.write(DEL);
			String[] types = travelItem.getTypes();
			for (int i = 0; i < types.length; i++) {
				if (i != 0) {
					reader.write('#');
				}
				reader.write(types[i]);

			}
			reader.newLine();
		}

		if (travelItem.getLatitude() != null) {
			reader.write(LATITUDE);
			reader.write(DEL);
			// Double.toString output is read back with Double.parseDouble.
			reader.write(travelItem.getLatitude().toString());
			reader.newLine();
		}

		if (travelItem.getLongitude() != null) {
			reader.write(LONGITUDE);
			reader.write(DEL);
			reader.write(travelItem.getLongitude().toString());
			reader.newLine();
		}

		if (travelItem.getPhone() != null) {
			reader.write(PHONE);
			reader.write(DEL);
			reader.write(travelItem.getPhone());
			reader.newLine();
		}

		if (travelItem.getTelblock() != null) {

			reader.write(TELBLOCK);
			reader.write(DEL);
			// Joined with "##", e.g. ["A","B"] gives "telblock=A##B", read back with split("##").
			String[] block = travelItem.getTelblock();
			for (int i = 0; i < block.length; i++) {
				if (i != 0) {
					reader.write("##");
				}
				reader.write(block[i]);

			}
			reader.newLine();
		}

		if (travelItem.getWebsite() != null) {
			reader.write(WEBSITE);
			reader.write(DEL);
			reader.write(travelItem.getWebsite());
			reader.newLine();
		}

		if (travelItem.getBookingWebsite()!=null)
		{
			reader.write(BOOKINGWEBSITE);
			reader.write(DEL);
			reader.write(travelItem.getBookingWebsite());
			reader.newLine();
		}

		if (travelItem.getSlideshow() != null) {
			reader.write(SLIDESHOW);
			reader.write(DEL);
			reader.write(travelItem.getSlideshow());
			reader.newLine();
		}

		if (travelItem.getImgbeschreibung() != null) {
			reader.write(IMG_BESCHREIBUNG);
			reader.write(DEL);
			reader.write(travelItem.getImgbeschreibung());
			reader.newLine();
		}

		if (travelItem.getImage() != null) {
			reader.write(IMAGE);
			reader.write(DEL);
			reader.write(travelItem.getImage());
			reader.newLine();
		}

		if (travelItem.getFile()!=null)
		{
			reader.write(FILE);
			reader.write(DEL);
			reader.write(travelItem.getFile());
			reader.newLine();
		}
		
		
		if (travelItem.getAuthor()!=null)
		{
			reader.write(AUTHOR);
			reader.write(DEL);
			reader.write(travelItem.getAuthor());
			reader.newLine();
		}
		
		if (travelItem.getContentAuthor()!=null)
		{
			reader.write(CONTENTAUTHOR);
			reader.write(DEL);
			reader.write(travelItem.getContentAuthor());
			reader.newLine();
		}
		
		// Written raw; on read it is split on '#' into contents as well.
		if (travelItem.getContent() != null) {
			reader.write(CONTENT);
			reader.write(DEL);
			reader.write(travelItem.getContent());
			reader.newLine();
		}

		// Closes the item so the parser keeps it.
		reader.write(NEXTITEM);
		reader.write(DEL);
		reader.write(NEXTITEM);
		reader.newLine();
	}

	/**
	 * E.g. "a#LB#b" becomes "a" and "b" on two lines; null passes through.
	 */
	private static String replaceCustomLineBreak(String value) {
		if (value != null) {
			value =value.replace("#LB#", "\n");
		}
		return value;
	}

	/**
	 * E.g. "a\nb" becomes "a#LB#b". A "\r" before the "\n" is kept.
	 */
	public static String replaceCustomLineBreakBack(String value) {
		if (value != null) {
			value =value.replace("\n", "#LB#");
		}
		return value;
	}
	
	/**
	 * Maps an empty value to null, so "headline=" sets the headline to null, replacing any earlier
	 * value.
	 */
	private static String checkEmpty(String value) {

		if (value == null || value.length() <= 0) {
			return null;

		}
		return value;
	}
	/**
	 * Never returns null: an empty or null value gives a zero-length array. StringTokenizer skips
	 * empty tokens, so "a##b" split on "#" gives ["a","b"].
	 */
	private static String[] checkEmptyArray(String value, String token) {
		List<String> tmp = new ArrayList<String>();
		if (value!=null && value.length()>0){
			StringTokenizer st= new StringTokenizer(value,token);
			while (st.hasMoreTokens()){
				tmp.add(st.nextToken());
			}
		}
		return tmp.toArray(new String[tmp.size()]);
	}
	
	/**
	 * Splits on "##" whatever token is passed. Unlike checkEmptyArray it returns null for empty
	 * input and keeps interior empty entries: "a####b" gives ["a","","b"], while a trailing "##"
	 * is dropped.
	 */
	private static String[] checkEmptyBlockArray(String value, String token) {
		if (value!=null && value.length()>0){
			 return value.split("##");
		}
		return null;
	}

	/**
	 * Unknown names are ignored. A repeated name overwrites the earlier value, except where noted
	 * below.
	 */
	private static void setAttribute(String attributeName, String attributeValue,
			TravelItem p) {
		if (CAT.equals(attributeName)) {
			p.setCat(checkEmpty(attributeValue));
		} else if (DESCRIPTION.equals(attributeName)) {
			p.setDescription(TravelContentRepository.replaceCustomLineBreak(checkEmpty(attributeValue)));
		} else if (HEADLINE.equals(attributeName)) {
			p.setHeadline(checkEmpty(attributeValue));
		} else if (CONTENT.equals(attributeName)) {
			// E.g. "a#b" gives content "a#b" and contents ["a","b"]; an empty value gives null and
			// an empty array.
			p.setContent(checkEmpty(attributeValue));
			p.setContents(checkEmptyArray(attributeValue,"#"));
		} else if (PRICE.equals(attributeName)) {
			p.setPrice(TravelContentRepository.replaceCustomLineBreak(checkEmpty(attributeValue)));
		} else if (BUSINESSHOURS.equals(attributeName)) {
			p.setBusinessHours(TravelContentRepository.replaceCustomLineBreak(checkEmpty(attributeValue)));
		} else if (CONTACTDATA.equals(attributeName)) {
			p.setContactData(TravelContentRepository.replaceCustomLineBreak(checkEmpty(attributeValue)));
		} else if (SLIDESHOW.equals(attributeName)) {
			p.setSlideshow(checkEmpty(attributeValue));
		}else if (AUTHOR.equals(attributeName)) {
			p.setAuthor(checkEmpty(attributeValue));
		}else if (CONTENTAUTHOR.equals(attributeName)) {
			p.setContentAuthor(checkEmpty(attributeValue));
		}else if (IMAGE.equals(attributeName)) {
			// An empty value leaves any earlier image unchanged. Otherwise the value is cut at its
			// first '.', so "city.view.jpg" gives "city".
			if (checkEmpty(attributeValue) != null) {
				if (attributeValue.indexOf(".") != -1) {
					p.setImage(attributeValue.substring(0, attributeValue.indexOf(".")));
				}else 
					p.setImage(attributeValue);
			}
		} else if (PHONE.equals(attributeName)) {
			p.setPhone(checkEmpty(attributeValue));
		} else if (EMAIL.equals(attributeName)) {
			p.setEmail(checkEmpty(attributeValue));
		} else if (WEBSITE.equals(attributeName)) {
			p.setWebsite(checkEmpty(attributeValue));
		} else if (HALL.equals(attributeName)) {
			p.setHall(checkEmpty(attributeValue));
		} else if (EVENTDATE.equals(attributeName)) {
			p.setEventdate(checkEmpty(attributeValue));
		} else if (VMARKETLINK.equals(attributeName)) {
			p.setVmarketlink(checkEmpty(attributeValue));
		} else if (BOOKINGWEBSITE.equals(attributeName)) {
			p.setBookingWebsite(checkEmpty(attributeValue));
		} else if (TELBLOCK.equals(attributeName)) {
			p.setTelblock(checkEmptyBlockArray(attributeValue,"##"));
		} else if (FILE.equals(attributeName)) {
			p.setFile(checkEmpty(attributeValue));
		} else if (AUDIOTOUR.equals(attributeName)) {
			p.setAudiotour(checkEmpty(attributeValue));
		} else if (FILENAME.equals(attributeName)) {
			p.setFilename(checkEmpty(attributeValue));
		} else if (LATITUDE.equals(attributeName)) {
			// An empty value leaves the latitude unchanged; an unparsable one sets it to null.
			if (checkEmpty(attributeValue) != null) {
				try {
					p.setLatitude(Double.parseDouble(attributeValue));
				} catch (NumberFormatException nfe) {
					p.setLatitude(null);
				}
			}
		} else if (LONGITUDE.equals(attributeName)) {
			if (checkEmpty(attributeValue) != null) {
				try {
					p.setLongitude(Double.parseDouble(attributeValue));
				} catch (NumberFormatException nfe) {
					p.setLongitude(null);
				}
			}
		} else if (SCREENTYPE.equals(attributeName)) {
			p.setScreentype(checkEmpty(attributeValue));
		} else if (VIDEOLINK.equals(attributeName)) {
			p.setVideolink(checkEmpty(attributeValue));
		} else if (CODE.equals(attributeName)) {
			p.setCodes(checkEmptyArray(attributeValue,"#"));
		} else if (RATE.equals(attributeName)) {
			p.setRate(checkEmpty(attributeValue));
		} else if (REF_ID.equals(attributeName)) {
			p.setRefId(checkEmpty(attributeValue));
		} else if (REF_FILE.equals(attributeName)) {
			p.setRefFile(checkEmpty(attributeValue));
		} else if (CONTENTCODE.equals(attributeName)) {
			p.setContentcodes(checkEmptyArray(attributeValue,"#"));
		} else if (TYPE.equals(attributeName)) {
			p.setTypes(checkEmptyArray(attributeValue,"#"));
		} else if (ICON.equals(attributeName)) {
			// Same handling as image: an empty value is ignored and the value is cut at the first
			// '.'.
			if (checkEmpty(attributeValue) != null) {
				if (attributeValue.indexOf(".") != -1) {
					p.setIcon(attributeValue.substring(0, attributeValue.indexOf(".")));
				}else 
					p.setIcon(attributeValue);
			}
		} else if (attributeName.startsWith(LINK)) {
			// link attributes are ignored
		} else if (PRESENT_ACTION.equals(attributeName)) {
			p.setPresentAction(checkEmpty(attributeValue));
		} else if (IMG_BESCHREIBUNG.equals(attributeName)) {
			p.setImgbeschreibung(checkEmpty(attributeValue));
		}

	}

	/**
	 * Returns the first content code of the first item in main.tlc. A missing item or code array,
	 * an empty array or a read failure is caught and gives null.
	 */
	public static String getContentCode(Context context) {
		try {
			TravelContent tc = TravelContentRepository.readContent(context,"main.tlc");
			TravelItem entry = tc.getTravelItems().get(0);
			return entry.getContentcodes()[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same as getContentCode but reads the code attribute.
	 */
	public static String getCode(Context context) {
		try {
			TravelContent tc = TravelContentRepository.readContent(context,"main.tlc");
			TravelItem entry = tc.getTravelItems().get(0);
			return entry.getCodes()[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * "user_images" has no extension, so it is found through the branch that appends ".tlc".
	 * Returns null when the item has no source file or code.
	 */
	public static TravelItem readCommentsItem(Context context, TravelItem travelItem) throws Exception {
		TravelContent tc = TravelContentRepository.readContent(context,"user_images");
		if (tc!= null && tc.getTravelItems()!=null && travelItem.getSourceFile()!=null &&
				travelItem.getCode()!=null){
			return tc.getTravelItemFromRef(travelItem.getSourceFile(), travelItem.getCode());
		}
 
		return null;
	}

	public static TravelContent getCommentsByPoi(Context context, TravelItem travelDetail) {
 
		TravelContent tc;
		try {
			// E.g. source "museum" and code "7" give "museum_7_topcomments.tlc", which a
			// non-German locale remaps to "museum_7_topcomments_en.tlc".
			tc = TravelContentRepository.readContent(context,travelDetail.getSourceFile()+"_"+travelDetail.getCode()+"_topcomments.tlc");
		    return tc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null; 

 	}
	
	/**
	 * Returns null when readContent finds no file or resource for sourcefile.
	 */
	public static TravelItem readContentItem(Context context, String sourcefile, String code)
			throws Exception {
		Log.d("TOC", "TOC comment "+sourcefile+" "+code);
		TravelContent intros = TravelContentRepository.readContent(context, sourcefile, null);
		
		if (intros != null) {
			return intros.getTravelItemFromCode(code);
		}
		
		return null;
	}
}
