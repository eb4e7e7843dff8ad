/*
 * Loads the bundled JSON content (visit, exhibit and member pages, animal categories, scavenger
 * hunts) and the map data once, inside a lazily created shared instance, and exposes the results
 * through getters. Afterwards it keeps visits, news and hunts current by polling a delta JSON,
 * which is cached on disk and reapplied on the next start. Every image named by a parsed page goes
 * first to a thumbnail cacher set and then, if missing, to a single downloader queue that saves
 * files named by the SHA-1 of the URL; each saved image posts a content-change notification.
 * getBitmap resolves an image name as a drawable resource, then as a bundled asset, then as a
 * downloaded file. Lists that fail to parse stay null.
 */
package org.ralrivo.app.model;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralrivo.app.Config;
import org.ralrivo.app.R;
import org.ralrivo.app.scavengerhunt.ScavengerHuntManager;
import org.ralrivo.app.util.FileUtils;
import org.ralrivo.app.util.GraphicsUtils;
import org.ralrivo.app.util.NotificationCenter;
import org.ralrivo.app.util.ThreadUtils;
import org.ralrivo.app.util.WebUtils;

/**
 * Holds all app content. The constructor does the whole initial load, so the first get() call
 * blocks while assets are parsed and the cached delta is applied, and it also starts background
 * polling.
 */
public class DatabaseManager {
	/**
	 * Posted on the UI thread, with this manager as the object, after each saved image download
	 * and after each applied delta, so screens can re-read content and bitmaps.
	 */
	public static final String CONTENT_DID_CHANGE_NOTIFICATION_NAME = "DatabaseManagerContentDidChange";

	/**
	 * Sizes are in density-independent pixels; getBitmapThumbnail multiplies them by the DP scale
	 * and truncates, so a scale of 1.5 gives 120x96 pixels.
	 */
	public static final int THUMBNAIL_WIDTH_DP = 80, THUMBNAIL_HEIGHT_DP = 64;

	private static final String TAG = "DatabaseManager";

	private final String DATABASE_ASSETS_PATH = "database/";
	/**
	 * Base URL for rendered HTML, so relative image names in page bodies resolve inside the
	 * bundled database asset folder.
	 */
	private final String DATABASE_WEBKIT_PATH = "file:///android_asset/" + DATABASE_ASSETS_PATH;

	/**
	 * Created once under the class lock in get().
	 */
	private static DatabaseManager mSingleton = null;

	/**
	 * Wrapped around every page body by fixUpHtml.
	 */
	private String mHtmlPrefix, mHtmlSuffix;
	private ArrayList<VisitData> mVisits;
	private ArrayList<NewsData> mNews;
	private ArrayList<ExhibitData> mExhibits;
	private MemberData mMemberData;
	private ArrayList<AnimalCategoryData> mAnimalCategories;
	private MapData mMapData;
	private ArrayList<ScavengerHuntData> mScavengerHunts;

	// ------------------------------------
	// ----- SINGLETON ACCESS METHODS -----
	// ------------------------------------

	public static DatabaseManager get() {
		// The class lock lets only one thread construct the instance; because the constructor runs
		// inside the lock, concurrent callers wait for the full initial load.
		synchronized (DatabaseManager.class) {
			if (mSingleton == null) {
				mSingleton = new DatabaseManager();
			}
			return mSingleton;
		}
	}

	// ----------------------------------------
	// ----- CONSTRUCTOR AND ACCESSOR KEY -----
	// ----------------------------------------

	private DatabaseManager() {
		// The HTML wrapper is set before any parsing, so fixUpHtml works whatever later step
		// fails.
		mHtmlPrefix = FileUtils
				.get()
				.loadTextAssetAsStringOrEmpty(
						getSharedAssetPath("prefix.html"));
		mHtmlSuffix = "</html>";

		// Map data comes from its own asset and does not depend on data.json loading.
		loadMapData();

		// If this is null, each extractor below throws on it; the exception is caught and logged,
		// and the matching field stays null.
		JSONObject json = FileUtils.get().loadTextAssetAsJSONOrNull(
				getDatabaseAssetPath("data.json"));

		try {
			mVisits = extractVisits(json);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load visits from JSON", e);
		}

		try {
			mExhibits = extractExhibits(json);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load exhibits from JSON", e);
		}

		// No bundled news exists, so news starts empty until a delta supplies it.
		mNews = new ArrayList<NewsData>();

		try {
			// The member page gets a Join Here button inserted right after its opening body tag; a
			// body without that exact tag is left unchanged.
			mMemberData = (MemberData) extractPage(
					json.getJSONObject("members").getJSONObject("page"),
					new WebPageDataFactory() {
						@Override
						public WebPageData create(String url, String title,
								String body, ArrayList<String> imageNames,
								JSONObject json) {
							MemberData data = new MemberData();
							data.init(
									url,
									title,
									body.replace(
											"<body>",
											"<body><a class=\"app-button\" href=\"https://membership.example/member/membership.htm\">Join Here</a>"),
									imageNames);
							return data;
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Failed to load member data from JSON", e);
		}

		try {
			mAnimalCategories = extractAnimalCategories(json);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load animal data from JSON", e);
		}

		try {
			// The hunt data id must be set before any delta is applied, because applyDelta picks
			// the hunt set whose id matches it. If this read throws, hunt extraction is skipped
			// and mScavengerHunts stays null.
			ScavengerHuntManager.getInstance().setScavengerHuntDataId(
					json.getLong(ScavengerHuntManager.SCAVENGER_HUNT_DATA_ID));

			mScavengerHunts = extractScavengerHunts(json);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load Scavenger Hunt data from JSON", e);
		}

		/*
		 * By now, all static databases are loaded. Below, we kick off a
		 * background thread to poll the server for more recent data. Lists
		 * that failed to load above stay null, so they must be checked at
		 * all callsites.
		 */

		beginServerUpdate();
	}

	// -------------------------
	// ----- ASSET GETTERS -----
	// -------------------------

	public String getDatabaseAssetPath(String assetName) {
		// For example, "data.json" becomes "database/data.json", relative to the assets root.
		return DATABASE_ASSETS_PATH + assetName;
	}

	private final String SHARED_ASSETS_PATH = "shared/";

	public String getSharedAssetPath(String assetName) {
		return SHARED_ASSETS_PATH + assetName;
	}

	public InputStream getSharedAssetInputStream(String assetName)
			throws IOException {
		// The descriptor is not closed here; the caller owns the returned stream and must close
		// it.
		AssetFileDescriptor afd = FileUtils.get().getAssetFileDescriptor(
				getSharedAssetPath(assetName));
		return afd.createInputStream();
	}

	// ----------------------------------
	// ----- DATA STRUCTURE GETTERS -----
	// ----------------------------------

	public ArrayList<NewsData> getNews() {
		return mNews;
	}

	public ArrayList<ExhibitData> getExhibits() {
		return mExhibits;
	}

	public ArrayList<VisitData> getVisits() {
		return mVisits;
	}

	public MemberData getMemberData() {
		return mMemberData;
	}

	public ArrayList<AnimalCategoryData> getAnimalCategories() {
		return mAnimalCategories;
	}

	public ArrayList<ScavengerHuntData> getScavengerHunts() {
		return mScavengerHunts;
	}

	/**
	 * Linear scan through every category, returning the first animal with the id, or null. It
	 * needs mAnimalCategories to have loaded, since the loop reads it directly. Animals whose hunt
	 * fields failed to parse carry -1, so a lookup of -1 returns the first such animal.
	 */
	public AnimalData getAnimalData(int nodeId) {
		for (final AnimalCategoryData animalCategory : mAnimalCategories) {
			for (final AnimalData animal : animalCategory.animals) {
				if (animal.nodeId == nodeId) {
					return animal;
				}
			}
		}
		return null;
	}

	// --------------------------------------------------
	// ----- CONTENT/PRESENTATION LOGIC AND HELPERS -----
	// --------------------------------------------------

	public String getBaseURL() {
		return DATABASE_WEBKIT_PATH;
	}

	public String fixUpHtml(String body) {
		// The bodies handed here keep their own body tags, which the page factories rely on when
		// inserting buttons.
		return mHtmlPrefix + body + mHtmlSuffix;
	}

	// -------------------------------------------------------------------
	// ----- INITIAL ASSET LOADING AND POST-DOWNLOAD IMAGE PROCESSING -----
	// -------------------------------------------------------------------

	private static final Pattern TIDY_FILENAME_PATTERNS[] = new Pattern[] {
			Pattern.compile("[^a-z0-9_]"), Pattern.compile("__+"),
			Pattern.compile("^_+"), Pattern.compile("_+$") };

	/**
	 * The patterns run in order: every character outside [a-z0-9_] becomes an underscore, runs of
	 * underscores collapse, and leading and trailing underscores are stripped. For example, "My
	 * Photo (2)" becomes "my_photo__2_", then "my_photo_2_", then "my_photo_2".
	 */
	private static String tidyFilenamePart(String part) {
		part = part.toLowerCase();
		part = TIDY_FILENAME_PATTERNS[0].matcher(part).replaceAll("_");
		part = TIDY_FILENAME_PATTERNS[1].matcher(part).replaceAll("_");
		part = TIDY_FILENAME_PATTERNS[2].matcher(part).replaceAll("");
		part = TIDY_FILENAME_PATTERNS[3].matcher(part).replaceAll("");
		return part;
	}

	/**
	 * When the second part from splitExtension starts with a dot, the name and the extension are
	 * tidied separately and joined with a dot; otherwise the dot would be turned into an
	 * underscore like any other symbol.
	 */
	private static String tidyFilename(String filename) {
		String[] split = FileUtils.splitExtension(filename);
		if (split[1].startsWith(".")) {
			return tidyFilenamePart(split[0]) + "."
					+ tidyFilenamePart(split[1].substring(1));
		} else {
			return tidyFilenamePart(filename);
		}
	}

	/**
	 * Any extension other than .jpg or .jpeg is replaced by .jpg and the result passes through
	 * again, where it takes the JPEG branch. So a name ending ".PNG" is looked up as a lower-case
	 * ".jpg" file, while ".jpeg" is kept.
	 */
	private static String tidyImageFilename(String filename) {
		String[] split = FileUtils.splitExtension(filename);
		if (split[1].startsWith(".")) {
			if (split[1].equalsIgnoreCase(".jpg")
					|| split[1].equalsIgnoreCase(".jpeg")) {
				return tidyFilename(filename);
			} else {
				return tidyImageFilename(split[0] + ".jpg");
			}
		} else {
			return tidyFilename(filename);
		}
	}

	/**
	 * The asset name is derived only from the last component of the URL's file part. A malformed
	 * URL returns null, which makes getBitmap skip both the asset lookup and the cache lookup and
	 * return null.
	 */
	public String getBitmapCacheFileName(String imageUrl) {
		URL url;
		try {
			url = new URL(imageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, imageUrl + ": invalid image URL");
			return null;
		}
		return tidyImageFilename(FileUtils.getLastPathComponent(url.getFile()));
	}

	// ------------------------------------------------
	// ----- IMAGE LOADER AND CACHER (THUMBNAILER -----
	// ------------------------------------------------

	private final Object mBitmapThumbnailMonitor = new Object();

	public Bitmap getBitmapThumbnail(String imageUrl) {
		return getBitmapThumbnail(imageUrl, false);
	}

	/**
	 * All callers are serialized on one monitor, so no two threads build or write the same
	 * thumbnail file at once. With dontActuallyLoad set, the early return happens only when a
	 * thumbnail file exists; otherwise a thumbnail is still built and saved. downloadImage and the
	 * thumbnail cacher use this to pre-generate thumbnails without keeping them.
	 */
	public Bitmap getBitmapThumbnail(String imageUrl, boolean dontActuallyLoad) {
		synchronized (mBitmapThumbnailMonitor) {
			final double dpScale = GraphicsUtils.get().getDPScale();
			final int thumbnailWidth = (int) (DatabaseManager.THUMBNAIL_WIDTH_DP * dpScale), thumbnailHeight = (int) (DatabaseManager.THUMBNAIL_HEIGHT_DP * dpScale);

			// The "thumb+" prefix gives the thumbnail a different hash from the full image, which
			// is cached under hash(imageUrl), so both can share the cache directory.
			final String cacheName = "thumb+" + imageUrl;
			final String hashedCacheName = hash(cacheName);
			final File cachePath = new File(FileUtils.get().getCachePath(),
					hashedCacheName);

			// A cached file that decodes to null, or to a size other than the current scaled size
			// (for example one written at another scale), falls through and is rebuilt. Existence
			// checks do not examine the size.
			if (cachePath.exists()) {
				if (dontActuallyLoad) {
					return mNullBitmap;
				}

				try {
					final FileInputStream is = new FileInputStream(cachePath);
					final Bitmap b = BitmapFactory.decodeStream(is);
					is.close();
					if (b != null) {
						if (b.getWidth() == thumbnailWidth
								&& b.getHeight() == thumbnailHeight) {
							return b;
						}

						Log.d(TAG, imageUrl
								+ ": thumbnail wrong size, rebuilding");
					}
				} catch (IOException e) {
					// The unreadable file is removed before it is rebuilt below.
					e.printStackTrace();
					cachePath.delete();
					Log.d(TAG, imageUrl
							+ ": unable to load existing thumbnail, recreating it");
				}
			} else {
				Log.d(TAG, imageUrl + ": generating thumbnail");
			}

			// Rebuilding needs the full image. If that image has not been bundled or downloaded,
			// the result is null, even in dontActuallyLoad mode.
			final Bitmap original = getBitmap(imageUrl);
			if (original == null) {
				return null;
			}

			// ThumbnailUtils scales the image and crops it to exactly this size around the centre,
			// which is what the size check above expects on later reads.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(original,
					thumbnailWidth, thumbnailHeight);
			if (thumbnail == null) {
				Log.e(TAG, imageUrl + ": unable to create thumbnail");
				return null;
			}

			try {
				final FileOutputStream os = new FileOutputStream(cachePath);
				// JPEG at quality 90. If saving fails, the partial file is deleted but the
				// in-memory thumbnail is still returned.
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				cachePath.delete();
				Log.e(TAG, imageUrl + ": unable to save thumbnail");
			}

			return thumbnail;
		}
	}

	/**
	 * Cache file names are the hex form of the SHA-1 of the string's UTF-8 bytes, so any URL maps
	 * to a fixed-length name with no path characters.
	 */
	public static String hash(String string) {
		final MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
			return "";
		}
		final byte[] digest;
		try {
			digest = md.digest(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}
		return FileUtils.bytesToHexString(digest);
	}

	/**
	 * 1x1 alpha-only sentinel returned by the dontActuallyLoad paths, so existence checks get a
	 * non-null result without decoding anything; it carries no image content.
	 */
	private static final Bitmap mNullBitmap = Bitmap.createBitmap(1, 1,
			Bitmap.Config.ALPHA_8);

	public Bitmap getBitmap(String imageUrl) {
		return getBitmap(imageUrl, false);
	}

	/**
	 * True when the name resolves to a drawable, a bundled asset or a downloaded file; nothing is
	 * decoded.
	 */
	public boolean haveBitmap(String imageUrl) {
		return getBitmap(imageUrl, true) != null;
	}

	public Bitmap getBitmap(String imageUrl, boolean dontActuallyLoad) {
		if (imageUrl.startsWith("res://")) {
			if (dontActuallyLoad) {
				return mNullBitmap;
			}
			final int resId = Integer.parseInt(imageUrl
					.substring("res://".length()));
			return FileUtils.get().loadBitmap(resId);
		}

		final String fileName = getBitmapCacheFileName(imageUrl);
		if (fileName != null) {
			boolean imageFoundInDatabase = false;

			// The flag separates an asset that is not bundled (the open throws, so the downloaded
			// cache is tried) from an asset that opened but failed to read (logged, no fallback).
			try {
				final AssetFileDescriptor afd = FileUtils.get()
						.getAssetFileDescriptor(getDatabaseAssetPath(fileName));
				imageFoundInDatabase = true;

				if (dontActuallyLoad) {
					afd.close();
					return mNullBitmap;
				}

				final Bitmap bitmap = BitmapFactory.decodeStream(afd.createInputStream());
				afd.close();
				return bitmap;
			} catch (IOException e) {
				if (imageFoundInDatabase) {
					e.printStackTrace();
					Log.e(TAG, imageUrl + ": Bitmap read error (from database)");
				} else {
					FileInputStream fis = null;
					try {
						final File cachePath = new File(FileUtils.get()
								.getCachePath(), hash(imageUrl));

						// When the cached file is missing, the FileInputStream constructor throws
						// FileNotFoundException, which is logged, and null is returned, so
						// haveBitmap reports false.
						if (dontActuallyLoad && cachePath.exists()) {
							return mNullBitmap;
						}

						fis = new FileInputStream(cachePath.getPath());
						return BitmapFactory.decodeStream(fis);
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e(TAG, imageUrl + ": Bitmap read error (from cache)");
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e2) {
								e2.printStackTrace();
								Log.e(TAG, "", e2);
							}
						}
					}
				}
			}
		}

		return null;
	}

	public String getPlaceholderThumbnailImageName() {
		return getPlaceholderImageName();
	}

	public String getPlaceholderImageName() {
		return "res://" + R.drawable.placeholder;
	}

	/**
	 * Equality and hash use both the URL and the thumbnail flag, so the cacher's set drops repeat
	 * requests. The same URL with different flags stays as two entries.
	 */
	private static class ImageToCache {
		String url;
		boolean generateThumbnail;

		@Override
		public int hashCode() {
			return url.hashCode() ^ (generateThumbnail ? 1 : 0);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (getClass() != o.getClass())
				return false;
			final ImageToCache other = (ImageToCache) o;
			return url.equals(other.url)
					&& generateThumbnail == other.generateThumbnail;
		}
	}

	private final Object mDownloaderMonitor = new Object();
	/**
	 * FIFO queue guarded by mDownloaderMonitor; it can hold duplicates. The running flag keeps one
	 * draining runnable active at a time.
	 */
	private List<ImageToCache> mDownloaderQueue = new ArrayList<ImageToCache>();
	private boolean mDownloaderRunning = false;

	/**
	 * A file already cached is not rewritten, but its thumbnail is still generated and the
	 * notification still sent. Returns false when the download yields no data or the file cannot
	 * be written.
	 */
	private boolean downloadImage(ImageToCache ic) {
		final byte[] data = WebUtils.get().downloadBinaryOrNull(ic.url);
		if (data == null) {
			return false;
		}

		final File cachePath = new File(FileUtils.get().getCachePath(),
				hash(ic.url));

		if (!cachePath.exists()) {
			FileOutputStream os = null;

			try {
				os = new FileOutputStream(cachePath.getPath());
				os.write(data);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Couldn't save downloaded image to path: "
						+ cachePath, e);
				return false;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		}

		if (ic.generateThumbnail) {
			getBitmapThumbnail(ic.url, true);
		}

		// Each saved image triggers a notification, so visible screens can retry images that were
		// missing before.
		sendContentDidChangeNotification();

		return true;
	}

	/**
	 * The lock is held only to pop an item, so callers adding work are not blocked during network
	 * I/O. The running flag is cleared under the same lock that adding uses, so each new item is
	 * either drained here or starts a new runner.
	 */
	private Runnable mDownloader = new Runnable() {
		@Override
		public void run() {
			while (true) {
				ImageToCache ic;
				synchronized (mDownloaderMonitor) {
					if (mDownloaderQueue.isEmpty()) {
						mDownloaderRunning = false;
						return;
					}
					ic = mDownloaderQueue.get(0);
					mDownloaderQueue.remove(0);
				}
				downloadImage(ic);
			}
		}
	};

	/**
	 * A background runner starts only when none is active; otherwise the active runner picks up
	 * the item.
	 */
	private void queueImageForDownload(ImageToCache ic) {
		synchronized (mDownloaderMonitor) {
			mDownloaderQueue.add(ic);
			if (!mDownloaderRunning) {
				mDownloaderRunning = true;
				ThreadUtils.get().runInBackground(mDownloader);
			}
		}
	}

	private final Object mThumbnailCacherMonitor = new Object();
	/**
	 * A set, so pending duplicates collapse. Its iteration order is unspecified, so images are not
	 * handled in request order.
	 */
	private HashSet<ImageToCache> mThumbnailsToCache = new HashSet<ImageToCache>();
	private boolean mThumbnailCacherRunning;

	/**
	 * Images already available get their thumbnail built here when flagged. Missing ones go to the
	 * download queue, and downloadImage builds the thumbnail after saving. The haveBitmap check
	 * runs outside the lock.
	 */
	private Runnable mThumbnailCacher = new Runnable() {
		@Override
		public void run() {
			while (true) {
				ImageToCache ic;
				synchronized (mThumbnailCacherMonitor) {
					if (mThumbnailsToCache.isEmpty()) {
						mThumbnailCacherRunning = false;
						return;
					}
					ic = mThumbnailsToCache.iterator().next();
					mThumbnailsToCache.remove(ic);
				}
				if (!haveBitmap(ic.url)) {
					queueImageForDownload(ic);
				} else if (ic.generateThumbnail) {
					getBitmapThumbnail(ic.url, true);
				}
			}
		}
	};

	private void addImageToThumbnailCacher(String url, boolean generateThumbnail) {
		synchronized (mThumbnailCacherMonitor) {
			final ImageToCache ic = new ImageToCache();
			ic.url = url;
			ic.generateThumbnail = generateThumbnail;
			mThumbnailsToCache.add(ic);
			if (!mThumbnailCacherRunning) {
				mThumbnailCacherRunning = true;
				ThreadUtils.get().runInBackground(mThumbnailCacher);
			}
		}
	}

	// ------------------------
	// ----- JSON EXTRACT -----
	// ------------------------

	private interface WebPageDataFactory {
		WebPageData create(String url, String title, String body,
				ArrayList<String> imageNames, JSONObject json);
	}

	/**
	 * A page that fails to parse is logged and skipped, so one bad page does not lose the section;
	 * the others keep their JSON order. The unchecked casts in the callers hold because each
	 * caller's factory returns only its own subclass.
	 */
	private ArrayList<WebPageData> extractPages(JSONArray json,
			WebPageDataFactory factory) {
		final ArrayList<WebPageData> pages = new ArrayList<WebPageData>();

		for (int i = 0; i != json.length(); i++) {
			try {
				final JSONObject page = json.getJSONObject(i);
				pages.add(extractPage(page, factory));
			} catch (Exception e) {
				Log.e(TAG,
						"Exception extracting page from JSON, skipping page", e);
			}
		}

		return pages;
	}

	/**
	 * Each page needs url, title, body and an images array whose entries have src, or a
	 * JSONException propagates. Every image is queued for caching, but only the first (i == 0)
	 * asks for a thumbnail. Images before a bad entry are already queued when the throw happens.
	 */
	private WebPageData extractPage(JSONObject json, WebPageDataFactory factory)
			throws JSONException {
		final String url = json.getString("url"), title = json
				.getString("title"), body = json.getString("body");
		final JSONArray images = json.getJSONArray("images");
		final ArrayList<String> imageNames = new ArrayList<String>();

		for (int i = 0; i != images.length(); i++) {
			final String src = images.getJSONObject(i).getString("src");
			imageNames.add(src);
			addImageToThumbnailCacher(src, i == 0);
		}

		return factory.create(url, title, body, imageNames, json);
	}

	/**
	 * Two specific pages, matched case-insensitively by URL, get an app button inserted after
	 * their opening body tag; all other pages pass through unchanged.
	 */
	private ArrayList<VisitData> extractVisits(JSONObject json)
			throws JSONException {
		@SuppressWarnings("unchecked")
		final ArrayList<VisitData> data = (ArrayList<VisitData>) (Object) extractPages(
				json.getJSONObject("visit").getJSONArray("pages"),
				new WebPageDataFactory() {
					@Override
					public WebPageData create(String url, String title,
							String body, ArrayList<String> imageNames,
							JSONObject json) {
						if (url.equalsIgnoreCase("http://www.ralrivo.org/visit/directions.htm")) {
							body = body.replace(
									"<body>",
									"<body><a class=\"app-button\" href=\"http://maps.google.com/?daddr=0.00000,0.00000&dirflg=d\">Get Directions</a>");
						}

						if (url.equalsIgnoreCase("http://www.ralrivo.org/visit/tickets-hours.htm")) {
							body = body.replace(
									"<body>",
									"<body><a class=\"app-button\" href=\"http://tickets.example/visit/buy-tickets.htm\">Buy Tickets Online</a>");
						}

						final VisitData visit = new VisitData();
						visit.init(url, title, body, imageNames);
						return visit;
					}
				});

		return data;
	}

	/**
	 * Sorted with String.compareTo, which compares UTF-16 code units, so upper-case titles come
	 * before lower-case ones: "Zebra" sorts before "aardvark".
	 */
	private ArrayList<ExhibitData> extractExhibits(JSONObject json)
			throws JSONException {
		@SuppressWarnings("unchecked")
		final ArrayList<ExhibitData> data = (ArrayList<ExhibitData>) (Object) extractPages(
				json.getJSONObject("exhibits").getJSONArray("pages"),
				new WebPageDataFactory() {
					@Override
					public WebPageData create(String url, String title,
							String body, ArrayList<String> imageNames,
							JSONObject json) {
						final ExhibitData exhibit = new ExhibitData();
						exhibit.init(url, title, body, imageNames);
						return exhibit;
					}
				});

		// TODO: Sort in JSON.
		Collections.sort(data, new Comparator<ExhibitData>() {
			@Override
			public int compare(ExhibitData lhs, ExhibitData rhs) {
				return lhs.title.compareTo(rhs.title);
			}
		});

		return data;
	}

	/**
	 * Called only from applyDelta, since no news is bundled.
	 */
	private ArrayList<NewsData> extractNews(JSONObject json)
			throws JSONException {
		@SuppressWarnings("unchecked")
		final ArrayList<NewsData> data = (ArrayList<NewsData>) (Object) extractPages(
				json.getJSONObject("news").getJSONArray("pages"),
				new WebPageDataFactory() {
					@Override
					public WebPageData create(String url, String title,
							String body, ArrayList<String> imageNames,
							JSONObject json) {
						final NewsData news = new NewsData();
						news.init(url, title, body, imageNames);
						return news;
					}
				});

		return data;
	}

	/**
	 * Each key under "categories" becomes one category, in the order keys() yields, holding its
	 * animals sorted by title.
	 */
	private ArrayList<AnimalCategoryData> extractAnimalCategories(
			JSONObject json) throws JSONException {
		final ArrayList<AnimalCategoryData> animalCategories = new ArrayList<AnimalCategoryData>();
		final JSONObject categories = json.getJSONObject("animals")
				.getJSONObject("categories");
		final Iterator<String> keys = categories.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final JSONArray array = categories.getJSONArray(key);
			final AnimalCategoryData category = new AnimalCategoryData();

			@SuppressWarnings("unchecked")
			final ArrayList<AnimalData> animals = (ArrayList<AnimalData>) (Object) extractPages(
					array, new WebPageDataFactory() {
						@Override
						public WebPageData create(String url, String title,
								String body, ArrayList<String> imageNames,
								JSONObject json) {
							// The hunt fields are optional. If any read fails, nodeId is reset to
							// -1, but fields read before the failure keep their values: with id
							// and longitude present but latitude missing, the longitude is kept,
							// latitude stays 0 and clue stays empty.
							int nodeId = -1;
							float longitude = 0.0f;
							float latitude = 0.0f;
							String clue = "";
							try {
								nodeId = json.getInt("id");
								longitude = (float) json
										.getDouble("longitude");
								latitude = (float) json.getDouble("latitude");
								clue = json.getString("clue");
							} catch (JSONException e) {
								Log.e(TAG, "Missing/corrupted scavenger hunt data for " + title + ": " + e.getMessage());
								nodeId = -1;
							}
							final AnimalData animal = new AnimalData();
							animal.init(url, title, body, imageNames, nodeId,
									longitude, latitude, clue);
							return animal;
						}
					});

			// TODO: Sort in JSON.
			Collections.sort(animals, new Comparator<AnimalData>() {
				@Override
				public int compare(AnimalData lhs, AnimalData rhs) {
					return lhs.title.compareTo(rhs.title);
				}
			});

			category.name = key;
			category.animals = animals;
			animalCategories.add(category);
		}

		return animalCategories;
	}

	/**
	 * Needs a "hunts" array whose entries each have an integer huntId and an integer nodes array.
	 * Unlike pages, a single bad hunt throws and fails the whole list. applyDelta passes one
	 * element of the delta's outer hunts array, so that element must carry its own "hunts" array.
	 */
	private ArrayList<ScavengerHuntData> extractScavengerHunts(JSONObject json)
			throws JSONException {
		final ArrayList<ScavengerHuntData> scavengerHunts = new ArrayList<ScavengerHuntData>();
		final JSONArray huntsArray = json.getJSONArray("hunts");

		for (int i = 0; i < huntsArray.length(); i++) {
			JSONObject hunt = huntsArray.getJSONObject(i);
			int huntId = hunt.getInt("huntId");

			JSONArray nodes = hunt.getJSONArray("nodes");
			ArrayList<Integer> nodesCollection = new ArrayList<Integer>();
			for (int j = 0; j < nodes.length(); j++) {
				nodesCollection.add(nodes.getInt(j));
			}

			scavengerHunts.add(new ScavengerHuntData(huntId, nodesCollection));
		}

		return scavengerHunts;
	}

	/**
	 * mMapData is never null after this; when map.json is missing it stays empty.
	 */
	private void loadMapData() {
		mMapData = new MapData();
		final JSONObject json = FileUtils.get().loadTextAssetAsJSONOrNull(
				getDatabaseAssetPath("map.json"));
		if (json != null) {
			mMapData.load(json);
		}
	}

	public ArrayList<MapData.POI> getPOIsByIdentifier(String identifier) {
		return mMapData == null ? null : mMapData
				.getPOIsByIdentifier(identifier);
	}

	// ----------------------------------
	// ----- DATABASE MANAGER EVENTS -----
	// ----------------------------------

	public void sendContentDidChangeNotification() {
		NotificationCenter.get().notifyOnUiThread(
				DatabaseManager.CONTENT_DID_CHANGE_NOTIFICATION_NAME, this);
	}

	// ------------------
	// ----- DELTAS -----
	// ------------------

	private static final String DELTA_URL = "https://delta.example/delta.json";

	/**
	 * Dates are compared by their formatted text in the default locale and time zone, which
	 * ignores time of day.
	 */
	public boolean isSameDay(Date a, Date b) {
		return formatDate(a).equals(formatDate(b));
	}

	public boolean isToday(Date date) {
		return isSameDay(new Date(), date);
	}

	public boolean isTomorrow(Date date) {
		// 86400000 ms is 24 hours, so this checks the calendar day one day from now.
		return isSameDay(new Date(new Date().getTime() + 86400000), date);
	}

	public String formatDate(Date date) {
		// A new formatter on each call means no DateFormat instance is shared between threads.
		final DateFormat df = DateFormat.getDateInstance();
		df.setTimeZone(TimeZone.getDefault());
		return df.format(date);
	}

	public String formatTime(Date date) {
		final DateFormat df = DateFormat.getTimeInstance();
		df.setTimeZone(TimeZone.getDefault());
		return df.format(date);
	}

	private File getDeltaFile() {
		return new File(FileUtils.get().getCachePath(), "delta.json");
	}

	/**
	 * Runs inside the constructor, so a valid cached delta is applied before get() returns. If
	 * that delta is valid and still fresh, the next poll waits only for the rest of the cache
	 * time: with a cache time of 3600 s and a file age of 1000 s, the poll runs in 2600 s.
	 */
	private void beginServerUpdate() {
		final File deltaFile = getDeltaFile();

		if (deltaFile.exists()) {
			boolean valid = false;
			final JSONObject json = FileUtils.get().loadFileAsJSONOrNull(
					deltaFile);

			if (json != null) {
				valid = applyDelta(json);
			}

			if (valid) {
				final long now = System.currentTimeMillis() / 1000;
				// lastModified is in milliseconds, so it is divided to match the seconds in now.
				final long age = now - deltaFile.lastModified() / 1000;
				final long secondsUntilUpdate = Config.DELTA_CACHE_TIME - age;

				if (secondsUntilUpdate > 0) {
					ThreadUtils.get().runInBackgroundAfterDelay(
							(int) secondsUntilUpdate * 1000, new Runnable() {
								@Override
								public void run() {
									doServerUpdate();
								}
							});

					return;
				}
			}
		}

		// A missing, unreadable, rejected or expired cached delta leads to an immediate background
		// poll.
		ThreadUtils.get().runInBackgroundAfterDelay(0, new Runnable() {
			@Override
			public void run() {
				doServerUpdate();
			}
		});
	}

	/**
	 * Reschedules itself after every attempt, with no end. The long cache delay is used only when
	 * the download parses, applyDelta accepts it and it is written to disk; any failure retries
	 * after the shorter reattempt delay.
	 */
	public void doServerUpdate() {
		int nextUpdateDelay = Config.DELTA_REATTEMPT_TIME;
		JSONObject json = WebUtils.get().downloadJSONOrNull(DELTA_URL);

		if (json != null) {
			if (applyDelta(json)) {
				if (FileUtils.get().writeJSONToFileOrFalse(json,
						getDeltaFile())) {
					nextUpdateDelay = Config.DELTA_CACHE_TIME;
				}
			}
		}

		ThreadUtils.get().runInBackgroundAfterDelay(nextUpdateDelay * 1000,
				new Runnable() {
					@Override
					public void run() {
						doServerUpdate();
					}
				});
	}

	/**
	 * Visits and news are optional, but a hunt set matching the current data id is required;
	 * without one, false is returned and nothing is swapped. Pages parsed here still queue their
	 * images even when the delta is rejected. True is returned before the UI-thread swap has run.
	 */
	private boolean applyDelta(JSONObject json) {
		ArrayList<VisitData> newVisits;
		try {
			newVisits = extractVisits(json);
		} catch (Exception e1) {
			newVisits = null;
			Log.e(TAG, "Exception reading visits pages from deltas", e1);
		}
		ArrayList<NewsData> newNews = null;
		try {
			newNews = extractNews(json);
		} catch (Exception e1) {
			Log.e(TAG, "Exception reading news pages from deltas", e1);
		}
		ArrayList<ScavengerHuntData> newHunts;
		try {
			newHunts = null;
			boolean foundHunts = false;
			JSONArray huntsCollection = json.getJSONArray("hunts");
			
			for (int i = 0; i < huntsCollection.length(); i++) {
				JSONObject hunts = huntsCollection.getJSONObject(i);
				// Selects the entry whose data id equals the one read from the bundled data.json.
				if (hunts.getLong(ScavengerHuntManager.SCAVENGER_HUNT_DATA_ID) == ScavengerHuntManager.getInstance().getScavengerHuntDataId()) {
					newHunts = extractScavengerHunts(hunts);
					foundHunts = true;
					break;
				}
			}
			
			if (!foundHunts) {
				throw new Exception("No hunts for data ID: " + ScavengerHuntManager.getInstance().getScavengerHuntDataId());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception reading hunts from deltas", e);
			return false;
		}

		final ArrayList<VisitData> newVisitsFinal = newVisits;
		final ArrayList<NewsData> newNewsFinal = newNews;
		final ArrayList<ScavengerHuntData> newHuntsFinal = newHunts;

		ThreadUtils.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The swap runs on the UI thread so UI readers never see a half-applied delta; a
				// section that failed to parse keeps its previous list.
				if (newVisitsFinal != null) {
					mVisits = newVisitsFinal;
				}

				if (newNewsFinal != null) {
					mNews = newNewsFinal;
				}

				if (newHuntsFinal != null) {
					mScavengerHunts = newHuntsFinal;
					// The hunt manager reloads only after the new list is in place, so it reads
					// the updated hunts.
					ScavengerHuntManager.getInstance().reloadHunts(true);
				}

				sendContentDidChangeNotification();
			}
		});

		return true;
	}

}
