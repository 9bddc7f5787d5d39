/*
 * Prepares item HTML for an Android WebView. It loads a stored page for the item id from assets or
 * the app's files directory, points the page's first stylesheet link at a local CSS file, and
 * rewrites image sources to local copies. The constructor reads the saved text-size preferences
 * and patches the first font size in the saved styles.css, so pages linking that file use the
 * chosen size. getCssPathName finds the stylesheet in the files directory, or downloads it from a
 * URL stored in the database, or falls back to the bundled asset.
 * handleCachedImageOrNewImageDownload queues images that are not stored yet; they are fetched in
 * the background only when startImageDownloads is called, and afterwards the delegate is asked to
 * reload.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.ConnectivityService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class WebViewManager extends AbstractWebviewManager {

	private int mItemId;
	private Resources mResources;
	/**
	 * Images found missing while sources were rewritten, each with the local name to save under
	 * and its remote URL. startImageDownloads hands this same list to the background task.
	 */
	private List<ImageData> imagesToDownload = new ArrayList<ImageData>();

	private static final String TAG = "WebViewManager";
	public static final String ENCODING = "UTF8";
	public static final String MIME_TYPE = "text/html";
	public static final String BASE_URL = "file:///android_res/drawable/";


	/**
	 * Name of the shared-preferences file that holds the three saved sizes and the chosen option.
	 */
	static final String TEXT_SIZE_SOUND_PREFS = "ttt_prefs";
	/**
	 * These are static, so every instance shares them and each new construction overwrites the
	 * values an earlier one set.
	 */
	static String textSizeSmall;
	static String textSizeMedium;
	static String textSizeLarge;
	/**
	 * Holds small, medium or large, with case ignored, and picks which saved size is copied into
	 * textSizeToUse.
	 */
	static String textOption;
	static String textSizeToUse;


	static SharedPreferences mPrefs;

	/**
	 * Static like the size fields, so the latest constructed instance's activity is used by every
	 * instance.
	 */
	private static Activity mActivity;

	/**
	 * Saved sizes default to 10, 13 and 16 and the option defaults to medium. The two calls must
	 * run in this order, because updateCssWithPrefs writes whatever size updateTextSizeToUse
	 * chose.
	 */
	public WebViewManager(Activity act, int itemId) {
		super(itemId);


		mActivity = act;
		mItemId = itemId;
		mResources = act.getResources();

		mPrefs = act.getApplicationContext().getSharedPreferences(TEXT_SIZE_SOUND_PREFS, 0);

		textSizeSmall = 	mPrefs.getString("savedSmallTextSize", 	"10");
		textSizeMedium = 	mPrefs.getString("savedMediumTextSize", "13");
		textSizeLarge = 	mPrefs.getString("savedLargeTextSize", 	"16");
		textOption =    	mPrefs.getString("savedTextOption",     "medium");

		updateTextSizeToUse();
		updateCssWithPrefs();
	}

	/**
	 * An unknown option is only logged, and textSizeToUse keeps whatever value it already held in
	 * the shared static field.
	 */
	private void updateTextSizeToUse() {
		if (textOption.equalsIgnoreCase("small")) {
			textSizeToUse = textSizeSmall;
		} else if (textOption.equalsIgnoreCase("medium")) {
			textSizeToUse = textSizeMedium;
		} else if (textOption.equalsIgnoreCase("large")) {
			textSizeToUse = textSizeLarge;
		} else {
			Log.d(TAG, "text option is invalid: " + textOption);
		}
		Log.d(TAG, "using text size: " + textSizeToUse);
	}

	/**
	 * The stored page is preferred. The code falls back to loadHtmlAndSaveLocally with the given
	 * path only when no stored page exists, when it is blank or whitespace, or when
	 * replaceCssElement returned null because the page had no head link.
	 */
	public String getHtmlContent(WebviewManagerDelegate act, String path, boolean downloadImages) {
		String fileContent = getContentFileData();

		if (fileContent == null || fileContent.trim().length() <= 0)
		{
			Log.d(TAG, "html content does not exist for " + path + "\n saving " +
					"local file");
			fileContent = loadHtmlAndSaveLocally(act, path, downloadImages);
		}

		return fileContent;
	}

	/**
	 * Both overloads pass false, so no images are downloaded; the second overload also passes no
	 * delegate.
	 */
	public String reformatHtml(WebviewManagerDelegate act, String html) {
		return loadHtmlAndSaveLocally(act, html, false);
	}

	public String reformatHtml(String html) {
		return loadHtmlAndSaveLocally(null, html, false);
	}

	/**
	 * Returns null unless the show_event_invite string resource parses as true and the intent's
	 * ItemType extra is event or schedule, with case ignored. In that case it returns the body of
	 * a parsed fragment holding a toolbar with an invite: link and a one-pixel border.
	 */
	@Override
	public Node getBodyBeginning() {


		String type = null;
		if ( mActivity.getIntent() != null ) type = mActivity.getIntent().getStringExtra("ItemType");

		boolean show_invite = false;
		Element element = null;

		String showInviteString = mActivity.getResources().getString(R.string.show_event_invite);

		if ( showInviteString != null ) {
			show_invite = Boolean.parseBoolean(showInviteString);
		}

		if ( show_invite &&
				type != null &&
				( type.equalsIgnoreCase("event") ||
						type.equalsIgnoreCase("schedule") ) ) {
			// only show the invite link for event and schedule item types. for all other types forget it

			String htmlText = "" +
					// TOOLBAR
					"<table width=\"100%\" height=\"41\" style=\"background-color: #EEEEEE;\"" +
					" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" +
					"<tr>" +
					"<td align=\"center\">" +
					"<a href=\"invite:\"><img src=\"http://cdn.example/Images/21/Event_invite_ON.png\" border=\"0\"></a>" +
					"</td>" +
					"</tr>" +
					"</table>" +
					// BORDER
					"<table width=\"100%\" height=\"1\" style=\"background-color: #BBBBBB;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" +
					"<tr><td></td></tr>" +
					"</table>";

			element = Jsoup.parseBodyFragment(htmlText).body();
		}

		return element;
	}

	/**
	 * Builds a head that holds only a stylesheet link; if getCssPathName finds nothing, the href
	 * is empty.
	 */
	@Override
	public Element getHtmlHead() {
		String stylesheet = getCssPathName();
        String headString = "<head>" +
        		"<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheet + "\" />" +
        		" " +
        		"</head>";
        return Jsoup.parse(headString).head();
	}

	/**
	 * Only the presence of rel is checked, not its value. The element is changed in place and also
	 * returned. A link without rel throws, and the exception propagates out through
	 * replaceCssElement and getContentFileData.
	 */
	private Element replaceCss(Element original) {
		Log.d(TAG, "original element:" + original.toString());

		// <link rel="stylesheet" href="styles.css" type="text/css" />
		String styleSheetPath = getCssPathName();

		if (original.hasAttr("rel")) {
			Log.d(TAG, "replacing css with " + styleSheetPath);
			original.attr("href", styleSheetPath);
		} else {
			throw new RuntimeException("This element does not reference a css stylesheet");
		}

		Log.d(TAG, "modified element:" + original.toString());
		return original;
	}

	/**
	 * If styles.css is missing from the files directory, in_css stays null and is still passed to
	 * getStringForInputStream. Nothing is saved unless that call returns text.
	 */
	public void updateCssWithPrefs() {
		String styleSheetPath = mActivity.getFilesDir() + "/styles.css";
		Log.d(TAG, "css file path: " + styleSheetPath);

		File myStylesFile = new File(styleSheetPath);
		FileInputStream in_css = null;
		try {
			in_css = new FileInputStream(myStylesFile);
		} catch (IOException e) {
			Log.d(TAG, "CSS does not exist!");
		}

		String css = FileService.getStringForInputStream(in_css);

		if( css != null ) {

			Log.d(TAG, "fileContent before parse: " + css.toString() );

			// With option "large" and the default 16, this gives "font-size: 16px". Only the first
			// font size in the file is replaced, whichever size an earlier choice wrote there.
			String fontSizeForStyleDecl = "font-size: " + textSizeToUse + "px";

            // replace the first font size with the preferred one
            css = css.replaceFirst("font-size: \\d+px", fontSizeForStyleDecl);

            Log.d(TAG, "fileContent after replacement: " + css );


			// getBytes here uses the platform default charset, whereas saveFile encodes as UTF8.
			ByteArrayInputStream fileStream = new ByteArrayInputStream(css.getBytes());

			FileService.save(mActivity, fileStream, "styles.css");
            Log.d(TAG, "Save successful");
		}
	}

	/**
	 * Tries three sources in order and returns a URL. First is the cached styles.css in the files
	 * directory. Next, if the network is up, the DefaultStyleSheet URL from AppDomainSettings is
	 * downloaded and cached under that same name, so later calls take the first branch. Last is
	 * the bundled asset. An empty string means none of these worked.
	 */
	private String getCssPathName() {
		String filePath = mActivity.getFilesDir() + "/styles.css";
		String path = null;
		Log.d(TAG, "looking for css file in files at path:" + filePath);
		File file = new File(filePath);

		if (file.exists()) {
			path = "file://" + filePath;
			Log.d(TAG, "returning " + path);
		} else {

			// check the db
			if (ConnectivityService.networkAvailable(mActivity)) {
				DatabaseService mDb = Factory.getMainDatabase();
				Cursor cursor = null;

				try {
					// The finally block closes the cursor and then releases the lock, even if the
					// query or the download throws.
					mDb.lock();
					cursor = mDb.rawQuery("Select * from AppDomainSettings WHERE Name LIKE 'DefaultStyleSheet'");

					if (cursor.moveToNext()) {
						// Spaces become %20 before the request, so "my styles.css" becomes
						// "my%20styles.css".
						String cssUrl = cursor.getString(cursor.getColumnIndex("Value")).replaceAll(" ", "%20");

						InputStream cssStream = new HttpAmpService(cssUrl).get();

						FileService.save(mActivity, cssStream, "styles.css");

						filePath = mActivity.getFilesDir() + "/styles.css";

						path = "file://" + filePath;
						Log.d(TAG, "found files dir file:" + path);
					} else {
						Log.d(TAG, "no results in cursor");
					}

				} finally {
					if (cursor != null) {
						cursor.close();
					}
					mDb.unlock();
				}
			}

			if (path == null) {
				try {
					Log.d(TAG, "looking for css file in assets:styles.css");
					// Opening and closing the asset only tests that it exists; a missing asset
					// throws IOException.
					mActivity.getAssets().open("styles.css").close();
					Log.d(TAG, "returning: file:///android_asset/styles.css");
					return "file:///android_asset/styles.css";
				} catch (IOException e) {
					Log.e(TAG, "css not in assets");
				}
			}

			if (path == null) {
				path = "";
			}
		}

		return path;
	}

	/**
	 * If src is not an absolute URL, toURL throws. That exception is caught and remoteUrl stays
	 * empty.
	 */
	@Override
	public void handleCachedImageOrNewImageDownload(Element image) {
		String remoteUrl = "";
		try {
			URI uri = new URI(image.attr("src"));
			if (uri != null) {
				remoteUrl = uri.toURL().toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to handle url:" + image.attr("src"), e);

		}
		Log.d(TAG, "looking for image at url:" + remoteUrl);
		String imageName = getMD5ImagePath(remoteUrl);

		// getMD5ImagePath derives imageName from the URL, and getLocalImagePathName resolves that
		// name to a drawable, files-directory or asset location.
		ImageData imageData = getLocalImagePathName(mActivity, imageName);

		String localImageName = imageData.getImageName();
		Log.d(TAG, "reformatImages replacing path name with: " + imageName);

		// Every missing image is queued. A placeholder is written under the final name only when a
		// delegate exists, because only then will a reload show the downloaded file in its place.
		if (!imageData.isFileExists()) {
			if ( delegate != null ) {
				// we'll be getting an update from the delegate here

				FileService.save(mActivity, getPlaceholder(remoteUrl), imageName);
			}

			ImageData imageToDownload = new ImageData(imageName, remoteUrl);
			imagesToDownload.add(imageToDownload);
		}

		// With no delegate and no local copy, src keeps its remote URL, since nothing would reload
		// the page after the download.
		if (imageData.isFileExists() || delegate != null) {
			image.attr("src", localImageName);
		}

	}

	/**
	 * Pairs a local image name with either an existence flag, used for lookups, or a remote URL,
	 * used for queued downloads; in the second case fileExists stays false.
	 */
	private static class ImageData {

		private String imageName;
		private String remoteUrl;
		private boolean fileExists;

		public ImageData(String imagePathName, boolean fileExist) {
			this.imageName = imagePathName;
			this.setFileExists(fileExist);
		}

		public ImageData(String imagePathName, String url) {
			this.imageName = imagePathName;
			this.remoteUrl = url;
		}

		public String getImageName() {
			return imageName;
		}

		public String getRemoteUrl() {
			return remoteUrl;
		}

		public void setFileExists(boolean fileExists) {
			this.fileExists = fileExists;
		}

		public boolean isFileExists() {
			return fileExists;
		}

	}

	private InputStream getPlaceholder(String url) {
		InputStream in = null;
		String type = url.substring(url.lastIndexOf(".") + 1, url.length());

		Log.d(TAG, "getting placeholder for ext:" + type);

		if (type.equalsIgnoreCase("gif")) {
			Log.d(TAG, "gif");
			in = mResources.openRawResource(R.raw.image_loading_gif);
		} else if (type.equalsIgnoreCase("png")) {
			Log.d(TAG, "png");
			in = mResources.openRawResource(R.raw.image_loading_png);
		} else if (type.equalsIgnoreCase("jpg")) {
			Log.d(TAG, "jpg");
			in = mResources.openRawResource(R.raw.image_loading_jpg);
		}

		return in;
	}

	/**
	 * Downloads start only if something is queued and the connection mode reports 1. If the
	 * executor rejects the task, this is logged and the queue is left as it is.
	 */
	@Override
	public void startImageDownloads() {
		Log.d(TAG, "begin startImageDownloads");
		if (imagesToDownload.size() > 0 && Factory.getConnectionMode().getCurrentMode() == 1) {
			Log.d(TAG, "downloading images");
			
			try {
				new DownloadImageTask().execute(imagesToDownload);
			} catch (RejectedExecutionException e) {
				Log.e(TAG, "Spawn new DownloadImageTask Rejected. Too many tasks.", e );
			}
		
		} else {
			Log.d(TAG, "not downloading. images size:" + imagesToDownload.size());
		}
	}

	/**
	 * Runs on a background thread and fetches each queued image in list order. A fetch that throws
	 * a RuntimeException is skipped, and a failed save is only logged.
	 */
	private class DownloadImageTask extends	AsyncTask<List<ImageData>, Void, Void> {

		@Override
		protected Void doInBackground(List<ImageData>... params) {
			List<ImageData> images = params[0];

			for (int i = 0; i < images.size(); i++) {
				ImageData image = images.get(i);
				String url = image.getRemoteUrl();
				String imageName = image.getImageName();
				// Encodes spaces so the request URL is valid, so "a b.png" becomes "a%20b.png".
				url = url.replaceAll(" ", "%20");

				InputStream in;
				try {
					in = new HttpAmpService(url).get();
				} catch (RuntimeException e) {
					Log.e(TAG, "Failed to download " + url, e);
					continue;
				}

				if (!FileService.save(mActivity.getApplicationContext(),
						in, imageName)) {
					Log.e(TAG,"Failed to save " + imageName);
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread after every download has been attempted, and asks the delegate to
		 * reload mHtmlContent so the saved files replace the placeholders.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if ( delegate != null ) {
				// let the delegate know
				Log.d(TAG, "reloading" );
				delegate.reloadWebview(mHtmlContent);

			} else {
				Log.d(TAG, "not reloading delegate is null" );
			}
		}
	}

	/**
	 * Rewrites only the first link in the head, whatever its rel, and returns the whole document
	 * serialised again. With no link it returns null, which makes getHtmlContent build the page
	 * again.
	 */
	private String replaceCssElement(String htmlContent) {
		String fileAsString;
		Log.d(TAG, "fileContent String:" + htmlContent);
		Document doc = Jsoup.parse(htmlContent);

		Log.d(TAG, "fileContent doc:" + doc.toString());


		Elements links = doc.head().getElementsByTag("link");
		if (links != null) {
			Element cssElement = links.first();
			if (cssElement != null) {
				Log.d(TAG, "have css element:" + cssElement);
				replaceCss(cssElement);

				fileAsString = doc.toString();

				Log.d(TAG, "new doc: " + fileAsString);
				return doc.toString();
			}
		}

		Log.d(TAG, "no css to replace. returning null");
		return null;
	}

	/**
	 * For item 42 it reads 42.html from assets, or from the files directory if opening the asset
	 * throws; if the file is in neither place, the result is null. Ids of zero or below skip the
	 * lookup and return null.
	 */
	private String getContentFileData() {
		String fileContent = null;
		if (mItemId > 0) {

			String fileName = String.format("%d.html", mItemId);

			try {
				InputStream inputStream = mActivity.getAssets().open(fileName);

				Log.d(TAG, "found asset:" + fileName);

				fileContent = FileService.getStringForInputStream(inputStream);

				fileContent = replaceCssElement(fileContent);

			} catch (IOException eAssets) {
				FileInputStream fStream;
				String filePath = mActivity.getFilesDir() + "/" + fileName;

				if (mItemId != 0) {
					File file = new File(filePath);

					try {
						fStream = new FileInputStream(file);

						Log.d(TAG, "found file: " + filePath);

						fileContent = FileService.getStringForInputStream(fStream);

						Log.d(TAG, "original content:" + fileContent);

						fileContent = replaceCssElement(fileContent);

					} catch (FileNotFoundException eFiles) {
					}
				}
			}

		}

		return fileContent;
	}



	/**
	 * Checks three places in order: a drawable named like the image without its extension, then
	 * the files directory, then the assets. If none has it, it returns the files-directory URL
	 * with exists false so a download can fill it. For "logo.png" it looks up drawable "logo", and
	 * that result keeps the bare name "logo.png".
	 */
	private ImageData getLocalImagePathName(Context res, String imageName) {
		Log.d(TAG, "looking for image:" + imageName);

		String path = "";


		String cleanImageName;
		// strip extension
		int lastIndexOfExt = imageName.lastIndexOf(".");
		if (lastIndexOfExt != -1) {
			cleanImageName = imageName.substring(0, lastIndexOfExt );
		}
		else {
			cleanImageName = imageName;
		}

		int id = res.getResources().getIdentifier(cleanImageName, "drawable", res.getPackageName());
		// getIdentifier returns 0 when no drawable with that name exists.
		if (id != 0) {
			Log.d(TAG, "res: returning image name:" + imageName);


			Drawable drawable = res.getResources().getDrawable(id);

			Log.d(TAG, "drawable height x width: " + drawable.getIntrinsicHeight() + "x" + drawable.getIntrinsicWidth());
			return new ImageData(imageName, true);
		}

		// look in files directory
		String fileDirectoryImageName = imageName.replace("&amp;", "").replace(";", "");
		Log.d(TAG, "looking for asset named:" + fileDirectoryImageName);
		String filePath = res.getFilesDir() + "/" + fileDirectoryImageName;
		File file = new File(filePath);

		String lastKnownAppDomainPathToReturn = "file://" + filePath;

		Log.d(TAG, "file directory:returning file path:" + lastKnownAppDomainPathToReturn);
		if (file.exists()) {
			return new ImageData(lastKnownAppDomainPathToReturn, true);
		}

		// look in asset directory
		try {
			String assetName = imageName.replace("&amp;", "").replace(";", "");

			Log.d(TAG, "looking for asset named:" + assetName);
			res.getAssets().open(assetName).close();

			path = "file:///android_asset/" + assetName;

			Log.d(TAG, "returning asset path:" + path);
			return new ImageData(path, true);
		} catch (IOException e) {
			// file not in asset dir
		}

		// use default path
		Log.d(TAG, "returning default files directory link");
		return new ImageData(lastKnownAppDomainPathToReturn, false);
	}



	/**
	 * Writes the content as UTF8 to <id>.html in app storage and returns FileService.save's
	 * result; ids of zero or below return false without writing. The parameter shadows the field,
	 * so the id passed in names the file, not this manager's own id.
	 */
	@Override
	public boolean saveFile(int mItemId, String fileContent) {
		boolean saveSuccessful = false;
		if (mItemId > 0) {

			String fileName = String.format("%d.html", mItemId);
			InputStream iStream = null;

			try {
				iStream = new ByteArrayInputStream(fileContent.getBytes(ENCODING));
			} catch (UnsupportedEncodingException e1) {
				Log.e(TAG, "UnsupportedEncodingException thrown trying to convert the content to UTF8");
			}

			if (mItemId != 0) {
				Log.d(TAG, "saving file:" + fileName);
				saveSuccessful = FileService.save(mActivity.getApplicationContext(), iStream, fileName);
			}
		}
		return saveSuccessful;
	}
}
