/*
 * Locates images for display by trying, in a fixed order, the app's drawable resources, its
 * assets, files in the app's files directory, and finally a download saved there, falling back to
 * a drawable named placeholder when one exists. Lookups try two names: one that getFileName
 * derives from the full remote URL, and the plain image name. downloadFile saves under the derived
 * name, so later lookups find the file locally. The getBitmap overloads choose a power-of-two
 * sample size from a bounds-only decode before decoding pixels. One of them also records its
 * sample size and the source height in static fields read through getResizeScale and
 * getOriginalHeight. Background images come from a URL read from the main database under its lock.
 */
package com.zenvevia.amp.lib.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ImageFinder {
    private static final String TAG = "ImageFinder";
    /**
     * Bound used only by getBitmap(ctx, imageName, remoteUrl) when choosing its sample size.
     */
    final static int REQUIRED_SIZE =  1280;
    /**
     * Square limit used by getBitmap(ctx, path), which passes a 640 by 640 Rect, so 640 becomes
     * the maxSize of the path overload.
     */
    final static int REQUIRED_SIZE_SMALL = 640;
    /**
     * Written by getBitmap(ctx, imageName, remoteUrl) and read through getResizeScale; it stays -1
     * until that method runs, and each call overwrites it, so it reflects only the most recent
     * image.
     */
    static int resizeScale = -1;
    /**
     * Holds the bounds-pass height from the latest getBitmap(ctx, imageName, remoteUrl) call, read
     * through getOriginalHeight; -1 until that method runs.
     */
    static int originalHeight = -1;

    /**
     * Yields a Bitmap decoded with the caller's options after trying: resource by derived name,
     * resource by plain name, asset by derived name, asset by plain name, the files-directory file
     * under the derived name, then a download decoded from that same path, else the placeholder.
     * When o has inJustDecodeBounds set, the result is null and only o's size fields are filled,
     * yet a missing image is still downloaded in that pass.
     */
    private static Bitmap decode(Context ctx, String imageName, String remoteUrl, int width, BitmapFactory.Options o) {
        Bitmap bitmap = null;
        Log.d(TAG, "looking for bitmap:" + imageName);
        String filename = getFileName(remoteUrl, imageName); // try MD5'd name
        int resId = checkResources(filename, ctx);
        if (resId != 0) {
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, o);
        }
        else {
            resId = checkResources(imageName, ctx);
            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, o);
            }
            else {
                InputStream is = checkAssets(filename, ctx);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is, null, o);
                    FileService.closeQuietly(is);
                }
                else {
                    is = checkAssets(imageName, ctx);
                    if (is != null) {
                        bitmap = BitmapFactory.decodeStream(is, null, o);
                        FileService.closeQuietly(is);
                    }
                    else {
                        // Only the derived name is tried in the files directory here, whereas
                        // getDrawable also tries the plain name.
                        String path = ctx.getFilesDir() + "/" + filename;
                        Log.d(TAG, "looking for file at " + path);
                        File f = new File(path);
                        if (f.exists()) {
                            Log.d(TAG, "found file:" + path);
                            bitmap = BitmapFactory.decodeFile(path, o);
                        }
                        else {
                            // downloadFile saves under getFileName(remoteUrl, imageName), the same
                            // name built into path, so after success the file decodes straight
                            // from path.
                            boolean success = downloadFile(imageName, remoteUrl, ctx);
                            if (success) {
                                bitmap = BitmapFactory.decodeFile(path, o);
                            }
                            else {
                                Log.d(TAG, "Couldn't find image: " + imageName + ", using placeholder image");
                                int id = getPlaceholderId(ctx);
                                // getPlaceholderId returns 0 when no placeholder drawable exists,
                                // leaving the result null.
                                if(id != 0) bitmap = BitmapFactory.decodeResource(ctx.getResources(), id, o);
                            }
                        }
                    }
                }
            }
        }

        return bitmap;
    }
    
    public static String getFileName(String remoteUrl, String imageName) {
        String secondPiece;
        String[] splitUrl = remoteUrl.split("//");
        if (splitUrl.length < 2) {
            secondPiece = remoteUrl;
        } else {
            secondPiece = splitUrl[1];
        }

        int start = secondPiece.indexOf("/") + 1;
        if (start < remoteUrl.length()) {
            return WebViewManager.getMD5ImagePath(remoteUrl);
        } else {
            return imageName;
        }
    }

    /**
     * Maps a file name to a drawable id in the app's package, or 0 when none matches. The last
     * extension is dropped and the rest lowercased, because drawable names carry no extension and
     * are lowercase, so "Logo.PNG" looks up "logo". An empty name skips the first-character test
     * and is looked up as is.
     */
    public static int checkResources(String filename, Context ctx) {
        int id;
        if (filename.length() > 0 && !Character.isLetter(filename.charAt(0))) {
            id = 0; // can't have resource names starting with digits
        } else {
            Log.d(TAG, "looking for resource at:" + filename);

            String resImageName;
            int index = filename.lastIndexOf(".");
            if (index != -1) {
            	// strip off file extension
                String imageNameNoExt = filename.substring(0, index);
                resImageName = imageNameNoExt.toLowerCase();
            } else {
                resImageName = filename.toLowerCase();
            }
            Log.d(TAG, "real resource name:" + resImageName);
                Log.d(TAG, "package:" + ctx.getPackageName());
            // check android resources directory
            id = ctx.getResources().getIdentifier(resImageName, "drawable", ctx.getPackageName());

            if (id != 0) {
                Log.d(TAG, "found resource:" + filename);
            }
        }

        return id;
    }

    /**
     * Opens a file from the APK's assets directory and returns null when it is missing or opening
     * runs out of memory. A non-null stream must be closed by the caller, as decode and
     * getDrawable do with FileService.closeQuietly.
     */
    public static InputStream checkAssets(String filename, Context ctx) {
        Log.d(TAG, "looking for asset at " + filename);

        InputStream is = null;
        try {
            is = ctx.getAssets().open(filename); // check 'assets' directory
            Log.d(TAG, "found asset:" + filename);
        } catch (IOException e) {
            // not found in assets folder
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
        }

        return is;
    }

    /**
     * Saves into the files directory under getFileName(remoteUrl, imageName), the name the lookup
     * paths compute. Nothing is fetched unless the connection mode is 1. Spaces become %20 only
     * for the request; the saved name comes from the trimmed, unencoded URL. Returns true only
     * when FileService.save reports success.
     */
    public static boolean downloadFile(String imageName, String remoteUrl, Context ctx) {
        boolean success = false;
        remoteUrl = remoteUrl.trim();
        ConnectionModeService svc = Factory.getConnectionMode();
        if (svc.getCurrentMode() == 1 && remoteUrl != null) {
            Log.d(TAG, "downloading from remoteUrl:" + remoteUrl);
            HttpAmpService http = new HttpAmpService(remoteUrl.replaceAll(" ", "%20"));
            InputStream is = http.get();
            Log.d(TAG, "have inputStream. is it null?" + (is == null));
            if(!FileService.save(ctx, is, getFileName(remoteUrl, imageName))) {
                Log.e(TAG, "Failed to save " + imageName);
            }
            else {
                Log.d(TAG, "found remote image:" + remoteUrl.replaceAll(" ", "%20"));
                success = true;
            }
        } else {
            Log.d(TAG, "no internet, can't download");
        }

        return success;
    }

    /**
     * Reads R.drawable.placeholder by reflection, so this works whether or not the app defines
     * such a drawable; any failure, including a missing field, yields 0, which callers treat as no
     * placeholder.
     */
    private static int getPlaceholderId(Context ctx) {
        int value = 0;
        try {
            Field field = R.drawable.class.getDeclaredField("placeholder");
            value = field.getInt(R.drawable.class);
        } catch (Exception e) {
            // no placeholder drawable available
        }
        return value;
    }

    public static Drawable getDrawable(String remoteUrl) {
        Drawable drawable = null;
        if(remoteUrl == null) drawable = null;
        else {
            String[] imagePieces = remoteUrl.split("/");
            drawable = getDrawable(imagePieces[imagePieces.length-1], remoteUrl);
        }
        return drawable;
    }

    /**
     * Full-size variant: width -1 never adds the resize query.
     */
    public static Drawable getDrawable(String imageName, String remoteUrl) {
        return getDrawable(imageName, remoteUrl, -1);
    }

    /**
     * Tries, in order: resource under the derived name, resource under the plain name, asset under
     * each name, files-directory file under each name, download to the derived name, then the
     * placeholder. The first hit wins and later sources are not touched. The context is the static
     * LibraryApplication.context. A null or blank imageName returns null, but remoteUrl is trimmed
     * unconditionally and so must be non-null.
     */
    public static Drawable getDrawable(String imageName, String remoteUrl, int width) {
        Drawable img = null;
        Drawable defaultImg = null;
        Context ctx = LibraryApplication.context;
        String bgFileLocalPath = "";
        if (imageName == null || imageName.trim().length() == 0) {
            return null;
        }
        imageName = imageName.trim();

        String trimmedRemoteUrl = remoteUrl.trim();
        if (width > 0 && ctx.getResources().getBoolean(R.bool.resize_images)) {
            trimmedRemoteUrl = trimmedRemoteUrl + "?w=" + width; // 'download' scaled image
        }
        Log.d(TAG, "looking for image named " + imageName + " at remote:" + trimmedRemoteUrl);

        // Check the metric 1 MD5 name
        bgFileLocalPath = getFileName(trimmedRemoteUrl, imageName);
        int resId = checkResources(bgFileLocalPath, ctx);
        if (resId != 0) {
            img = ctx.getResources().getDrawable(resId);
        }
        else {
            // Check the metric 2 straight name
            resId = checkResources(imageName, ctx);
            if (resId != 0) {
                img = ctx.getResources().getDrawable(resId);
            }
            else {
                // Check the metric 1 MD5 name in the assets
                InputStream is = checkAssets(bgFileLocalPath, ctx);
                if (is != null) {
                    img = Drawable.createFromStream(is, null);
                    FileService.closeQuietly(is);
                }
                else {
                    // Check the straight name in the assets
                    is = checkAssets(imageName, ctx);
                    if (is != null) {
                        img = Drawable.createFromStream(is, null);
                        FileService.closeQuietly(is);
                    }
                    else {
                        // Check metric 1 MD5 image in local storage
                        String path = ctx.getFilesDir() + "/" + bgFileLocalPath;
                        Log.d(TAG, "looking for file at '" + path + "'");
                        try {
                            InputStream inputStream = new FileInputStream(new File(path));
                            if (inputStream != null) {
                                img = getDrawable(ctx, inputStream);
                                FileService.closeQuietly(inputStream);
                                Log.d(TAG, "is img null?" + (img == null));
                            }
                            if (img != null) {
                                return img;
                            }
                        } catch (OutOfMemoryError oome) {
                            oome.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Check metric 2 straight image in local storage
                        try {
                            String photoPath = ctx.getFilesDir() + "/" + imageName;
                            Log.d(TAG, "checking path:" + imageName);
                            InputStream inputStream = new FileInputStream(new File(photoPath));
                            img = getDrawable(ctx, inputStream);
                            FileService.closeQuietly(inputStream);
                            if (img != null) {
                                Log.d(TAG, "found file using metric2:" + imageName);
                                return img;
                            }
                        } catch (OutOfMemoryError oome) {
                            oome.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Download the image to the metric 1 MD5 name
                        boolean success = downloadFile(imageName, trimmedRemoteUrl, ctx);
                        if (success) {
                            try {
                                Log.d(TAG, "downloaded file:'" + path + "'");
                                InputStream inputStream = new FileInputStream(new File(path));
                                if (inputStream != null) {
                                    img = getDrawable(ctx, inputStream);
                                    FileService.closeQuietly(inputStream);
                                    if (img != null) return img;
                                }
                            } catch (OutOfMemoryError oome) {
                                oome.printStackTrace();
                            } catch (FileNotFoundException e) {
                                Log.e(TAG,"File not found.", e);
                            }
                        }
                        Log.d(TAG, "Couldn't find image: " + imageName + ", using placeholder image");
                        int id = getPlaceholderId(ctx);
                        // When no placeholder exists the result is defaultImg, which stays null.
                        if (id != 0) img = ctx.getResources().getDrawable(id);
                        else img = defaultImg;
                    }
                }
            }
        }

        return img;
    }

    /**
     * Marks the bitmap as 160 dpi, so BitmapDrawable scales its intrinsic size to the screen: 100
     * px reports as 200 on a 320 dpi screen. If decoding fails, null is returned.
     */
    private static Drawable getDrawable(Context ctx, InputStream inputStream) {
        Bitmap bitmap = null;
        Drawable drawable = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        bitmap = BitmapFactory.decodeStream(inputStream, null, o);
        if (bitmap != null) drawable = new BitmapDrawable(ctx.getResources(), bitmap);
        return drawable;
    }

    /**
     * Returns null without calling BitmapFactory when the file does not exist; with
     * inJustDecodeBounds set, only o's size fields are filled.
     */
    public static Bitmap decode(Context ctx, String path, BitmapFactory.Options o) {
        Bitmap bitmap = null;
        File f = new File(path);
        if (f.exists()) {
            Log.d(TAG, "file exists.");
            bitmap = BitmapFactory.decodeFile(path, o);
        }

        return bitmap;
    }

    public static Bitmap getBitmap(Context ctx, String path, int maxDimension) {
        return getBitmap(ctx, path, maxDimension, maxDimension);
    }

    public static Bitmap getBitmap(Context ctx, String path, Rect maxDimensions) {
        return getBitmap(ctx, path, maxDimensions.width(), maxDimensions.height());
    }

    public static Bitmap getBitmap(Context ctx, String path, int width, int height) {
        return getBitmap(ctx, path, width, height, 0);
    }

    /**
     * Decodes in two passes, bounds first and then pixels with a power-of-two inSampleSize, and
     * optionally rotates the result.
     */
    public static Bitmap getBitmap(Context ctx, String path, int width, int height, int rotate) {
        Log.d(TAG, "get bitmap with max width:" + width + " height:" + height);
        Bitmap bitmap = null;

        // Both limits collapse to the larger one, so the image is measured against a square bound.
        int maxSize = width > height ? width : height;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(ctx, path, o);
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;

        int scale = 1;
        // Halves while both halves stay at or above maxSize, then doubles once more, so the output
        // can fall below the limit. With 4000x3000 and maxSize 1000, one halving gives 2000x1500
        // (scale 2) and 1000x750 stops the loop; the extra doubling gives 4, a 1000x750 result.
        // With 1600x1200 the loop does nothing and scale 2 gives 800x600.
        while (true) {
            if (width_tmp / 2 < maxSize || height_tmp / 2 < maxSize) break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        scale *= 2;

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        Log.d(TAG, "sample size:" + scale);
        Bitmap newImg = decode(ctx, path, o2);
        if (rotate == 0 || newImg == null) bitmap = newImg;
        else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Log.d(TAG, "applying rotation of " + rotate + " degrees");
            // Rotation creates a new bitmap, so the unrotated one is recycled and must not be used
            // afterward; a null decode skips rotation and returns null.
            bitmap = Bitmap.createBitmap(newImg, 0, 0, newImg.getWidth(), newImg.getHeight(), matrix, false);
            newImg.recycle();
            Log.d(TAG, "returning bmp with width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
        }

        return bitmap;
    }

    /**
     * Halves while both halves stay at least 700 px, without the extra doubling of the path
     * variant: 3000x2000 halves once to 1500x1000 and stops because 500 < 700, giving scale 2.
     * inScaled false keeps the resource from being rescaled for screen density.
     */
    public static Bitmap getBitmap(Context ctx, int resourceId) {
        Bitmap bitmap = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), resourceId, o);
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;

        Log.d(TAG, "outWidth:" + o.outWidth + " outHeight:" + o.outHeight);
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < 700 || height_tmp / 2 < 700) break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        o2.inScaled = false;
        bitmap = BitmapFactory.decodeResource(ctx.getResources(), resourceId, o2);

        return bitmap;
    }

    /**
     * Decodes the bytes twice: getScale reads the bounds, then the pixels are decoded at that
     * sample size.
     */
    public static Bitmap getBitmap(byte[] bytes) {
        Bitmap bitmap = null;

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = getScale(bytes);
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);

        return bitmap;
    }
    
    /**
     * Same 700 px halving rule as the resource overload; an image whose half-width or half-height
     * is already under 700 gets scale 1.
     */
    public static int getScale(byte[] bytes) {
        int scale = 1;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;

        Log.d(TAG, "outWidth:" + o.outWidth + " outHeight:" + o.outHeight);
        while (true) {
            if (width_tmp / 2 < 700 || height_tmp / 2 < 700) break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        
        return scale;
    }

    public static Bitmap getBitmap(Context ctx, String path) {
        Bitmap bitmap = null;

        Rect rect = new Rect(0, 0, REQUIRED_SIZE_SMALL, REQUIRED_SIZE_SMALL);
        bitmap = getBitmap(ctx, path, rect);

        return bitmap;
    }

    /**
     * Runs the full lookup chain with null options, so the image is decoded at its stored size.
     */
    public static Bitmap getBitmapNoScale(Context ctx, String imageName, String remoteUrl)
    {
        return decode(ctx, imageName, remoteUrl, -1, null);
    }
    
    /**
     * Runs the lookup chain twice, for bounds and then pixels. A missing image is downloaded
     * during the bounds pass, so the pixel pass reads it from the files directory. The source
     * height and chosen scale are stored in the static fields, overwriting earlier values.
     */
    public static Bitmap getBitmap(Context ctx, String imageName, String remoteUrl) {
        Bitmap bitmap = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(ctx, imageName, remoteUrl, -1, o);
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;

        setOriginalHeight(height_tmp);
        Log.d(TAG, "ampmapview test: width_tmp: " + width_tmp + " height_tmp: " + height_tmp);
        int scale = 1;
        while (true) {
            // Continues while either half is at least 1280, and scale doubles per halving.
            // 6000x3000 goes to 3000x1500, then to 1500x750, giving scale 4.
            if (width_tmp / 2 < REQUIRED_SIZE && height_tmp / 2 < REQUIRED_SIZE) break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        setResizeScale(scale);
        Log.d(TAG, "ampmapview test: scale: " + scale);

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        o2.inDensity         = DisplayMetrics.DENSITY_HIGH;
        o2.inScreenDensity   = DisplayMetrics.DENSITY_HIGH;
        bitmap = decode(ctx, imageName, remoteUrl, -1, o2);
        return bitmap;
    }

    private static void setResizeScale(int size) {
        resizeScale = size;
    }

    public static int getResizeScale() {
        return resizeScale;
    }

    private static void setOriginalHeight(int h) {
        originalHeight = h;
    }

    public static int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * The lock is released in finally so a failing query still unlocks it; the image itself is
     * resolved after release.
     */
    public static Drawable getBackgroundImage(Activity ctx, int itemID) {
        // For item-level background images
        final DatabaseService database = Factory.getMainDatabase();
        String url;
        try {
            database.lock();
            url = database.getItemExtraProperty(itemID, "bgimagepath");
            Log.d(TAG, "URL bgimagepath: " + url);

        } finally {
            database.unlock();
        }

        return getBackgroundImage(ctx, url);
    }

    /**
     * Same as the item variant but reads the app-wide bgimagepath setting.
     */
    public static Drawable getGlobalBackgroundImage(Activity ctx) {
        // For app-wide background images
        final DatabaseService database = Factory.getMainDatabase();
        String url;
        try {
            database.lock();
            url = database.getAppDomainSetting("bgimagepath");

        } finally {
            database.unlock();
        }
        return getBackgroundImage(ctx, url);
    }

    /**
     * A null url returns null; otherwise a local name is derived and resolved with
     * getDrawable(name, url).
     */
    public static Drawable getBackgroundImage(Activity ctx, String url) {
        Drawable drawable;
        if (url != null) {
            int fileStarts = url.lastIndexOf("/") + 1;
            String localFile = url;
            if (fileStarts < url.length() - 1) {
                localFile = url.substring(fileStarts, url.length());
            }

            drawable = ImageFinder.getDrawable(localFile, url);

            if (drawable != null) {
                Log.d("DatabaseHelper", "Height is " + drawable.getIntrinsicHeight() + " width is " +
                        drawable.getIntrinsicWidth());

            }

        }else {
            drawable = null;
            Log.d(TAG, "no background image set");
        }
        return drawable;
    }
}
