/*
 * Shows the tiled map for the item id passed in the intent. It builds a TileFactory and either
 * scans an installed map folder, or downloads the map if the connection mode allows it. The
 * delegate callback passes the result to the SimpleTiledScrollView. A trash button removes the
 * unpacked map folder and closes the activity.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import java.io.File;

public class TileMapActivity extends AMPActivity implements TileFactory.ProcessMapDelegate {
	
	// Attributes
	private final String TAG = "TileMapActivity";
	
	
	TileFactory tileFactory;
	SimpleTiledScrollView tiledScrollView;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent carries the title as "Name" and the map id as "Id", and the id defaults to 0.
        setTitle(getIntent().getStringExtra("Name"));
        setContentView(R.layout.tiled_map);
        tiledScrollView = (SimpleTiledScrollView) findViewById(R.id.tiled_view);
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_zoom);
        tiledScrollView.setZoomFrame(layout1);
        tileMapId = getIntent().getIntExtra("Id", 0);
        
        tileFactory = new TileFactory(this, this, tileMapId, false);
    	String mpath = tileFactory.getMapsFolderPath();
    	Log.d(TAG, "looking for map at path:" + mpath);
       
        setupTrashCan();
        setupMap();
    }
    
    private void setupTrashCan() {
    	Button trashButton = (Button) findViewById(R.id.trashcan);
    	trashButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteMap();
			}
		});
    }
    
    private int tileMapId;
    void deleteMap() {
    	this.deleteTileMap(tileMapId);
    }
    
    /*
     * Deletes the tile information from the device for this mapId
     */
    void deleteTileMap(int mapId) {
    	Log.d(TAG, "attempt to delete map");
    	// Rebuilds the factory, which repeats the database URL lookup, and replaces the field used
    	// elsewhere.
    	tileFactory = new TileFactory(this, tileMapId);
    	String mpath = tileFactory.getMapsFolderPath();
    	String zpath = tileFactory.getZipFilePath();
    	Log.d(TAG, "looking for map at path:" + mpath);
    	if(mpath != null) {
    		Log.d(TAG, "looking for zip map at path:" + zpath);
    		File mappath = new File(mpath);
    		// Only the unpacked folder is removed. If it does not exist, nothing is deleted and
    		// the activity stays open, because finish is called only from deleteDirectory.
    		if(mappath.exists() && mappath.isDirectory()) {
    			Log.d(TAG, "directory exists. delete it");
    			deleteDirectory(mappath);
    		}
    	}
    }
    
    /**
     * Empties each subfolder before deleting it, because File.delete removes only empty
     * directories. finish runs at the end of every call, nested ones included.
     */
    private void deleteDirectory(File directory) {
    	for(File f : directory.listFiles()) {
    		if(f.isDirectory()) {
    			deleteDirectory(f);
    			f.delete();
   		    }
        	else
        		f.delete();
   		}
   		directory.delete();
   		finish();
    }
    
    private void setupMap() {
    	// determine if we should execute a process task or a download task
    	if(tileFactory.isMapInstalled()) {
    		// we are good to just process it
    		TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
	        task.execute();
    	} else {
    		// we will handle this by asking the connectionMode if this operation is allowed
    		boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Map downloading");
    		if(allow) {
    			TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
    			task.execute();
    		}
    	}
    }
    
    @Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result) {
		// Called from a task's onPostExecute on the UI thread, so the view can be updated
		// directly.
		tiledScrollView.setMap(result);
	}


}
