/*
 * Runs the ImageUtils Cordova plugin inside a Robolectric activity, through a real
 * CordovaWebViewImpl whose plugin entries come from plugin.xml, so each call passes through the
 * plugin manager as a JS call would. exec gives every call a fresh callback id, and the overridden
 * sendPluginResult stores the answer under that id. exec reads the map straight after the call, so
 * an answer sent after exec returns is not seen and the lookup gives null. Helpers write JPEGs of
 * a chosen size into the temporary folder and read sizes back, and the gallery tests fill the
 * media store stub with rows that point at those files.
 */
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, so the decoded sizes
 * checked below are real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsPITest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, and every source and output image
	 * is written there.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Answers keyed by callback id. Only the overridden sendPluginResult fills this map, and only
	 * exec reads it.
	 */
	private final Map<String, PluginResult> results = new HashMap<>();
	private CordovaWebViewImpl webView;
	private Activity activity;
	/**
	 * The counter runs per test instance, so ids go ImageUtils1, ImageUtils2 and so on within one
	 * test.
	 */
	private int calls;

	/** Sets up the host as CordovaActivity does, with the plugin's entry parsed from plugin.xml. */
	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigXmlParser parser = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative, so the tests must run from the working directory that holds
		// plugin.xml.
		xml.setInput(new FileReader("plugin.xml"));
		parser.parse(xml);
		// The anonymous subclass catches each result here and never sends it on to a page.
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				results.put(callbackId, result);
			}
		};
		// init hands the parsed entries to the plugin manager, and exec later uses that manager to
		// find the "ImageUtils" service.
		webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
		activity.setContentView(webView.getView());
	}

	/** Calls the plugin as the JS bridge does and returns its answer. */
	private PluginResult exec(String action, Object... args) {
		String id = "ImageUtils" + (++calls);
		// Arguments are serialized into a JSON array string, as the bridge sends them, so strings
		// such as "100" and plain ints can both be passed.
		webView.getPluginManager().exec("ImageUtils", action, id, new JSONArray(Arrays.asList(args)).toString());
		return results.get(id);
	}

	private String jpeg(String name, int w, int h) throws Exception {
		File file = new File(dir.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is blank because only its dimensions matter to the tests.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	private static String size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, which fills outWidth and outHeight without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth + "x" + options.outHeight;
	}

	/** Checks an answer of 1: the plugin's success or its error. */
	private static void assertOne(PluginResult.Status status, PluginResult result) {
		// getStatus returns an int, so the enum is compared through its ordinal.
		assertEquals(status.ordinal(), result.getStatus());
		assertEquals("1", result.getMessage());
	}

	private static JSONObject json(PluginResult result) throws Exception {
		// Checking for OK first means an error answer fails on its status, not on a JSON parse
		// error.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return new JSONObject(result.getMessage());
	}

	@Test
	public void getSize() throws Exception {
		JSONObject ret = json(exec("get_size", jpeg("a.jpg", 64, 48)));
		assertEquals(64, ret.getInt("w"));
		assertEquals(48, ret.getInt("h"));
	}

	@Test
	public void resizeFitsTheBoxWithTheSourceAspect() throws Exception {
		String src = jpeg("a.jpg", 400, 300);
		String dst = dir.getRoot() + "/b.jpg";
		JSONObject ret = json(exec("resize", src, dst, "100", "100"));
		// The scale is min(100/400, 100/300) = 0.25, which turns 400x300 into 100x75.
		assertEquals("100x75", ret.getInt("w") + "x" + ret.getInt("h"));
		// The size field must equal the byte length of the file written.
		assertEquals(new File(dst).length(), ret.getLong("size"));
		assertEquals("100x75", size(dst));
		// Ints instead of strings here. The scale is min(200/300, 100/400) = 0.25, which turns
		// 300x400 into 75x100.
		json(exec("resize", jpeg("c.jpg", 300, 400), dst, 200, 100));
		assertEquals("75x100", size(dst));
		// A missing source gives an error whose message is "1".
		assertOne(PluginResult.Status.ERROR, exec("resize", dir.getRoot() + "/none.jpg", dst, "100", "100"));
	}

	@Test
	public void rotate() throws Exception {
		String dst = dir.getRoot() + "/b.jpg";
		// Rotating by 90 swaps the sides, so 40x30 becomes 30x40.
		assertOne(PluginResult.Status.OK, exec("rotate", jpeg("a.jpg", 40, 30), dst, "90"));
		assertEquals("30x40", size(dst));
		assertOne(PluginResult.Status.ERROR, exec("rotate", dir.getRoot() + "/none.jpg", dst, "90"));
	}

	@Test
	public void printScreenCropsTheScaledRect() throws Exception {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The CSS viewport is half the screen's pixels, so one CSS pixel maps to two screen
		// pixels.
		int cssW = screen.widthPixels / 2;
		int cssH = screen.heightPixels / 2;
		String dst = dir.getRoot() + "/screen.jpg";
		// The arguments are dst, x=10, y=20, w=50, h=40 and the CSS viewport. For example, a
		// 320x470 screen gives cssW 160 and cssH 235, so the expected crop is 50/160*320 x
		// 40/235*470 = 100x80.
		assertOne(PluginResult.Status.OK, exec("print_screen", dst, "10", "20", "50", "40", "" + cssW, "" + cssH));
		assertEquals((int) (50f / cssW * screen.widthPixels) + "x" + (int) (40f / cssH * screen.heightPixels), size(dst));
		// x = cssW-10 with width 50 runs 40 CSS pixels past the right edge, which must give an
		// error.
		assertOne(PluginResult.Status.ERROR, exec("print_screen", dst, "" + (cssW - 10), "0", "50", "40", "" + cssW, "" + cssH));
	}

	private long addImage(String bucket, long taken, int w, int h) throws Exception {
		ContentValues values = new ContentValues();
		// The file name joins the bucket and the time, so a null bucket gives "null4000.jpg".
		values.put("_data", jpeg(bucket + taken + ".jpg", w, h));
		values.put("bucket_display_name", bucket);
		values.put("datetaken", taken);
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The returned uri ends in the new row's id.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Flattens each element into its values followed by "| ", so a whole list can be checked with
	 * one string.
	 */
	private static String rows(JSONArray list, String... keys) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			for (String key : keys) {
				rows.append(list.getJSONObject(i).get(key)).append(' ');
			}
			rows.append("| ");
		}
		return rows.toString();
	}

	private static void assertThumbs(JSONObject th, long... ids) throws Exception {
		assertEquals(ids.length, th.length());
		for (long id : ids) {
			// Each thumbnail is keyed "_" plus the image id, and its w and h must match the
			// decoded size of the file at p.
			JSONObject thumb = th.getJSONObject("_" + id);
			assertEquals(thumb.getInt("w") + "x" + thumb.getInt("h"), size(thumb.getString("p")));
		}
	}

	@Test
	public void getImgLstListsImagesByBucketNewestFirst() throws Exception {
		// Registers the stub under the "media" authority so that MediaStore uris reach it. Each
		// test gets a fresh, empty store.
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		long old = addImage("Camera", 1000, 64, 48);
		long beach = addImage("Beach", 2000, 40, 30);
		long recent = addImage("Camera", 3000, 80, 60);
		JSONObject ret = json(exec("get_img_lst"));
		assertEquals(3, ret.getInt("nel"));
		// Beach must come before Camera, and within Camera the image taken at 3000 must come
		// before the one taken at 1000.
		assertEquals("Beach " + beach + " | Camera " + recent + " | Camera " + old + " | ",
				rows(ret.getJSONArray("el"), "g", "id"));
		assertEquals(dir.getRoot() + "/Beach2000.jpg", ret.getJSONArray("el").getJSONObject(0).getString("p"));
		// One group per bucket, whose id is its newest image. The expected ps values, 0 and 1,
		// match where each group's first row sits in el.
		assertEquals("Beach " + beach + " 0 | Camera " + recent + " 1 | ", rows(ret.getJSONArray("gp"), "n", "id", "ps"));
		// Two thumbnails are expected, one for each group's image, beach and recent.
		assertEquals(2, ret.getInt("nth"));
		assertThumbs(ret.getJSONObject("th"), beach, recent);
		// An image with no bucket is still counted, so nel goes from 3 to 4.
		addImage(null, 4000, 40, 30);
		assertEquals(4, json(exec("get_img_lst")).getInt("nel"));
	}

	@Test
	public void createGalleryThumbsMakesTheGivenImagesThumbnails() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		long first = addImage("Camera", 1000, 64, 48);
		addImage("Camera", 2000, 40, 30);
		long third = addImage("Beach", 3000, 50, 50);
		// The image ids are joined with "-".
		assertThumbs(json(exec("create_gallery_thumbs", first + "-" + third)), first, third);
		// A part that is not a number, "x", must give an error.
		assertOne(PluginResult.Status.ERROR, exec("create_gallery_thumbs", "12-x"));
	}

	@Test
	public void unknownActionIsInvalid() {
		// Only the status is checked here, not the message.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("crop").getStatus());
	}
}
