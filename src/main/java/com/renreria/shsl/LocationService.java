/*
 * Foreground service that turns NMEA RMC sentences from the GPS into a run along a stretch between
 * pay tolls. It tracks which toll detection circle the position is in. It starts a run when
 * leaving an entrance toll, or at once in manual mode. It adds speed over time into distance
 * traveled and average speed, and ends the run on reaching the chosen exit toll. MainActivity
 * binds to it, calls setStart, setExit, setMaxSpeed and setToneAlerts, and polls getSectionParams;
 * the service calls back into the activity for provider changes and the end of a run. Fix handling
 * and the setStart/setExit resets share fields under one lock, and setStart must come first
 * because phase starts at -1.
 */
package com.renreria.shsl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LocationService extends Service implements LocationListener {

    private static final double METERS_PER_DEGREE = 111319.49079327358; // length of one degree of arc along the equator, in meters

    private final int NOTIFICATION_ID = 1;
    private final String NOTIFICATION_CHANNEL_ID = "channel_1";
    private final String NOTIFICATION_CHANNEL_NAME = "channel_1_name";
    private final String NOTIFICATION_CHANNEL_DESC = "channel_1_desc";

    public final IBinder mBinder = new LocalBinder();
    /**
     * Binder for clients in the same process; getService hands back this service instance so
     * MainActivity can call its methods directly.
     */
    public class LocalBinder extends Binder {
        LocationService getService(){
            return LocationService.this;
        }
    }

    private LocationManager mLocationManager;
    private OnNmeaMessageListener mNmeaListener;
    private ToneGenerator toneGenerator;

    private ArrayList<PayToll> mPayTollsDataset;
    private PayToll mCurrentPayToll;
    private PayToll mExit;
    /**
     * Route and distance from origin of the entrance toll, or 0 and 0.0 in manual mode; null until
     * a run starts, and the speed integration in onLocationChangedNmea is skipped while it is
     * null.
     */
    private Pair<Integer, Double> mStartDistance;
    private float mTotalDistance;
    private float mMaxSpeed;
    private float mCurSpeed;
    private float mAvgSpeed;
    private float mDistTraveled;
    private float mDistRemain;
    private float mSuggestedSpeed;

    /**
     * Time in ms of the previous processed fix; setStart sets it to -1 so the first fix of a run
     * only records its time.
     */
    private long utcTimePrev;

    private long mStartUtcTime;

    private boolean mIsAutoEntrance;
    private boolean isPayTollIn;

    private MainActivity mMainActivity;
    private boolean mHasFix;
    private boolean isSpeeding;

    private boolean toneAlertsOn;

    private boolean alertForProvider;
    private boolean isExitReached;

    /**
     * -1 before setStart, where no switch case matches; 0 waiting for the run to start; 1 running.
     * Phase 1 is not left when the exit is reached, so integration goes on until the next
     * setStart.
     */
    private int phase = -1;

    @Override
    public void onCreate() {
        Log.i("shsl", "service created");
        super.onCreate();

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mNmeaListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String nmea, long timestamp) {
                Location location = new Location("nmea");
                // The callback timestamp, in milliseconds, becomes the fix time used for the
                // elapsed-time math in onLocationChangedNmea.
                location.setTime(timestamp);

                String[] nmeaMsg = nmea.split(",");

                // RMC fields by comma position: 2 status (A for a valid fix), 3 and 4 latitude as
                // ddmm.mmmm with N/S, 5 and 6 longitude as dddmm.mmmm with E/W, 7 speed in knots.
                if(nmeaMsg[0].contains("RMC")){

                    if(nmeaMsg[2].equals("A")){
                        mHasFix = true;
                    }
                    else {
                        mHasFix = false;
                    }

                    double lat = 0, lon = 0;
                    float speed = 0;
                    // An empty or short field throws, which stops parsing there; values not yet
                    // assigned stay 0 and the location is still passed on, with mHasFix deciding
                    // whether it is used.
                    try {
                        // Degrees are the leading digits and the rest are minutes divided by 60:
                        // 4807.038 gives 48 + 7.038/60 = 48.1173; longitude uses three degree
                        // digits.
                        lat = Double.parseDouble(nmeaMsg[3].substring(0, 2)) + (Double.parseDouble(nmeaMsg[3].substring(2))/60.0);
                        lon = Double.parseDouble(nmeaMsg[5].substring(0, 3)) + (Double.parseDouble(nmeaMsg[5].substring(3))/60.0);

                        if(nmeaMsg[4].equals("S") || nmeaMsg[4].equals("s"))
                            lat = -lat;

                        if(nmeaMsg[6].equals("W") || nmeaMsg[6].equals("w"))
                            lon = -lon;

                        // Knots times 1.852 gives km/h, e.g. 50 knots is 92.6 km/h; averages and
                        // the max speed are compared in these units.
                        speed = Float.parseFloat(nmeaMsg[7])*1.852f;
                    }
                    catch (NullPointerException | NumberFormatException e){
                    }
                    catch (IndexOutOfBoundsException e){
                    }

                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    location.setSpeed(speed);

                    Log.i("shsl", mHasFix + "");

                    onLocationChangedNmea(location);
                }
            }
        };

        // Tapping the foreground notification reopens MainActivity.
        Intent resultIntent = new Intent(this, MainActivity.class);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent,  0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.shsl_notification)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.return_to_app))
                .setContentIntent(resultPendingIntent);

        Notification notification = builder.build();

        // From Android O a notification must belong to a registered channel, so the channel is
        // created before startForeground posts it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_DESC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // MainActivity starts this service with startForegroundService on Android O and later,
        // which requires this call shortly after start.
        startForeground(NOTIFICATION_ID, notification);

        // Reads the whole pay_tolls_json asset in 512-char chunks and parses it once into the toll
        // list; a failure is only printed and leaves the list null.
        try (InputStream is = getAssets().open("pay_tolls_json");
             BufferedReader buf = new BufferedReader(new InputStreamReader(is))) {
            char[] cbuf = new char[512];
            StringBuilder sb = new StringBuilder();
            int count;
            while ((count = buf.read(cbuf, 0, 512)) != -1){
                sb.append(cbuf, 0, count);
            }

            if (mPayTollsDataset == null){
                mPayTollsDataset = PayToll.getAllFromJson(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created once and released in onDestroy; plays the short pips for run start, end and
        // speeding.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Removing first keeps repeated start commands from registering the NMEA listener twice;
        // MainActivity sends one on every onStart and again after a permission grant.
        mLocationManager.removeNmeaListener(mNmeaListener);

        // Without location permission this throws SecurityException, which is ignored; the start
        // command sent after the permission is granted registers again.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            mLocationManager.addNmeaListener(mNmeaListener);
        }
        catch (SecurityException | IllegalArgumentException e){
        }

        // Remembered so setReference can pass the provider state to an activity that binds later.
        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            alertForProvider = true;
        }else {
            alertForProvider = false;
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both location listeners, frees the tone generator and removes the foreground
        // notification.
        mLocationManager.removeUpdates(this);
        mLocationManager.removeNmeaListener(mNmeaListener);
        toneGenerator.release();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only GPS provider changes are forwarded, and only while an activity is bound.
        if(provider.equals(LocationManager.GPS_PROVIDER) && mMainActivity != null){
            mMainActivity.providerEnabled();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if(provider.equals(LocationManager.GPS_PROVIDER) && mMainActivity != null){
            mMainActivity.providerDisabled();
        }
    }

    private void onLocationChangedNmea(Location location){

        Log.i("shsl", location.getTime() + " " + location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed());

        synchronized (this){ // guards against concurrent setStart/setExit calls

            // Fixes are dropped without a valid RMC status, or while the bound activity reports
            // GPS disabled; with no activity bound they are still processed.
            if((mMainActivity == null || mMainActivity.isGPSenabled) && mHasFix){

                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                long utcTime = location.getTime();

                // When outside, the first toll in dataset order whose detection circle holds the
                // position becomes current; when inside, only leaving the current toll is checked.
                // mCurrentPayToll keeps its value after leaving, which phase 0 relies on.
                search_pay_tolls:{
                    if(!isPayTollIn){
                        for(PayToll payToll : mPayTollsDataset){
                            // Squared distance in square meters is compared with the squared
                            // radius, so no square root is needed and detectionRadius is in
                            // meters.
                            if(distance2(loc, payToll.location) <= (payToll.detectionRadius*payToll.detectionRadius)){
                                mCurrentPayToll = payToll;
                                isPayTollIn = true;

                                // Entering the circle of the chosen exit, matched by id, flags the
                                // end for phase 1 on this same fix.
                                if(mExit != null && mCurrentPayToll.id.equals(mExit.id)){
                                    isExitReached = true;
                                }

                                break search_pay_tolls;
                            }
                        }
                    }
                    else{
                        if(distance2(loc, mCurrentPayToll.location) > (mCurrentPayToll.detectionRadius*mCurrentPayToll.detectionRadius)){
                            isPayTollIn = false;
                        }
                    }
                }

                switch (phase){

                    // Auto mode starts the run on the first fix outside a toll after having been
                    // inside one, taking that toll as the entrance; manual mode starts on the
                    // first valid fix with a zero start distance.
                    case 0:
                        if(mIsAutoEntrance){
                            if(!isPayTollIn && mCurrentPayToll != null){
                                phase = 1;
                                mStartDistance = new Pair<>(mCurrentPayToll.route, mCurrentPayToll.distanceFromOrigin);
                                mStartUtcTime = location.getTime();
                                // Replaces the -1 values set by setStart so integration starts
                                // from zero.
                                mAvgSpeed = 0;
                                mDistTraveled = 0;

                                if(toneAlertsOn){
                                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 120);
                                }
                            }
                        }
                        else{
                            phase = 1;
                            mStartDistance = new Pair<>(0, 0.0);
                            mStartUtcTime = location.getTime();
                            mAvgSpeed = 0;
                            mDistTraveled = 0;
                        }
                        break;

                    case 1:
                        if(mIsAutoEntrance){
                            // The end is reported once: isExitReached and mExit are cleared so
                            // later fixes do not report it again.
                            if(isExitReached){
                                isExitReached = false;
                                mTotalDistance = -1;
                                mExit = null;
                                if(mMainActivity != null){
                                    mMainActivity.declareEnd(mAvgSpeed, isSpeeding);
                                }
                                if(toneAlertsOn){
                                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 120);
                                }
                            }
                            else if(mExit != null && mTotalDistance == -1){
                                // Same route takes the difference of distances from origin, e.g.
                                // 12.5 and 40.0 give 27.5; different routes take the sum of
                                // absolute values, e.g. 12.5 and 8.0 give 20.5, in the units of
                                // mDistTraveled.
                                if(mStartDistance.first == mExit.route){
                                    mTotalDistance = (float) Math.abs(mStartDistance.second - mExit.distanceFromOrigin);
                                }
                                else{
                                    mTotalDistance = (float) (Math.abs(mStartDistance.second) + Math.abs(mExit.distanceFromOrigin));
                                }
                            }
                        }
                        break;

                }

                mCurSpeed = location.getSpeed();

                if(mStartDistance != null){

                    if(utcTimePrev != -1){

                        // Milliseconds to hours: a 1000 ms step is 0.000278 h, so 90 km/h adds
                        // 0.025 km; the average is distance traveled over hours since the start
                        // fix.
                        float deltaT = ((utcTime - utcTimePrev)/3600f/1000f);
                        float totT = ((utcTime - mStartUtcTime)/3600f/1000f);
                        mDistTraveled += mCurSpeed*deltaT;
                        mAvgSpeed = mDistTraveled/totT;
                        // The tone plays once when the average first rises above the limit; the
                        // flag clears when it drops back to or below it, so a later rise alerts
                        // again.
                        if(!isSpeeding && (mAvgSpeed > mMaxSpeed)){
                            if(toneAlertsOn){
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP);
                            }
                            isSpeeding = true;
                        }
                        else if(isSpeeding && (mAvgSpeed <= mMaxSpeed)){
                            isSpeeding = false;
                        }
                    }

                    // Set on the first fix of a run as well, so the next fix has a time step.
                    utcTimePrev = utcTime;

                    // Remaining distance is -1 when no exit total is known or the distance
                    // traveled already exceeds it.
                    if(mTotalDistance != -1){
                        mDistRemain = mTotalDistance - mDistTraveled;
                        if(mDistRemain < 0)
                            mDistRemain = -1;
                    }
                    else{
                        mDistRemain = -1;
                    }

                    if(mDistRemain > 0){
                        // Speed for the rest of the way that makes the distance-weighted mean of
                        // current average and suggestion equal the limit: max 100, total 50,
                        // average 110 over 20 with 30 left gives (5000 - 2200) / 30 = 93.3.
                        float suggestedSpeed = (mMaxSpeed*mTotalDistance - mAvgSpeed*mDistTraveled)/mDistRemain;

                        // Kept only when positive and below the current average; -1 means the
                        // average is not above what is needed, and 0 means no positive speed over
                        // the rest brings the mean down to the limit.
                        if(suggestedSpeed > 0 && suggestedSpeed < mAvgSpeed){
                            mSuggestedSpeed = suggestedSpeed;
                        }
                        else if(suggestedSpeed >= mAvgSpeed){
                            mSuggestedSpeed = -1;
                        }
                        else{
                            mSuggestedSpeed = 0;
                        }
                    }
                    else{
                        mSuggestedSpeed = -1;
                    }
                }
            }
        }
    }

    /**
     * Called on binding; pushes the last known GPS provider state at once so the activity can show
     * its dialog.
     */
    public void setReference(MainActivity mainActivity){
        mMainActivity = mainActivity;

        if(alertForProvider){
            mainActivity.providerDisabled();
        }
        else{
            mainActivity.providerEnabled();
        }
    }

    public void clearReference(){
        mMainActivity = null;
    }

    /**
     * Resets a run and moves phase from -1 or 1 to 0; the -1 values read as no data in
     * getSectionParams.
     */
    public void setStart(boolean isAutoEntrance){
        synchronized (this){
            Log.i("shsl", "set start");
            mIsAutoEntrance = isAutoEntrance;
            mExit = null;
            mCurSpeed = 0;
            mAvgSpeed = -1;
            mDistTraveled = -1;
            mTotalDistance = -1;
            mDistRemain = -1;
            mSuggestedSpeed = -1;
            mStartDistance = null;

            utcTimePrev = -1;
            phase = 0;

            mCurrentPayToll = null;
            isPayTollIn = false;
        }
    }

    /**
     * A negative position clears the exit; otherwise it indexes mPayTollsDataset, and the total
     * distance is recomputed on the next fix in phase 1.
     */
    public void setExit(int datasetPosition){
        synchronized (this){
            mExit = null; // clears any previously selected exit
            if(datasetPosition > -1){
                mExit = mPayTollsDataset.get(datasetPosition);
            }
            mTotalDistance = -1;
        }
    }

    public void setMaxSpeed(float maxSpeed) {
        mMaxSpeed = maxSpeed;
    }

    public void setToneAlerts(boolean toneAlerts){
        toneAlertsOn = toneAlerts;
    }

    /**
     * Snapshot for display: speeds in km/h, distances in the units of mDistTraveled, and -1 where
     * a value is not available.
     */
    public Bundle getSectionParams(){
        Bundle bundle = new Bundle();

        bundle.putFloat("cur_speed", mCurSpeed);
        bundle.putFloat("avg_speed", mAvgSpeed);
        bundle.putFloat("sug_speed", mSuggestedSpeed);
        bundle.putFloat("dist_rem", mDistRemain);
        bundle.putFloat("dist_trav", mDistTraveled);
        bundle.putBoolean("fix", mHasFix);
        bundle.putBoolean("speeding", isSpeeding);

        return bundle;
    }

    /**
     * Flat approximation where longitude degrees shrink by the cosine of the origin latitude;
     * 0.001 degrees of latitude is 111.3 m, returned as about 12392 square meters.
     */
    private double distance2(LatLng origin, LatLng point){
        double x = (point.longitude - origin.longitude) * METERS_PER_DEGREE * Math.cos((origin.latitude * Math.PI)/180);
        double y = (point.latitude - origin.latitude) * METERS_PER_DEGREE;

        return (x*x) + (y*y);
    }

    private void soundNotification(){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
