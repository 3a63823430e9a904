/*
 * Loads images for the current content package from the app's private files directory. It prefers
 * an "@2x" high-resolution variant when one exists and falls back to a bundled drawable with the
 * same base name. Image paths are built from the content-code property plus the image name, so
 * TTG_App's properties must be readable before any call. The four-argument getBitmap decodes at
 * full size, while the size-aware getBitmap shrinks the image through decodeSampledBitmapFromFile
 * and calculateInSampleSize. Out-of-memory errors and other failures are logged and turned into a
 * null result.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
	
	/**
	 * Shortcut for the full overload, with no forced external load and no view.
	 */
	static public Bitmap getBitmap(String imgName, Context context) {
		return getBitmap(imgName, context, false, null);
	}
	static public Bitmap getBitmap(String imgName, Context context,ImageView ivTeaser) {
		return getBitmap(imgName, context, false,ivTeaser);
	}
	
	static public Bitmap getBitmap(String imgName, Context context, boolean forceExternal) {
		return getBitmap(imgName, context, forceExternal,null);
	}
	
	static public Bitmap getBitmap(String imgName, Context context,boolean forceExternal, ImageView ivTeaser) {
		
		// One fixed image name is swapped for a different file name before the path is built.
		if (imgName.equals("NECTOC_VORORT_640x325.jpg")) {
			imgName = "img_screen_vorort.jpg" ;			
		}

		Bitmap img = null;
		int ressourceId = -1;
		String file = "";
		file = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE)  + "/" + imgName;
		
    	try {
    		String retinaString = TTG_App.loadProp(context, TTG_App.PROP_HDPI_AND_MORE);
    		
    		if (retinaString.equals("true") && file.indexOf(".jpg") != -1) {
    			file = file.replaceAll(".jpg", "@2x.jpg");
    			File testFile = new File(context.getFilesDir(), file);
    			if(!testFile.exists()){ // if file with @2x does not exist then load file normal
    				file = file.replaceAll("@2x", "");
    			}
    		} else if (file.indexOf(".png") != -1) {
    			file = file.replaceAll(".png", "@2x.png");	
    			File testFile = new File(context.getFilesDir(), file);
    			if(!testFile.exists()){ // if file with @2x does not exist then load file normal
    				file = file.replaceAll("@2x", "");
    			}				
    		}
    		
	    	// These flags allow the decoded pixels to be purged and re-decoded from the input when
	    	// memory is low.
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inPurgeable = true;
	    	options.inInputShareable = true;
	    	
	    	File imgFile = new File(context.getFilesDir(), file);	
			img = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
			
			// decodeFile returns null rather than throwing when the file is missing or
			// undecodable, so a second attempt strips any @2x marker.
			if(img == null){
				Log.w("TOC", "File Load Failed - ResourceLoader getBitmap : "+file);
				imgFile = new File(context.getFilesDir(), file.replaceAll("@2x", ""));
				img = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
			}
						
			if (img != null) {
				// Marks the bitmap as default (160 dpi) density for density-aware drawing.
				img.setDensity(DisplayMetrics.DENSITY_DEFAULT);	
			} else {
				// fall back to a bundled drawable with the same base name
				String lowerHighFile = imgName.replaceAll(".jpg", "").replaceAll(".png", "");
				// getIdentifier returns 0 when no drawable of that name exists, which leaves img
				// null.
				ressourceId = context.getResources().getIdentifier(lowerHighFile, "drawable", context.getPackageName());
				if (ressourceId != 0) {
					img = BitmapFactory.decodeResource(context.getResources(), ressourceId,options);
				}
			}

    	
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// turned into a null result.
			Log.e("TOC", "Out of memory error - ResourceLoader getBitmap: " + imgName);
			return null;
		} catch(Exception e){
			Log.e("TOC", "File Loaded Failed - ResourceLoader getBitmap: "+ imgName);
			return null;
		}
		return img;
	}
	

	static public Drawable getDrawable(String imgName, Context context) {
		try {
			String file = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE)  + "/" + imgName;
			File imgFile = new File(context.getFilesDir(), file);	
			Drawable img = Drawable.createFromPath(imgFile.getAbsolutePath());
			if(img == null){
				Log.w("TOC", "File Load Failed - ResourceLoader getDrawable : "+file);
				imgFile = new File(context.getFilesDir(), file.replaceAll("@2x", ""));
				img = Drawable.createFromPath(imgFile.getAbsolutePath());
			}
			return img;
		} 
		catch (OutOfMemoryError e) {
			Log.e("TOC", "Out of memory error - ResourceLoader getDrawable: " + imgName);
			return null;
		}
		catch(Exception e){
			Log.e("TOC", "File Loaded Failed - ResourceLoader getDrawable: "+ imgName);
			return null;
		}
	}
	
	static public Bitmap getBitmap(String imgName, Context context, int reqHeight, int reqWidth,ImageView ivTeaser) {		
		
		if (imgName.equals("NECTOC_VORORT_640x325.jpg")) {
			imgName = "img_screen_vorort.jpg" ;			
		}
		
		Bitmap img = null;
		String file = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) + "/" + imgName;
		String menuImageSuffix = TTG_App.loadProp(context, TTG_App.PROP_MENU_IMAGE_PREFIX);

		// use the suffixed main menu image if one exists
		if(file.indexOf("img_main_menu.jpg") != -1){
			// A menu-image property of "0" means no suffix; otherwise a suffix such as "_b" turns
			// img_main_menu.jpg into img_main_menu_b.jpg, which is used only if that file exists.
			if(!menuImageSuffix.equals("0")){
				String suffixedFile = file.replaceAll(".jpg", menuImageSuffix + ".jpg");
				File suffixFile = new File(context.getFilesDir(),suffixedFile);
				if(suffixFile.exists()) {
					file = suffixedFile;
				}
			}
		}
		
		Log.d("TOC","heart check ob HeartFile existiert");
		try {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inPurgeable = true;
	    	options.inInputShareable = true;
	    	
	    	String retinaString = TTG_App.loadProp(context, TTG_App.PROP_HDPI_AND_MORE);
    		if (retinaString.equals("true") && file.indexOf(".jpg") != -1) {
    			file = file.replaceAll(".jpg", "@2x.jpg");
    			if(!(new File(context.getFilesDir(), file)).exists()){
    				file = file.replaceAll("@2x", "");
    			}
    		} else if (file.indexOf(".png") != -1){
    			file = file.replaceAll(".png", "@2x.png");
    			if(!(new File(context.getFilesDir(), file)).exists()){ 
    				file = file.replaceAll("@2x", "");
    			}
    		} 	
	    	// The helper takes width before height, while this method receives height first, so
	    	// the arguments are swapped here on purpose.
	    	img = decodeSampledBitmapFromFile(new File(context.getFilesDir(),file).getAbsolutePath(),reqWidth,reqHeight);
			
			if(img == null){
				Log.w("TOC","File Load Failed - ResourceLoader getBitmap : " + file);
				File imgFile = new File(context.getFilesDir(), file.replaceAll("@2x", ""));
	    		img = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			}
						
			if (img != null) {
				Log.d("mf_Resourceloader","Density first: " + img.getDensity());
				Log.d("mf_Resourceloader","Density: " + DisplayMetrics.DENSITY_DEFAULT);
				Log.d("mf_Resourceloader","Density: " + DisplayMetrics.DENSITY_LOW);
				// Unlike the four-argument overload, the bitmap is marked as low density (120
				// dpi), so density-aware scaling treats it as a low-density image.
				img.setDensity(DisplayMetrics.DENSITY_LOW);
			} else {
				String lowerHighFile = imgName.replaceAll(".jpg", "").replaceAll(".png", "");
				
				int ressourceId = context.getResources().getIdentifier(lowerHighFile, "drawable", context.getPackageName());
				if (ressourceId != 0) {
					img = BitmapFactory.decodeResource(context.getResources(), ressourceId, options);
				}
			}
		} 
		catch (OutOfMemoryError e) {
			Log.e("TOC", "Out of memory error - ResourceLoader getBitmap: " + imgName);
			return null;
		}
		catch(Exception e){
			Log.e("TOC", "File Loaded Failed - ResourceLoader getBitmap: "+ imgName);
			return null;
		}
		return img;
	}
	
	//Sample Bitmap from file
	public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight without allocating pixels; the second
		// pass decodes with the computed sample size and returns null if the file cannot be
		// decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inPurgeable = true;
    	options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	//Sample Bitmap from stream
	public static Bitmap decodeSampledBitmapFromStream(InputStream is, int reqWidth, int reqHeight) {
		Log.d("Image","Image decodeSampledBitmapFromStream " + reqWidth + " " + reqHeight);
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The stream is read twice, so it is buffered and marked, and the second decode starts
		// again from the beginning.
		is = new BufferedInputStream(is);
		// A read limit of Integer.MAX_VALUE keeps the whole first pass replayable by reset().
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(is, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inPurgeable = true;
    	options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		try {
			// If the mark was lost, reset throws, and the method returns null rather than decoding
			// from a mid-stream position.
			is.reset();
		} catch (IOException e) {
			return null;
		}
		return BitmapFactory.decodeStream(is, null, options);
	}
	
	//Calculate Sample Size
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// options must come from a bounds-only decode, so outWidth and outHeight hold the full
		// image size.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		Log.d("mf_ressource","rH:" + reqHeight + " H:" + height + " rW" + reqWidth + " W:" + width);
		// Example: a 1000x800 (height x width) image requested at 300x400 gives heightRatio
		// round(3.33)=3 and widthRatio 2, so the sample size is 2 and the image decodes to
		// 500x400. Images already within bounds keep 1, and the decoder may round non-power-of-two
		// values down.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested
			// height and width
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			// Choose the smallest ratio as insample size value,
			// this will guarantee a final image
			// with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		Log.d("mf_ressourcel","SampleSize: " + inSampleSize);
		return inSampleSize;
	}
	
	//Get DID of app
	static public String getDID(Context context) {
		// Reads main.tlc and returns the first code of its first travel item; any failure, such as
		// an empty item list or code array, is caught and yields null.
		try {
			TravelContent cont = TravelContentRepository.readContent(context,"main.tlc");
			TravelItem mainItem = cont.getTravelItems().get(0);

			String DID = "";
			String[] code = mainItem.getCodes();

			DID = code[0];
			return DID;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	
}
