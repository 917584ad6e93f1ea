/*
 * Loads an image from the app's assets and wraps it as a NinePatchDrawable built from the bitmap's
 * nine-patch chunk. It returns null on bad arguments or when decoding fails. One overload opens
 * the given asset path directly. The other first lists a directory and opens the file only if its
 * name appears there.
 */
package com.huawei.juad.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JuAdFileHelper {
	
	private static String tag = "JuAdFileHelper:";
	
	public static final NinePatchDrawable getImageFromAssetFile(Context context,
			String fileName) {
		Log.i(tag, "read assets file");
		if ((context == null) || (context.getAssets() == null)
				|| TextUtils.isEmpty(fileName)) {
			Log.i(tag, "read assets parameter error!");
			return null;
		}
		NinePatchDrawable ninePatchDrawable = null;
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			// decodeStream returns null for data it cannot decode, which makes getNinePatchChunk
			// throw. The catch then leaves the result null.
			Bitmap image = BitmapFactory.decodeStream(is);
			byte[] chunk = image.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			ninePatchDrawable = new NinePatchDrawable(image, chunk, new Rect(),
					null);
		} catch (Exception e) {
			// an unreadable asset yields null
		} finally {
			 if (is != null) {
	                try {
	    			    is.close();
	                } catch (IOException e) {
	                	e.printStackTrace();                	
	                }
	            }
		}
		return ninePatchDrawable;
	}
	
	public static final NinePatchDrawable getImageFromAssetFile(Context context,
			String dir, String fileName) {
		boolean isExist = false;
		Log.i(tag, "read assets file");
		if ((context == null) || (context.getAssets() == null)
				|| TextUtils.isEmpty(fileName)) {
			Log.i(tag, "read assets parameter error!");
			return null;
		}

		// A null dir means the assets root, which am.list("") lists.
		if (dir == null) {
			dir = "";
		}
		AssetManager am = context.getAssets();
		String[] fileNames = null;
		try {
			fileNames = am.list(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Names are compared exactly, so the lookup is case-sensitive and matches only entries
		// directly inside dir.
		for (String file : fileNames) {
			if (file.equals(fileName)) {
				isExist = true;
				break;
			}
		}

		if (!isExist) {
			return null;
		}
		InputStream is = null;
		try {
			is = am.open(dir.length() == 0 ? fileName : dir + File.separator + fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			byte[] chunk = image.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(image,
					chunk, new Rect(), null);
			return ninePatchDrawable;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
