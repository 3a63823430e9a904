/*
 * Feeds a list or gallery of TravelItem images, taking each from a bundled drawable of the same
 * name, else from a local "<image>.jpg" decoded in the background, else from a download.
 * Background loads run in a BitmapWorkerTaskStream that is bound to its ImageView by an
 * AsyncDrawableStream, so a reused view cancels a load for a different file. A static LRU cache,
 * sized in kilobytes, is checked before any new load. Both the cache and the gallery flag are
 * static, so each new adapter replaces the cache and sets the key prefix for all instances.
 */
package com.wellatix.android.guide.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.AsyncDrawableRes;
import com.wellatix.android.guide.helper.AsyncDrawableStream;
import com.wellatix.android.guide.helper.BitmapWorkerTaskRes;
import com.wellatix.android.guide.helper.BitmapWorkerTaskStream;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class ImpressionAdapter extends BaseAdapter {
	
	/**
	 * When true, cache keys get a "g_" prefix, which keeps gallery bitmaps apart from list bitmaps
	 * of the same name.
	 */
	static boolean isGallery;
	private final ImageReceivedCallback callback;
	private final Context mContext;
	private final int mItemViewId;
	private final LayoutInflater mInflater;
	private final BitmapFactory.Options mBitmapOptions;
	private List<TravelItem> mTravelItems = null;
	private Resources res;
	private int widthOfImageView;
	private int heightOfImageView; 
	/**
	 * Recreated by every constructor, so building a new adapter drops all cached bitmaps for every
	 * instance.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	
	public ImpressionAdapter(Context context, List<TravelItem> items, int itemViewId, ImageReceivedCallback c, Resources res, int widthOfImageView, int heightOfImageView, boolean fromGallery) {
		callback = c;
		mContext = context;
		this.mTravelItems = items;
		mItemViewId = itemViewId;
		mInflater = LayoutInflater.from(context);
		mBitmapOptions = new BitmapFactory.Options();
		this.res = res;
	
		this.widthOfImageView = widthOfImageView;
		this.heightOfImageView = heightOfImageView;
		
		isGallery = fromGallery;
		
		
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		
		// Uses an eighth of the heap limit, in KB; a 64 MB limit gives 65536 KB and so an 8192 KB
		// cache.
		final int cacheSize = maxMemory / 8;
		
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	        	
	        	int byteCount = 0;
	        	
	        	// getByteCount needs API 12, so older versions compute row bytes times height. For
	        	// example, a 400x300 ARGB_8888 bitmap is 1600 * 300 = 480000 bytes, counted as 468
	        	// KB.
	        	if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.HONEYCOMB) {
					byteCount = bitmap.getByteCount();
				} else {
					byteCount = bitmap.getRowBytes() * bitmap.getHeight();
				}
	            return byteCount / 1024;
	        }
	    };

	}

	@Override
	public int getCount() {
		// A null list yields no rows.
		if (mTravelItems != null) {
			return mTravelItems.size();
		} else {
			return 0; 
		}
	}

	@Override
	public TravelItem getItem(int position) {
		return mTravelItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TravelItem item = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(mItemViewId, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.impressionview);
		// Covers item layouts whose root is the ImageView itself.
		if (iv == null) {
			iv = (ImageView) convertView;
		}
		// The image name, without extension, is used as a drawable name; 0 means no such bundled
		// drawable.
		int drawableResId = mContext.getResources().getIdentifier(item.getImage(), "drawable", mContext.getPackageName());
		if (drawableResId == 0) {
			 
			String filePrefix = mContext.getString(R.string.url_impression_images) + "content/";        		
			TravelItem initialWellatix = null;
			
			try{
				// Opened only to test that the file exists; the stream is closed unread, and
				// decoding is left to loadBitmap.
				FileInputStream fis = mContext.openFileInput(item.getImage()+".jpg");
				new BufferedInputStream(fis).close();
		        
		        //Ladesymbol
		        loadBitmap(item.getImage()+".jpg",iv);
				
			} catch (Exception e){
				
				try {
					// The download path needs the first content code from the bundled main
					// content. If reading that fails, initialWellatix stays null and building the
					// URL throws.
					initialWellatix = TravelContentRepository.readContent(mContext.getResources(), R.raw.main, null ).getTravelItems().get(0);
				} catch (Exception e1) {
					Log.d("Read Main Error", "Unable to read main.tlc");
				}
				// fallback: download the image
				Log.w(this.getClass().getName(), "failed to load image resource: " + item.getImage());
				Log.d("File I/O", "File " +item.getImage()+".jpg"+" not found trying to download the file");
				// Builds "<url_impression_images>content/<first content code>/all/<image>.jpg";
				// loading_tmp is shown while ImageReceiver fetches it for this view.
				String urlJPG = filePrefix+initialWellatix.getContentcodes()[0]+"/all/"+item.getImage()+".jpg";
				iv.setImageResource(R.drawable.loading_tmp);
				new ImageReceiver(urlJPG, callback, iv,mContext);
				
			}
			
			
		} else {		
			// Bundled drawables are decoded synchronously, on the calling thread, with the default
			// options created in the constructor.
			iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), drawableResId, mBitmapOptions));
			
		}
		// Returns convertView, which differs from the ImageView when the item layout wraps the
		// image view.
		return convertView;
	}

	/**
	 * Appends to the same list the constructor received; a null or empty list changes nothing and
	 * triggers no refresh.
	 */
	public void addItems(List<TravelItem> tmpTravelItems) {
		if (tmpTravelItems != null) {
			if (tmpTravelItems.isEmpty()) {
				// leere Liste: nichts hinzufügen
			} else {
				mTravelItems.addAll(tmpTravelItems);
				notifyDataSetChanged();
			}
	
		}
	}
	
	/**
	 * A cache hit is shown at once. Otherwise a load starts only when cancelPotentialWork reports
	 * that this view is not already loading the same file.
	 */
	public void loadBitmap(String resId, ImageView imageView) {
		  Bitmap bitmap = getBitmapFromMemCache(resId);
		  if (bitmap != null) {
			  Log.d("ImpressionAdapter", "load bitmap from memcache..");
		      imageView.setImageBitmap(bitmap);
		  } else if (cancelPotentialWork(resId, imageView)) {
		        final BitmapWorkerTaskStream task = new BitmapWorkerTaskStream(imageView, widthOfImageView, heightOfImageView, mContext);
		        final Bitmap placeholderBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_impression);
		        AsyncDrawableStream asyncDrawable = null;
				try {
					asyncDrawable = new AsyncDrawableStream(resId, placeholderBitmap, task, mContext);
				} catch (FileNotFoundException e) {
				
					e.printStackTrace();
				}
				// Putting the AsyncDrawableStream on the view is what lets
				// getBitmapWorkerTaskStream find this task later. If its constructor threw
				// FileNotFoundException, the view gets no drawable and the task still runs.
				imageView.setImageDrawable(asyncDrawable);
		        task.execute(resId);
		    }
		  }
	
	/**
	 * Returns true when the caller should start new work. For example, a running task for 5 asked
	 * about 5 returns false; asked about 7, it cancels that task and returns true.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		  final BitmapWorkerTaskRes bitmapWorkerTask = getBitmapWorkerTaskRes(imageView);
		  if (bitmapWorkerTask != null) {
		      final int bitmapData = bitmapWorkerTask.data;
		      if (bitmapData != data) {
		          bitmapWorkerTask.cancel(true);
		      } else {
		          // The same work is already in progress
		          return false;
		      }
		  }
		  // No task associated with the ImageView, or an existing task was
		  // cancelled
		  return true;
	}

	/**
	 * String form of the same check, for tasks attached through AsyncDrawableStream.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		  final BitmapWorkerTaskStream bitmapWorkerTask = getBitmapWorkerTaskStream(imageView);
		  if (bitmapWorkerTask != null) {
		      final String bitmapData = bitmapWorkerTask.data;
		      // Compares String contents, so equal names held in different String objects keep
		      // the work in progress.
		      if (bitmapData == null ? data != null : !bitmapData.equals(data)) {
		          bitmapWorkerTask.cancel(true);
		      } else {
		          // The same work is already in progress
		          return false;
		      }
		  }
		  // No task associated with the ImageView, or an existing task was
		  // cancelled
		  return true;
	}

	/**
	 * Finds the task through the view's drawable; returns null when the view is null or its
	 * drawable is of another type.
	 */
	public static BitmapWorkerTaskRes getBitmapWorkerTaskRes(ImageView imageView) {
		  if (imageView != null) {
		      final Drawable drawable = imageView.getDrawable();
		      if (drawable instanceof AsyncDrawableRes) {
		          final AsyncDrawableRes asyncDrawable = (AsyncDrawableRes) drawable;
		          return asyncDrawable.getBitmapWorkerTask();
		      }
		  }
		  return null;
	}
	
	public static BitmapWorkerTaskStream getBitmapWorkerTaskStream(ImageView imageView) {
		  if (imageView != null) {
		      final Drawable drawable = imageView.getDrawable();
		      if (drawable instanceof AsyncDrawableStream) {
		          final AsyncDrawableStream asyncDrawable = (AsyncDrawableStream) drawable;
		          return asyncDrawable.getBitmapWorkerTask();
		      }
		  }
		  return null;
	}
	
	/**
	 * An entry already under the key is kept, not replaced.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if(isGallery) {
	    	key = "g_"+key;
	    }
	    // The key is already prefixed here, so the cache is checked directly.
	    if (mMemoryCache.get(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}
	
	/**
	 * loadBitmap passes the bare file name, and both this method and addBitmapToMemoryCache add
	 * the same prefix, so their keys match.
	 */
	public static Bitmap getBitmapFromMemCache(String key) {
		
		if(isGallery) {
    		key = "g_"+key;
    	}
		
	    return mMemoryCache.get(key);
	}

}
