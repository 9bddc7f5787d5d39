/*
 * An Android screen that shows one picture and uploads it to Flickr's upload endpoint as a
 * multipart POST signed with an auth token. onCreate gets the picture either by decoding a file
 * URI directly or by resolving a content URI on a background QueryImageAsyncTask, and the upload
 * button then starts an UploadToFlickrAsyncTask that streams the file and reports kilobytes sent.
 * Only one task is held at a time in asyncTask, and a non-null value blocks a second upload.
 * Across configuration changes the running task and the decoded bitmap are handed to the new
 * instance through InstanceData, while the path, sizes, progress flag and last exception go
 * through the saved Bundle.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class UploadToFlickrActivity extends AMPActivity implements View.OnClickListener, DialogInterface.OnCancelListener, PhotoshareConstants {
    private static final String TAG = "UploadToFlickrActivity";
    private static final String UPLOAD_URL_BASE = "https://api.flickr.com/services/upload/";
    private static final String[] IMAGE_DATA_COLUMNS = {MediaStore.Images.ImageColumns.DATA};
    private static final String MIMETYPE_JPEG = "image/jpeg";
    private static final int DIALOG_GETIMAGE_ID = 1;

    private static final String KEY_IMAGE_PATH = "imagePath";
    private static final String KEY_IMAGE_SIZE = "imageSize";
    private static final String KEY_AMOUNT_UPLOADED = "amountUploaded";
    private static final String KEY_SHOW_PROGRESS = "showProgress";

    private DetachableAsyncTask<UploadToFlickrActivity, ?, ?, ?> asyncTask;
    private String authToken;
    private Bitmap image;
    private String imagePath;
    private int imageSizeInKb;
    private int amountUploaded;
    private boolean showProgress;

    private boolean isDestroyed;

    private ViewGroup buttonLayout;
    private ImageView imageView;
    private Button uploadButton;
    private ViewGroup progressLayout;
    private TextView progressText;
    private ProgressBar progressSpinner;
    private TextView progressAmount;
    private ProgressBar progressBar;

    private Exception exceptionForDialog;
    
    /**
     * Shows an alert and returns false so the system search does not open on this screen.
     */
    public boolean onSearchRequested() {
        AlertService.presentAlert(this, 
        		this.getString(R.string.search_unavailable_title), 
        		this.getString(R.string.search_unavailable_text));
    	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flickr_upload);
        setupViews();
        // Must run before the layout choice below, because it restores showProgress and any
        // retained task.
        restoreState(savedInstanceState);

        // The progress layout is shown only when a retained task is still running; a saved flag
        // with no task falls back to the button layout.
        if (showProgress && asyncTask != null) {
            showProgressLayout();
        } else {
            showButtonLayout();
        }

        // A token restored from the Bundle wins over the one in the launching Intent.
        if (authToken == null) {
            authToken = getIntent().getStringExtra("authToken");
        }

        // A null path means no picture has been resolved yet, so the Intent's URI is read; once a
        // path is known it is reused and the bitmap is decoded again only if none was retained.
        if (imagePath == null) {
            Uri uri = getIntent().getData();

            if (uri.getScheme().equals("file")) {
                imagePath = uri.getPath();
                image = BitmapFactory.decodeFile(imagePath);
                setImage(imagePath, image);
            } else {
                // A retained query task is already resolving the URI, so no second one is started.
                if (asyncTask == null) {
                    asyncTask = new QueryImageAsyncTask(this);
                    ((QueryImageAsyncTask) asyncTask).execute(uri);
                }
            }
        } else {
            if (image == null) {
                image = BitmapFactory.decodeFile(imagePath);
            }

            setImage(imagePath, image);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The bitmap is recycled only when this instance still owns it;
        // onRetainNonConfigurationInstance clears the field after passing the bitmap on, so a
        // bitmap handed to the next instance is not recycled here.
        if (image != null) {
            Log.d(TAG, "  * recycling");
        	image.recycle();
            image = null;
        }
        // Late task callbacks check this flag so no dialog is shown on a destroyed activity.
        isDestroyed = true;
        
        unbindDrawables(findViewById(R.id.upload_layout));
        System.gc();
    }
    
    /**
     * Walks the view tree depth first, clearing each background drawable's callback so it no
     * longer points at its view, and empties each group only after its children have been visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    private void setupViews() {
        imageView = (ImageView)findViewById(R.id.upload_image);
        buttonLayout = (ViewGroup)findViewById(R.id.progress_layout);
        uploadButton = (Button)findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(this);
        progressLayout = (ViewGroup)findViewById(R.id.progress_layout);
        progressText = (TextView)findViewById(R.id.progress_txt);
        progressSpinner = (ProgressBar)findViewById(R.id.progress_spinner);
        progressAmount = (TextView)findViewById(R.id.progress_amount);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("authToken", authToken);
        outState.putString(KEY_IMAGE_PATH, imagePath);
        outState.putInt(KEY_IMAGE_SIZE, imageSizeInKb);
        outState.putInt(KEY_AMOUNT_UPLOADED, amountUploaded);
        outState.putBoolean(KEY_SHOW_PROGRESS, showProgress);
        // Exception implements Serializable, so the last error survives a restart and can be shown
        // again by the problem dialog.
        outState.putSerializable("exception", exceptionForDialog);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            authToken = savedInstanceState.getString("authToken");
            imagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
            imageSizeInKb = savedInstanceState.getInt(KEY_IMAGE_SIZE);
            exceptionForDialog = (Exception)savedInstanceState.getSerializable("exception");
            amountUploaded = savedInstanceState.getInt(KEY_AMOUNT_UPLOADED);
            showProgress = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS);
        }

        // Holds the task and bitmap returned by onRetainNonConfigurationInstance of the previous
        // instance, or null on a fresh start.
        InstanceData data = (InstanceData)getLastNonConfigurationInstance();

        if (data != null) {
            asyncTask = data.task;

            if (asyncTask != null) {
                // Reattaching makes the task's progress and completion callbacks reach this new
                // instance.
                asyncTask.attach(this);
            }

            image = data.bm;

            if (image != null) {
                setImage(imagePath, image);
            }
        }

        // Rebuilds the bar from the saved size and amount, so a restart mid-upload shows the same
        // position, for example 1200/2500 (KB).
        if (showProgress) {
            progressText.setText(R.string.dialog_uploading_text);
        	progressBar.setMax(imageSizeInKb);
            updateUploadProgress(amountUploaded);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (asyncTask != null) {
            // Detaching keeps the running task from calling into this instance while it is being
            // torn down.
            asyncTask.detach();
        }

        InstanceData instance = new InstanceData(asyncTask, image);
        Log.d(TAG, "onRetainNonConfigurationInstance: " + instance);
        // Clearing the field stops onDestroy from recycling the bitmap the next instance will use.
        image = null;
        return instance;
    }

    //-- OnClickListener --------------------------------------------------------------------------

    public void onClick(View view) {
        if (view.getId() == R.id.upload_button) {
            handleUploadButton();
        }
    }

    private void handleUploadButton() {
        // A running task, upload or image query, makes the button do nothing.
        if (asyncTask == null) {
            File file = new File(imagePath);
            // The cast applies to the length before the division, so a 2,560,000-byte file gives a
            // bar maximum of 2500.
            imageSizeInKb = (int)file.length() / 1024;
        	progressBar.setMax(imageSizeInKb);
            updateUploadProgress(0);
            showProgressLayout();
            progressText.setText(R.string.dialog_uploading_text);

            try {
                // The stream is given to the task, which closes it in its finally block when the
                // upload ends.
                InputStream imageStream = new FileInputStream(file);
                asyncTask = new UploadToFlickrAsyncTask(this);
                ((UploadToFlickrAsyncTask) asyncTask).execute(imageStream, authToken, imagePath);
            } catch (FileNotFoundException e) {
                // The exception is stored before showing dialog 0 because onPrepareDialog reads it
                // to set the message.
                exceptionForDialog = e;
                showDialog(0);
            }
        }
    }

    private void imageLoaded(String picturePath, Bitmap bm) {
        setImage(picturePath, bm);
        // Clearing the task lets the upload button start an upload.
        asyncTask = null;
    }

    private void setImage(String picturePath, Bitmap bm) {
        this.imagePath = picturePath;
        this.image = bm;
        this.imageView.setImageBitmap(bm);
    }

    private void showButtonLayout() {
        showProgress = false;
        buttonLayout.setVisibility(View.VISIBLE);
        uploadButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);
        progressAmount.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showProgressLayout() {
        showProgress = true;
        buttonLayout.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        progressAmount.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * -1 is the marker published by done(); it only switches the caption, leaving the last
     * kilobyte count on the bar.
     */
    private void updateUploadProgress(int amountUploaded) {
        if (amountUploaded == -1) {
        	progressText.setText(R.string.dialog_finishingup_text);
        } else {
            this.amountUploaded = amountUploaded;
            progressBar.setProgress(this.amountUploaded);
            progressAmount.setText(this.amountUploaded + "/" + imageSizeInKb + " (KB)");
        }
    }
    
    private void uploadComplete(boolean success) {
        // Only success closes the screen; failures go through asyncExceptionOccurred instead.
        if (success) {
            finish();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	super.onCreateDialog(id);
        AlertDialog dialog = null;

        switch (id) {
        case 0:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message is empty here because a created dialog is reused, so onPrepareDialog
                // sets the current exception text each time it is shown.
                builder.setTitle(R.string.dialog_problem_title).setCancelable(false).setMessage("");
                builder.setPositiveButton(R.string.button_ok, null);
                dialog = builder.create();
            }
            break;

        // A non-cancelable progress dialog, the id passed to setDialogId by QueryImageAsyncTask.
        case DIALOG_GETIMAGE_ID:
            dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.dialog_gettingimage_text));
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == 0 && exceptionForDialog != null) {
            ((AlertDialog)dialog).setMessage(exceptionForDialog.toString());
        }
    }

    //-- OnCancelListener -------------------------------------------------------------------------

    public void onCancel(DialogInterface dialog) {
        // Cancelling sets the task's cancelled flag through onCancelled, which its onPostExecute
        // checks before calling back into the activity.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    private void asyncExceptionOccurred(Exception e) {
        exceptionForDialog = e;
        // Clearing the task and restoring the button layout lets the user try the upload again.
        asyncTask = null;
        showButtonLayout();

        if (!isDestroyed) {
            showDialog(0);
        }
    }

    //-- InstanceData -----------------------------------------------------------------------------

    private static class InstanceData {
        /**
         * The task is kept already detached; the next instance reattaches it in restoreState.
         */
        private final DetachableAsyncTask<UploadToFlickrActivity, ?, ?, ?> task;
        private final Bitmap bm;

        InstanceData(DetachableAsyncTask<UploadToFlickrActivity, ?, ?, ?> task, Bitmap bm) {
            this.task = task;
            this.bm = bm;
        }

        @Override
        public String toString() {
            return "InstanceData [task=" + task + ", bm=" + bm + "]";
        }
    }

    //-- UploadToFlickrAsyncTask ------------------------------------------------------------------

    private class UploadToFlickrAsyncTask extends DetachableAsyncTask<UploadToFlickrActivity, Object, Integer, Void> implements Progress {
        /**
         * Set in the background thread and read in onPostExecute to choose between the error path
         * and completion.
         */
        private Exception e;
        private boolean cancelled;

        UploadToFlickrAsyncTask(UploadToFlickrActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Object... params) {
            Log.d(TAG, "Starting upload");
            // TreeMap keeps the arguments sorted by key before the signature is computed over them
            // with the secret.
            SortedMap<String, String> authArgList = new TreeMap<String, String>();
            authArgList.put("api_key", getString(R.string.flickr_api_key));
            authArgList.put("auth_token", (String)params[1]);
            String apiSig = FlickrHelper.buildApiSig(authArgList, getString(R.string.flickr_api_secret));
            // The signature is added only after it is computed, so it is never part of its own
            // input.
            authArgList.put("api_sig", apiSig);
            MultipartEntity entity = HttpClientHelper.buildMultipartEntity(authArgList);
            InputStream is = null;

            try {
                is = new ProgressInputStream((InputStream)params[0], this);
                entity.addPart("photo", new InputStreamBody(is, MIMETYPE_JPEG, (String)params[2]));
                String response = HttpClientHelper.callHttpPOST(UPLOAD_URL_BASE, entity);
                FlickrHelper.checkXmlResponse(response);
            } catch (Exception e) {
                this.e = e;
            } finally {
                Log.d(TAG, "Finished upload");
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress that arrives while detached during a restart is dropped; restoreState
            // redraws from the saved amount instead.
            if (isAttached()) {
                getAttached().updateUploadProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // A cancelled task or one with no attached activity reports nothing.
            if (!cancelled && isAttached()) {
                if (e != null) {
                    getAttached().asyncExceptionOccurred(e);
                } else {
                    getAttached().uploadComplete(true);
                }
            }
        }

        //-- Progress -----------------------------------------------------------------

        public void updateProgress(int amountRead) {
        	// Converts bytes to whole kilobytes to match the bar's maximum, so 1,536,000 bytes
        	// read gives 1500.
        	publishProgress(amountRead / 1024);
        }

        public void done() {
            // Publishes the -1 marker that updateUploadProgress shows as the finishing caption.
            publishProgress(-1);
        }

        @Override
        protected void onCancelled() {
            cancelled = true;
        }
    }

    //-- QueryImageAsyncTask ----------------------------------------------------------------------

    private static class QueryImageAsyncTask extends DetachableAsyncTask<UploadToFlickrActivity, Uri, Void, Bitmap> {
        /**
         * Set only when the query finds a path; imageLoaded receives it with the decoded bitmap.
         */
        private String picturePath;
        private boolean cancelled;
        private Exception e;

        QueryImageAsyncTask(UploadToFlickrActivity activity) {
            super(activity);
            setDialogId(DIALOG_GETIMAGE_ID);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Cursor c = null;

            try {
                // Asks only for the DATA column, so column 0 is the file path on disk.
                c = getAttached().getContentResolver().query(params[0], IMAGE_DATA_COLUMNS, null, null, null);
                // A missing cursor, an empty result or a null path are all turned into a
                // FileNotFoundException naming the URI, so they take the same error path as other
                // failures.
                if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                    throw new FileNotFoundException(params[0].toString());
                }
                picturePath = c.getString(0);
                return BitmapFactory.decodeFile(picturePath);
            } catch (Exception e) {
                this.e = e;
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap param) {
            super.onPostExecute(param);

            if (!cancelled && isAttached()) {
                // On success the activity stores both path and bitmap and clears its task, which
                // enables the upload button.
                if (e != null) {
                    getAttached().asyncExceptionOccurred(e);
                } else {
                    getAttached().imageLoaded(picturePath, param);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Lets onPostExecute skip its callbacks once the task has been cancelled.
            cancelled = true;
        }
    }
}
