/*
 * Overlays nearby points of interest on a camera preview, using device location plus accelerometer
 * and magnetometer readings. onResume checks for a camera, location and a compass, then starts
 * whichever are present. onPause tears the camera view and listeners down again. Location
 * callbacks store the current position and its magnetic declination, decide whether any point lies
 * within the distance limit, and refresh the startup or error panel. Sensor callbacks smooth the
 * roll and heading through small buffers, hide or show the parent tab bar on landscape rotation,
 * and feed the averaged heading to plotLocations. plotLocations draws only when sensor data, a
 * location and an in-bounds position are all present; the first-run panel is tracked by the
 * "shownArInfo" preference.
 */
package com.zenvevia.amp.lib.map.ar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManagerImpl;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.Arrays;
import java.util.List;

public class ArMapActivity extends AMPActivity implements SensorEventListener, AmpLocationManager.AmpLocationListener {
    private final String TAG = "ArMapActivity";
    /**
     * Sets the length of both smoothing buffers, and also how many heading readings must arrive
     * before haveSensorData turns true.
     */
    public final int BUFFER_SIZE = 10;
    private boolean haveSensorData;
    private boolean haveLocation;
    private List<AmpLocation> locations;
    private Location curLocation;
    private GeomagneticField geoField;
    private FrameLayout mainLayout;
    /**
     * These angles are static and volatile, so every instance writes to the same values and other
     * threads see the latest write.
     */
    public static volatile float direction = 0;
    public static volatile float directionShift = 0;
    public static volatile float inclination = 0;
    private float[] mGData = new float[3];
    private float[] mMData = new float[3];
    private float[] mR = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];
    public static SensorManager sensorMan;
    public static AmpLocationManager locMan;
    private CustomCameraView cv;
    private MainActivity parentActivity;
    private TabHost parentTabs;
    boolean showingMessage;
    boolean firstLaunch;
    private boolean backButtonDisabled = false;
    /**
     * Roll samples up to this count force portrait, so early unsteady readings cannot hide the tab
     * bar.
     */
    private int MIN_ROLL_THRESHOLD = 30;
    private float[] rollBuffer;
    private float lastAverage = 0;
    private int numSensorReadings = 0;

    /**
     * Weight given to each new sample in the low-pass filters. With 0.05, a previous value of 0
     * and a reading of 9.8 become 0.49 after one update.
     */
    public static volatile float kFilteringFactor   = 0.05f;
    /**
     * Filtered accelerometer Z value. Its sign decides whether the magnetometer Z reading is
     * negated before being filtered into inclination.
     */
    public static float aboveOrBelow = 0.0f;

    public static int LANDSCAPE_RIGHT = 1;
    public static int LANDSCAPE_LEFT = 2;
    public static int PORTRAIT = 3;

    private int currentOrientation;
    /**
     * Default limit used when the intent gives no positive maximum distance.
     */
    private float MIN_DISTANCE = 8200;// in meters
    private float minDistanceSetting;

    public float[] directionBuffer;
    public int directionBufferIndex;
    public int rollBufferIndex;
    private int rollCount;
    OrientationEventListener orientationListener;

    boolean hasAllHardware;
    boolean inBounds;
    LinearLayout startupInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate ArMapActivity");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Loads the points of interest once, at creation. getClosestLocationDistance and
        // plotLocations both iterate this list.
        locations = LocationInfoManager.getLocationsWithItemKeywords();
        mainLayout = new FrameLayout(getApplicationContext());
        setContentView(mainLayout);

        // A missing extra reads as 0, so both an absent value and a non-positive value fall back
        // to MIN_DISTANCE (8200 m).
        float dist = this.getIntent().getFloatExtra(NavigationManagerImpl.IEP_AR_MAXIMUM_DISTANCE, 0);
        if(dist > 0){
            this.minDistanceSetting = dist;
        }else{
            this.minDistanceSetting = this.MIN_DISTANCE;
        }

        // The panel is inflated here but only attached later, by showStartupText.
        setupStartupInfoView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        PackageManager pm = getPackageManager();
        // State is reset on every resume, so smoothing, the landscape hold-off and the "have data"
        // flags all start over after a pause.
        hasAllHardware = true;
        haveLocation = false;
        haveSensorData = false;
        rollCount = 0;
        numSensorReadings = 0;
        lastAverage = 0;

        // Each missing feature clears hasAllHardware and skips its setup. showStartupText then
        // reports the hardware warning once a location is known and in bounds.
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            Log.d(TAG, "starting camera");
            startCamera();
        }else{
            hasAllHardware = false;
        }

        if(pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)){
            setupLocationManager();
        }else{
            hasAllHardware = false;
        }

        if(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)){
            setupSensor();
        }else{
            hasAllHardware = false;
        }

        // check if we've shown the first one, then don't anymore
        SharedPreferences settings = this.getSharedPreferences("Ar_Prefs", MODE_PRIVATE);
        // The flag is written only by the start button, so the panel keeps appearing on each
        // resume until the user taps it.
        boolean shownInfo = settings.getBoolean("shownArInfo", false); // if not there, show first start
        if(shownInfo == false){ // we have to explain to them what's going on
           showStartupText();
           Log.d(TAG, "show start up");
        }else{
            showingMessage = false;
        }
    }

    /**
     * Computes the distance to the nearest point of interest
     */
    public float getClosestLocationDistance(Location loc){
        // The search starts at the limit, so the limit itself is returned when no point is closer.
        // With a limit of 8200 and points at 9000 m and 5000 m, the result is 5000. An empty list
        // returns 8200, which updateErrorForLocation treats as out of bounds.
        float closestDistance = minDistanceSetting;
        for(AmpLocation l: locations){
            float distance = loc.distanceTo(l.getLocation());
            if(distance < closestDistance){
                closestDistance = distance;
            }
        }
        return closestDistance;
    }

    public void setupStartupInfoView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        startupInfoView = (LinearLayout) inflater.inflate(R.layout.ar_message,null);
    }

    public void showStartupText(){
        Log.d(TAG, "show startup text");
        SharedPreferences settings = this.getSharedPreferences("Ar_Prefs", MODE_PRIVATE);

        boolean shownInfo = settings.getBoolean("shownArInfo", false);
        boolean displayMessage = false;

        // Without an error, the panel only shows on first use. Otherwise the error text is chosen
        // in priority order: no location, then out of bounds, then missing hardware.
        if(inBounds && hasAllHardware && haveLocation){
            startupInfoView.findViewById(R.id.error_message).setVisibility(View.GONE);
            if(shownInfo == true){
                Log.d(TAG, "shown info before, dont show again");
            }else{
                startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(View.VISIBLE);
                displayMessage = true;
                Log.d(TAG, "have not shown info before");
            }

        } else { // there is an error, and we should show it
            // get the text layer here and change that
            TextView errorView = (TextView) startupInfoView.findViewById(R.id.error_message);
            if(!haveLocation){
                Log.d(TAG, "don't have location yet.");
                errorView.setText("Determining your location...");
            }else if(!inBounds){
                Log.d(TAG, "have an out of bounds location:"+curLocation.getLatitude()+","+curLocation.getLongitude());
                errorView.setText(getResources().getString(R.string.augmented_reality_location_warning));
            }else{
                Log.d(TAG, "missing hardware");
                errorView.setText(getResources().getString(R.string.augmented_reality_hardware_warning));
            }
            startupInfoView.setVisibility(View.VISIBLE);
            startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            displayMessage = true;
        }

        // The click listener is attached again on every call. It replaces the previous listener
        // rather than adding another one.
        setupStartButton();
        if(displayMessage){
            // The parent check keeps the panel from being added twice. If it is already attached,
            // it is raised above the camera view instead.
            if(startupInfoView.getParent() == null){
                Log.d(TAG, "add startupInfoView");
                mainLayout.addView(startupInfoView);
            }else{   
                Log.d(TAG, "view already added");
                  mainLayout.bringChildToFront(startupInfoView);
            }
            showingMessage = true;
        }else{
            // showingMessage is cleared only when the panel was actually attached. Otherwise it
            // keeps its earlier value.
            if(startupInfoView.getParent()!= null){
                Log.d(TAG, "remove startupInfoView");
                mainLayout.removeView(startupInfoView);
                showingMessage = false;
            }
        }

    }

    public void setupStartButton(){
        Button startButton = (Button) startupInfoView.findViewById(R.id.start_ar_button);
        startButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                // Dismissing removes the panel and persists the flag with commit, which writes
                // synchronously. The instructions therefore never show automatically again,
                // although error panels still do.
                mainLayout.removeView(startupInfoView);
                showingMessage = false;
                SharedPreferences settings = getSharedPreferences("Ar_Prefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("shownArInfo", true);
                editor.commit();
            }
        });
    }

    /**
     * Recomputes inBounds from the given location and redraws the panel. On the first run it may
     * call showStartupText twice in a row.
     */
    public void updateErrorForLocation(Location location){
        Log.d(TAG, "start update error for location");
        SharedPreferences settings = this.getSharedPreferences("Ar_Prefs", MODE_PRIVATE);
        boolean shownInfo = settings.getBoolean("shownArInfo", false);
        if(showingMessage == false && shownInfo == false){ // we have to explain to them what's going on
            showStartupText();
        }

        if(startupInfoView != null){
            float closestDistance;
            if(location != null){
                Log.d(TAG,"updating error for location:"+location.getLatitude()+","+location.getLongitude());
                closestDistance = getClosestLocationDistance(location);
                Log.d(TAG,"closest distance is:"+closestDistance);
                // A closest distance equal to the limit also counts as out of bounds. That is
                // always the case when no point is strictly nearer, because
                // getClosestLocationDistance returns the limit itself.
                if(closestDistance >= this.minDistanceSetting){
                    inBounds = false;
                    Log.d(TAG, "out of bounds");
                }else{
                    inBounds = true;
                }
            }else{
                // A null location, such as the first call from setupLocationManager before any
                // fix, counts as out of bounds.
                inBounds = false;
            }
            showStartupText();
        }
    }

    public void startCamera(){
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // get status bar height & tab bar height
        Rect visibleFrame= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // The top of the visible frame is the space the status bar takes.
        int statusHeight= visibleFrame.top;

        // The parent is cast to MainActivity when present. Both parentActivity and parentTabs are
        // set only here, so hideTabBar and showTabBar do nothing when there is no parent.
        parentActivity = (MainActivity) this.getParent();
        int tabHeight;
        if(parentActivity != null){
            parentTabs = parentActivity.getTabHost();
            tabHeight = parentActivity.getTabWidget().getHeight();
        }else{
            // Without a hosting MainActivity, a fixed tab height of 30 is passed to the camera
            // view.
            tabHeight = 30;
        }

        cv = new CustomCameraView(ArMapActivity.this, width, height, statusHeight, tabHeight);
        mainLayout.addView(cv);
    }

    public void stopCamera(){
        // cv is nulled after removal; the sensor and plotting paths check cv for null before using
        // it.
        mainLayout.removeView(cv);
        cv = null;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stopping the camera and unregistering both listeners keeps callbacks from reaching a
        // paused activity. The tab bar is restored so the parent is not left without it.
        stopCamera();
        Log.d(TAG, "doing all my unregistering");
        if(locMan != null)
            locMan.removeUpdates(this);
        // unregister sensors
        if(sensorMan != null)
            sensorMan.unregisterListener(this);
        showTabBar();
    }

    protected void setupLocationManager(){
        locMan = Factory.getLocationManager();
        // Registers this activity for updates, then evaluates bounds right away with whatever
        // curLocation holds, possibly null, so the panel reflects the current state before the
        // first fix.
        locMan.requestLocationUpdates(this, 100, 0, true, true);
        updateErrorForLocation(curLocation);
    }

    protected void setupSensor(){
        // New buffers and zeroed indices on each resume discard older smoothing state. The buffers
        // must exist before registration, because onSensorChanged uses them on the first event.
        directionBuffer = new float[BUFFER_SIZE];
        rollBuffer = new float[BUFFER_SIZE];
        directionBufferIndex = 0;
        rollBufferIndex = 0;
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE); // get Sensor manager
        Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // accelerometer sensor
        Sensor msensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); // magnetic field sensor
        // register sensors
        sensorMan.registerListener(this,gsensor,SensorManager.SENSOR_DELAY_UI);
        sensorMan.registerListener(this,msensor,SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onLocationChanged(Location location){
        if(curLocation == null){
            curLocation = location;
        }
        if(curLocation.getLatitude() == location.getLatitude() && curLocation.getLongitude() == location.getLongitude()){//we're in the same place
        }
        // now, know geomagnetic field in given position, to know angular differences
        geoField = new GeomagneticField(Double.valueOf(location.getLatitude()).floatValue(),Double.valueOf(location.getLongitude()).floatValue(),Double.valueOf(location.getAltitude()).floatValue(), System.currentTimeMillis());
        curLocation = location;
        Log.d(TAG, "current location is " + curLocation);
        // haveLocation is set before the bounds update, so showStartupText can move past the
        // "Determining your location" message.
        haveLocation = true;
        updateErrorForLocation(curLocation);
        plotLocations();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] data;
        
        // Each event updates only its own sensor's vector and filter. Other sensor types return
        // early, so the rotation matrix is never built from them.
        switch(event.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                data = mGData;
                aboveOrBelow = (float) (event.values[2] * kFilteringFactor + aboveOrBelow * (1.0 - kFilteringFactor));
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                data = mMData;
                float reading = event.values[2];
                if(aboveOrBelow > 0){
                    reading *= -1;
                }
                inclination = (float) (reading * kFilteringFactor + inclination * (1.0 - kFilteringFactor));
                break;
            default: return; 
        }
        
        for(int i=0;i<3;i++){
            data[i] = event.values[i];
        }
        
        // The rotation matrix combines the latest stored gravity and magnetic vectors. Until both
        // sensors have reported, one of them is still all zeros.
        SensorManager.getRotationMatrix(mR,mI,mGData,mMData); // get the rotation matrix
        WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The axes are remapped according to the display rotation, so the orientation angles refer
        // to how the screen is currently held.
        if(display.getRotation() == Surface.ROTATION_0){ // portrait mode
            Log.d(TAG, "rotation is 0");
            SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, mR);
        }else if(display.getRotation() == Surface.ROTATION_90){
            Log.d(TAG, "rotation is 90");
            SensorManager.remapCoordinateSystem(mR, 130, SensorManager.AXIS_Z, mR);
        }else{
            Log.d(TAG, "rotation is 270");
            SensorManager.remapCoordinateSystem(mR,SensorManager.AXIS_Y,SensorManager.AXIS_Z,mR);
        }

        SensorManager.getOrientation(mR,mOrientation); // gets the orientation angles in radians
        // 57.2957795 is 180/π, so 1.5708 rad becomes 90 degrees; the cast to int truncates toward
        // zero.
        int roll = (int) (mOrientation[2]*57.2957795f); // converts to degrees
        int pitch = (int) (mOrientation[1]*57.2957795f);
        addRollToAvg(roll);
        rollCount++;
        // During the first 30 roll samples after resume the view is held in portrait, regardless
        // of angle.
        if(rollCount <= MIN_ROLL_THRESHOLD){
            currentOrientation = PORTRAIT;
        }else{
            float avgRoll = getAverageRoll();
            // Offset from 90 degrees to better catch rotations
            if( ((avgRoll >= 80) || (avgRoll <= -80)) && pitch <= 30 && pitch >= -30 ){
                if(currentOrientation == PORTRAIT){
                    Log.d(TAG, "rotated to landscape. roll count is:"+rollCount);
                    // The tab bar is hidden only on the change from portrait, not on every
                    // landscape reading.
                    hideTabBar();
                }
                if(avgRoll >= 80){
                    currentOrientation = LANDSCAPE_RIGHT;
                }else {
                    currentOrientation = LANDSCAPE_LEFT;
                }
            }else{
                if(currentOrientation == LANDSCAPE_RIGHT || currentOrientation == LANDSCAPE_LEFT){
                    Log.d(TAG, "rotated to portrait. rollcount is:"+rollCount);
                }
                // showTabBar runs on every non-landscape reading, not just on the change back.
                showTabBar();
                currentOrientation = PORTRAIT;
            }

        }
        
        direction = (float) (Math.toDegrees(mOrientation[0]));// gets the direction in degrees
        if (geoField != null) {
            // Adding the declination turns the azimuth into true heading. Negative results wrap
            // into 0–360, so an azimuth of −10 with a declination of 3 gives −7, then 353.
            direction += geoField.getDeclination();// converts magnetic north into true north
            
            if (direction < 0) {
                direction = 360 + direction;
            }
            
            addDirectionToAvg(direction);
            // We want to ignore some values, b/c sensor is initially inaccurate
            numSensorReadings++;
            // haveSensorData becomes true on the eleventh reading after resume, counting only
            // readings taken once geoField exists.
            if(numSensorReadings > BUFFER_SIZE){
                haveSensorData = true;
            }else{
                Log.d(TAG, "not enough readings.");
            }
           // Don't plot while pointing too far up or down
           if( (pitch > 30) || (pitch < -30) ){
               if(cv != null) cv.clearLocations();
           }else{
               if(haveSensorData)
                   plotLocations();
           }
        }
    }

    /**
     * Hiding the bars also turns on the back-button confirmation dialog in onKeyDown; showTabBar
     * turns it off again.
     */
    private void hideTabBar(){
        if(parentActivity != null){
            parentActivity.hideStatusBar();
            parentTabs.getTabWidget().setVisibility(View.GONE);
            backButtonDisabled = true;
        }
    }

    private void showTabBar(){
        if(parentActivity != null){
            parentActivity.showStatusBar();
            parentTabs.getTabWidget().setVisibility(View.VISIBLE);
            backButtonDisabled = false;
        }
    }

    /**
     * Adds the new direction to the buffer, keeping track of its index
     */
    public void addDirectionToAvg(float direction){
        float avg = getAverageDirection();
        // A reading more than 15 degrees from the current average clears the buffer and writes the
        // reading at the current index without advancing it, so the average restarts from that
        // single value. For example, with an average of 2, a reading of 359 also triggers a reset.
        if(Math.abs(direction-avg)>15){
            Arrays.fill(directionBuffer, 0);
            directionBuffer[directionBufferIndex]=direction;
        }else{
            directionBuffer[directionBufferIndex]=direction;
            directionBufferIndex++;
            if(directionBufferIndex >= directionBuffer.length){// reset
                directionBufferIndex = 0;
            }
        }

    }

    /**
     * Goes through the circular buffer, and gets the average value of the values in it
     */
    public float getAverageDirection(){
        // total is an int, so each addition is truncated. With 100.6 and 101.7, total becomes 100
        // and then 201, and the integer division 201/2 returns 100.0.
        int total=0;
        int count=0;
        float average = 0;

        for(float val:directionBuffer){
            // Zero entries are treated as empty slots left by a reset, so an exact reading of 0 is
            // ignored as well.
            if(val != 0){
                total+=val;
                count++;
            }
        }

        if(count>0)
            average = total/count;
        return average;
    }

    public void addRollToAvg(float roll){
        float avg = getAverageRoll();
        // Works like addDirectionToAvg: a jump of more than 15 degrees from the average clears the
        // buffer and restarts it from this roll value.
        if(Math.abs(roll-avg)>15){
            Arrays.fill(rollBuffer, 0);
            rollBuffer[rollBufferIndex]=roll;
        }else{
            rollBuffer[rollBufferIndex]=roll;
            rollBufferIndex++;
            if(rollBufferIndex >= rollBuffer.length){// reset
                rollBufferIndex = 0;
            }
        }
    }

    /**
     * Goes through the circular buffer, and gets the average value of the values in it
     */
    public float getAverageRoll(){
        // As with heading, the running sum is an int and the division is integer division, so the
        // average is always a whole number.
        int total=0;
        int count=0;
        float average = 0;
        for(float val:rollBuffer){
            if(val != 0){
                total+=val;
                count++;
            }
        }
        if(count>0)
            average = total/count;
        return average;
    }

    public void plotLocations(){
        // All three flags must hold. inBounds comes from updateErrorForLocation, haveSensorData
        // from enough heading readings, and haveLocation from the first fix.
        if(haveSensorData && haveLocation && inBounds){
            float avg = getAverageDirection();
            // The camera view is refreshed only when the whole-degree average changes, so repeated
            // identical headings are skipped.
            if(avg!=lastAverage){
                lastAverage = avg;
                Log.d(TAG,"average direction:"+avg);
                if(cv !=null)
                    cv.addIfVisible(locations, curLocation, currentOrientation, avg);

            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The dialog appears only while the tab bar is hidden in landscape. Returning true
            // consumes the key, and choosing "Yes" calls finish.
            if(backButtonDisabled){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage("Are you sure you want to exit the app?");
                builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true; // don't exit the app
            }else{
                return super.onKeyDown(keyCode, event);
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }
}
