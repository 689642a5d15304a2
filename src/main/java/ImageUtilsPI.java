/*
 * Cordova plugin that runs image jobs for JavaScript: reading image dimensions, resizing,
 * rotating, cropping a capture of the WebView, and listing gallery images with their MediaStore
 * thumbnails. Every call enters through execute, which reads its arguments on the calling thread
 * and then posts the work to the activity's UI thread. The work reports back only through the
 * CallbackContext: success carries a JSON object or the number 1, and every failure sends
 * error(1). Files written by resize, rotate and print_screen are always JPEG at quality 90,
 * whatever the extension of the destination path. The methods share no state beyond the plugin's
 * cordova and webView references.
 */
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtilsPI extends CordovaPlugin {

	/**
	 * Action names that execute compares against the action string sent from JavaScript; an
	 * unmatched name makes execute return false.
	 */
	public final String ACTION_RESIZE_PIC = "resize";
	public final String ACTION_GET_SIZE = "get_size";
	public final String ACTION_ROTATE = "rotate";
	public final String ACTION_PRINT_SCREEN = "print_screen";	
	public final String ACTION_GET_IMG_LST = "get_img_lst";	
	public final String ACTION_CREATE_GALLERY_THUMBS = "create_gallery_thumbs";	

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was valid, or false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		boolean ret = false;
		Log.w("img_utils", "start !");

		// Each branch reads its arguments before posting work, so a missing index throws
		// JSONException to Cordova at once, and the job never runs. Numeric arguments arrive as
		// strings; a non-numeric one makes Integer.parseInt throw NumberFormatException out of
		// execute.
		if (action.equals(ACTION_GET_SIZE)) {
			try {
				final String file_name = args.getString(0);

				// Returning true here only means the action was accepted. The result reaches
				// JavaScript later, when the posted Runnable calls the callback.
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						get_pic_size(file_name, callbackContext);
					}
				});
				ret = true;
			} catch (JSONException e) {
				throw e;
			}
		} else if (action.equals(ACTION_RESIZE_PIC)) {
			try {
				final String src = args.getString(0);
				final String dst = args.getString(1);
				// maxw and maxh bound the output box; resize_pic fits the image inside it keeping
				// the aspect ratio.
				final int maxw = Integer.parseInt(args.getString(2));
				final int maxh = Integer.parseInt(args.getString(3));

				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						resize_pic(src, dst, maxw, maxh, callbackContext);
					}
				});
				ret = true;
			} catch (JSONException e) {
				throw e;
			}
		} else if (action.equals(ACTION_ROTATE)) {
			try {
				final String src = args.getString(0);
				final String dst = args.getString(1);
				final int deg = Integer.parseInt(args.getString(2));

				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						rotate_pic(src, dst, deg, callbackContext);
					}
				});
				ret = true;
			} catch (JSONException e) {
				throw e;
			}
		} else if (action.equals(ACTION_PRINT_SCREEN)) {
			try {
				final String dst = args.getString(0);
				final int sx = Integer.parseInt(args.getString(1));
				final int sy = Integer.parseInt(args.getString(2));
				final int w = Integer.parseInt(args.getString(3));
				final int h = Integer.parseInt(args.getString(4));
				// tw and th are the size of the coordinate space that sx, sy, w and h are given
				// in; print_screen scales them to the captured picture's pixels.
				final int tw = Integer.parseInt(args.getString(5));
				final int th = Integer.parseInt(args.getString(6));            

				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Log.w("img_utils", "print screen...");
						print_screen(dst, sx, sy, w, h , tw, th, callbackContext);
					}
				});
				ret = true;
			} catch (JSONException e) {
				throw e;
			}
		}  else if (action.equals(ACTION_GET_IMG_LST)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.w("img_utils", "get images lst...");
					get_images(callbackContext);
				}
			});
			ret = true;
		} else if (action.equals(ACTION_CREATE_GALLERY_THUMBS)) {
			// A string of image ids joined by "-", for example "12-40".
			final String lst = args.getString(0);
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.w("img_utils", "create thumbs...");
					create_gallery_thumbs(lst, callbackContext);
				}
			});
			ret = true;
		}

		return ret;
	}

	/**
	 * get picture size
	 */
	private void get_pic_size(String picture, CallbackContext cb) {

		try {
			Log.w("img_utils", "get_size");

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode: no pixels are allocated, only outWidth and outHeight are filled.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picture, options);
			int h = options.outHeight;
			int w = options.outWidth;
			// BitmapFactory leaves the out sizes at -1 when it cannot read the file, so a negative
			// value means the path is not a decodable image.
			if (w < 0 || h < 0) {
				cb.error(1);
				return;
			}

			JSONObject ret = new JSONObject();
			ret.put("w", w);
			ret.put("h", h);
			Log.w("img_utils", "" + w + "," + h);
			cb.success(ret);

		} catch (Exception e) {
			cb.error(1);
		}

	}

	/**
	 * resize picture
	 */
	private void resize_pic(String src, String dst, int maxw, int maxh,
			CallbackContext cb) {

		try {
			// decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(src, options);
			int ph = options.outHeight; // picture height
			int pw = options.outWidth; // picture width

			// calculate sampel size
			int sampleSize = 1;
			// Doubles the sample size only while both halved dimensions still exceed the box, so
			// the decoded image is never smaller than the box in both directions. Example:
			// 3000x4000 with a 600x800 box: size 2 gives 1500x2000, and size 4 gives 750x1000.
			// Size 8 would give 500 in height, which is not above 800, so the loop stops at 4.
			while ((ph / (sampleSize * 2)) > maxh) {
				if ((pw / (sampleSize * 2)) > maxw) {
					sampleSize *= 2;
				} else {
					break;
				}
			}
			Log.w("sample value", Integer.toString(sampleSize));

			// resize and load picture
			options.inSampleSize = sampleSize;
			// Turns off density scaling so the decoded size depends only on inSampleSize.
			options.inScaled = false;
			options.inJustDecodeBounds = false;
			final Bitmap source = BitmapFactory.decodeFile(src, options);

			int nw;
			int nh;
			// Re-reads the size from the decoded bitmap, because sampling has changed it.
			ph = source.getHeight();
			pw = source.getWidth();
			float rx = ((float) pw) / ((float) ph);
			// Fits to the height if the width that height implies still fits, otherwise fits to
			// the width. Example: 750x1000 gives rx=0.75, and 800*0.75=600<=600, so the output is
			// 600x800. A 1000x750 source gives 800*1.333>600, so the output is 600x450. Sources
			// smaller than the box are scaled up the same way.
			if ((maxh * rx) <= maxw) {
				nh = maxh;
				nw = (int) Math.ceil(maxh * rx);
			} else {
				nw = maxw;
				nh = (int) Math.ceil((double) maxw / rx);
			}

			// The output always has the computed box dimensions, even when the source was already
			// smaller than the box.
			Bitmap resized = Bitmap.createScaledBitmap(source, nw, nh, true);
			FileOutputStream out = new FileOutputStream(dst);
			resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			// prepare answer
			File file = new File(dst);
			// Size in bytes of the written JPEG, returned so the caller can see the compressed
			// result.
			long size = file.length();

			// answer
			JSONObject ret = new JSONObject();
			ret.put("w", nw);
			ret.put("h", nh);
			ret.put("size", size);
			Log.w("img_utils", "" + nw + "," + nh + "," + size);
			cb.success(ret);

		} catch (FileNotFoundException e) {
			cb.error(1);
		} catch (Exception e) {
			cb.error(1);
		}

	}

	/**
	 * rotate picture
	 */
	private void rotate_pic(String src, String dst, int deg, CallbackContext cb) {

		try {
			Log.w("rotate", "1");

			// load picture
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inScaled = false;
			// Decodes at full size with no sampling, so the whole bitmap must fit in memory.
			Bitmap bitmap = BitmapFactory.decodeFile(src, options);

			int ph = bitmap.getHeight();
			int pw = bitmap.getWidth();
			Matrix mat = new Matrix();
			// The matrix rotates around the origin; createBitmap then places the result in a new
			// bitmap. For 90 or 270 degrees, width and height swap, and other angles enlarge the
			// bounding box.
			mat.postRotate(deg);
			Bitmap rbitmap = Bitmap.createBitmap(bitmap, 0, 0, pw, ph, mat,
					true);

			FileOutputStream out = new FileOutputStream(dst);
			rbitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			// Unlike resize_pic, success reports only 1 and returns no new dimensions.
			cb.success(1);
		} catch (FileNotFoundException e) {
			cb.error(1);
		} catch (Exception e) {
			cb.error(1);
		}

	}
	
	/**
	 * print screen to picture file
	 *  pos_x,pos_y,width,height is on the webview screen
	 *  screen_size   in css pixel
	 */	
	private void print_screen(String dst, int sx, int sy, int w, int h, int tw, int th, CallbackContext cb) {
		try {
		    WebView area = ((WebView)this.webView.getView());
		    // Renders the WebView's content into a Picture, then draws that into a full-size ARGB
		    // bitmap that is cropped afterwards.
		    Picture picture = area.capturePicture();
		    int scrw = picture.getWidth();
		    int scrh = picture.getHeight();

	        Bitmap screen = Bitmap.createBitmap(scrw, scrh, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(screen);
	        picture.draw(c);
 
	        Log.w("print_screen", "cb:"+sx+","+sy+","+w+","+h);
	        // Scales each value by the picture size over the caller's space. Example: tw=360 and
	        // scrw=1080 give a factor of 3, so sx=10 becomes 30 and w=100 becomes 300.
	        int rsx = (int)(((float)sx/tw)*scrw);
	        int rsy = (int)(((float)sy/th)*scrh);
	        int rw = (int)(((float)w/tw)*scrw);
	        int rh = (int)(((float)h/th)*scrh);	        
	        // If the scaled rectangle extends past the captured bitmap, createBitmap throws, and
	        // the catch below reports error(1).
	        Bitmap bm = Bitmap.createBitmap(screen, rsx, rsy, rw, rh); 
	        Log.w("print_screen", "cbr:"+rsx+","+rsy+","+rw+","+rh);

	        
	        FileOutputStream stream = new FileOutputStream(dst);
		    bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		    stream.flush();
		    stream.close();		
		    
		    cb.success(1); 		        

		} catch (FileNotFoundException e) {
			Log.w("img_utils", "ex1");
			cb.error(1);
		} catch (Exception e) {
			Log.w("img_utils", "ex2");
			cb.error(1);			
		}		
	}

	/**
	 * return a list of images
	 */	
	private void get_images(CallbackContext cb) {
		Cursor fileCursor = null;
		Cursor cur = null;
		try {
			// The arrays and the map go into ret while still empty; later puts into lel, lth and
			// lgp appear in ret because it holds the same objects.
			JSONObject ret = new JSONObject();
			JSONArray lel = new JSONArray();
			ret.put("el", lel);
			JSONObject lth = new JSONObject();
			ret.put("th", lth);
			JSONArray lgp = new JSONArray();
			ret.put("gp", lgp);
			String last_group_name = "";
			int nth = 0;
			int nel = 0;			

			// images
			String[] fileProjection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATA };

			Uri fileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			fileCursor = cordova.getActivity().getApplicationContext()
					.getContentResolver()
					.query(fileUri, fileProjection, null, null,
							MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
									+ " ASC,"
									+ MediaStore.Images.ImageColumns.DATE_TAKEN
									+ " DESC");

			Log.w("ListingImages", " query count=" + fileCursor.getCount());

			if (fileCursor.moveToFirst()) {
				final int bucketColumn = fileCursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				final int pathColumn = fileCursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				final int idColumn = fileCursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID);

				do {
					final String g = fileCursor.getString(bucketColumn);
					final String p = fileCursor.getString(pathColumn);
					final long id = Long.parseLong(fileCursor
							.getString(idColumn));
					nel++;
					JSONObject el = new JSONObject();
					el.put("g", g);
					el.put("p", p);
					el.put("id", id);
					lel.put(el);

					// A row whose bucket name differs from the previous row's starts a new group.
					// "ps" is that group's first index into "el", and "id" is the image used as
					// its cover.
					if (!TextUtils.equals(g, last_group_name)) {
						Log.w("ListingImages", " g=" + g + "  old="
								+ last_group_name);
						last_group_name = g;
						JSONObject gp = new JSONObject();
						gp.put("n", last_group_name);
						gp.put("id", id);
						gp.put("ps", lel.length() - 1);
						lgp.put(gp);

						// force create an image thumbnail if not exist
						MediaStore.Images.Thumbnails.getThumbnail(
								cordova.getActivity().getApplicationContext()
										.getContentResolver(), id,
								MediaStore.Images.Thumbnails.MINI_KIND, null);
					}

				} while (fileCursor.moveToNext());
			}

			fileCursor.close();

			// thumbnails
			String[] projection = {
					MediaStore.Images.Thumbnails.IMAGE_ID,
					MediaStore.Images.Thumbnails.DATA,
					MediaStore.Images.Thumbnails.WIDTH,
					MediaStore.Images.Thumbnails.HEIGHT };

			Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
			// Restricts the query to MINI_KIND thumbnails, the kind generated above.
			String selection = MediaStore.Images.Thumbnails.KIND + " = "
					+ MediaStore.Images.Thumbnails.MINI_KIND;
			cur = cordova.getActivity().getApplicationContext()
					.getContentResolver()
					.query(uri, projection, selection, null, null);
			nth = cur.getCount();
			Log.w("ListingImages", " query count=" + cur.getCount());

			if (cur.moveToFirst()) {
				final int imageId = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
				final int imageData = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				final int width = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
				final int height = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);

				do {
					final long id = Long.parseLong(cur.getString(imageId));
					final String p = cur.getString(imageData);
					final int w = Integer.parseInt(cur.getString(width));
					final int h = Integer.parseInt(cur.getString(height));
					// Thumbnails are keyed "_" plus the image id, so JavaScript can look up an
					// element's or group's thumbnail through its "id".
					String ename = "_" + id;
					JSONObject el = new JSONObject();
					el.put("p", p);
					el.put("w", w);
					el.put("h", h);
					lth.put(ename, el);
					Log.w("ListingThumbImages", "" + "  path=" + p + "  id="
							+ String.valueOf(id));

				} while (cur.moveToNext());

			}
			Log.w("ListingImages", "0");
			cur.close();
			
			// nel counts every image in "el", while nth counts every mini thumbnail in the store,
			// not only those of listed images.
			ret.put("nel", nel);
			ret.put("nth", nth);										
		    cb.success(ret);
		} catch (Exception e) {
			// Cursors are closed here on failure. On success they were already closed inline, so
			// each cursor is closed on both paths.
			if (fileCursor != null) {
				fileCursor.close();
			}
			if (cur != null) {
				cur.close();
			}
			cb.error(1);
		}
	}
	

	/**
	 * create thumbnails for the given "-" separated image ids
	 * and return the list of thumbnails
	 */	
	private void create_gallery_thumbs(String lst, CallbackContext cb) {
		Cursor cur = null;
		try {
			Log.w("img_utils", "create_thumbs");
			
			JSONObject lth = new JSONObject();
			// Each piece must be a decimal image id, for example "12-40" gives 12 and 40. A piece
			// that fails to parse or to produce a thumbnail calls cb.error, and the loop goes on
			// to the next piece.
			String[] lists = lst.split("-");
			for(int i=0; i<lists.length; i++) {
				try{
					long id = Long.parseLong(lists[i]);
					// Generates the mini thumbnail if MediaStore lacks it, so the following query
					// includes it.
					MediaStore.Images.Thumbnails.getThumbnail(
							cordova.getActivity().getApplicationContext()
							.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);  //force create										
				}catch (Exception e) {
					cb.error(1);
				}
			}

			// thumbnails
			String[] projection = {
					MediaStore.Images.Thumbnails.IMAGE_ID,
					MediaStore.Images.Thumbnails.DATA,
					MediaStore.Images.Thumbnails.WIDTH,
					MediaStore.Images.Thumbnails.HEIGHT };

			Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
			String selection = MediaStore.Images.Thumbnails.KIND + " = "
					+ MediaStore.Images.Thumbnails.MINI_KIND;
			cur = cordova.getActivity().getApplicationContext()
					.getContentResolver()
					.query(uri, projection, selection, null, null);

			// The map holds every mini thumbnail in the store, not only the requested ids. Its
			// shape is the same as "th" from get_images.
			if (cur.moveToFirst()) {
				final int imageId = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
				final int imageData = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				final int width = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
				final int height = cur
						.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);

				do {
					final long id = Long.parseLong(cur.getString(imageId));
					final String p = cur.getString(imageData);
					final int w = Integer.parseInt(cur.getString(width));
					final int h = Integer.parseInt(cur.getString(height));
					String ename = "_" + id;
					JSONObject el = new JSONObject();
					el.put("p", p);
					el.put("w", w);
					el.put("h", h);
					lth.put(ename, el);

				} while (cur.moveToNext());

			}
			cur.close();
			
		    cb.success(lth);
		    
		} catch (Exception e) {
			if (cur != null) {
				cur.close();
			}
			cb.error(1);
		}
	}	

}
