/*
 * Stand-in for the device's media store (authority "media"), for the tests: images and their
 * thumbnails are rows of an in-memory SQLite database. Insert on the images' uri adds an image,
 * as the device's scanner would; MediaStore.Images.Thumbnails.getThumbnail reaches
 * openTypedAssetFile, which makes an image's thumbnail the first time and reuses it after.
 */
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreStub extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, datetaken INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER, width INTEGER, height INTEGER)");
		return true;
	}

	/**
	 * Always inserts into the images table whatever the uri, whereas the device's media store
	 * routes an insert by its uri.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "images" : "thumbnails";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String[] id = { String.valueOf(ContentUris.parseId(uri)) };
		String kind = String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND);
		File file;
		try (Cursor thumb = db.query("thumbnails", new String[] { "_data" }, "image_id = ? AND kind = ?",
				new String[] { id[0], kind }, null, null, null);
				Cursor image = db.query("images", new String[] { "_data" }, "_id = ?", id, null, null, null)) {
			if (thumb.moveToFirst()) {
				file = new File(thumb.getString(0));
			} else if (image.moveToFirst()) {
				Bitmap source = BitmapFactory.decodeFile(image.getString(0));
				Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
				float scale = Math.min((float) size.x / source.getWidth(), (float) size.y / source.getHeight());
				Bitmap bitmap = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
						Math.round(source.getHeight() * scale), true);
				file = new File(getContext().getCacheDir(), "thumb_" + id[0] + ".jpg");
				try (FileOutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (IOException e) {
					throw new FileNotFoundException(e.getMessage());
				}
				ContentValues row = new ContentValues();
				row.put("image_id", id[0]);
				row.put("_data", file.getPath());
				row.put("kind", kind);
				row.put("width", bitmap.getWidth());
				row.put("height", bitmap.getHeight());
				db.insert("thumbnails", null, row);
			} else {
				throw new FileNotFoundException(uri.toString());
			}
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/**
	 * Always returns null, whereas the device's media store answers with the item's MIME type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Changes nothing and returns 0, whereas the device's media store updates the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Deletes nothing and returns 0, whereas the device's media store removes the matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
