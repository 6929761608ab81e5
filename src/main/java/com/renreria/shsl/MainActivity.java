/*
 * Hosts the app's fragments and ties them to LocationService: onStart starts and binds the
 * service, onStop unbinds, and onDestroy stops it only when the activity is finishing. Once bound,
 * the service gets this activity through setReference and calls back providerEnabled,
 * providerDisabled and declareEnd. A run's end report is shown at once while the activity is
 * resumed; otherwise it is parked in static fields and shown on the next onResume. Back presses
 * need a confirming second press at the root and on the back-stack entry named started.
 */
package com.renreria.shsl;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private final int MY_PERMISSIONS_REQUEST = 1;

    public LocationService mLocationService;

    private ServiceConnection connection;
    private boolean isServiceConnected;

    private AlertDialog providerAlertDialog;

    /**
     * True between onResume and onPause; declareEnd uses it to choose between showing the report
     * now and deferring it.
     */
    private static boolean isInForeground;

    private Snackbar info;
    private TextView infoTextView;

    /**
     * Report deferred by declareEnd and consumed in onResume; static so it outlives the activity
     * instance that received it.
     */
    private static boolean shouldReportEnd = false;
    private static float avgSpeed;
    private static boolean isSpeeding;

    /**
     * Last GPS provider state pushed by the service; LocationService drops fixes while it is
     * false.
     */
    public boolean isGPSenabled;

    public void providerEnabled(){
        isGPSenabled = true;
    }

    public void providerDisabled(){
        isGPSenabled = false;
        alertForProvider();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the process was recreated the run is gone, so the saved fragments are not restored.
        boolean isNewProcess = savedInstanceState != null && savedInstanceState.getInt("my_pid", -1) != android.os.Process.myPid();
        // The pid saved in onSaveInstanceState differs after the process was recreated; a bundle
        // without it reads -1 and also counts as new.
        super.onCreate(isNewProcess ? null : savedInstanceState);
        setContentView(R.layout.activity_main);

        // onServiceConnected hands this activity to the service, which answers right away with the
        // provider state; onServiceDisconnected runs when the service's process goes away
        // unexpectedly.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mLocationService = ((LocationService.LocalBinder)iBinder).getService();
                mLocationService.setReference(MainActivity.this);
                isServiceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mLocationService.clearReference();
                mLocationService = null;
                isServiceConnected = false;
            }
        };

        createProviderAlertDialog();

        // Keep-screen-on follows the screen_on preference and is applied on each creation.
        boolean keepScreenOn = getSharedPreferences("shsl", MODE_PRIVATE).getBoolean("screen_on", false);
        if(keepScreenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Adds the start fragment only on a fresh launch; a restore in the same process keeps its
        // saved fragments.
        if(savedInstanceState == null || isNewProcess){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FragmentStart frag = new FragmentStart();
            transaction.add(R.id.container, frag, "start").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starting before binding keeps the service running on its own after unbind; the service
        // re-registers its listeners on each start request.
        startLocationService();
        // True when the bind request was accepted, before onServiceConnected has run.
        isServiceConnected = bindService(new Intent(getApplicationContext(), LocationService.class), connection, BIND_ABOVE_CLIENT);

        // Without permission the service's location request fails; onRequestPermissionsResult
        // starts it again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding a connection that was not bound would throw; a pending binding is unbound too.
        if(connection != null && isServiceConnected){
            unbindService(connection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        if(shouldReportEnd){
            shouldReportEnd = false;
            reportEnd(avgSpeed, isSpeeding);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startLocationService();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.allow_location);
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.settings){

            Fragment fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(fragment, "settings").commit();

        }
        else if(id == R.id.help){

            // The tag check keeps repeated taps from stacking help screens; it goes on the back
            // stack so Back removes it.
            if(getSupportFragmentManager().findFragmentByTag("help") == null){
                Fragment fragment = new FragmentHelp();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.in_from_top, R.anim.out_to_bottom, R.anim.in_from_bottom, R.anim.out_to_top);
                transaction.add(R.id.container, fragment, "help").addToBackStack(null).commit();
            }
        }
        else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate tell a same-process restore from one after the process was killed.
        outState.putInt("my_pid", android.os.Process.myPid());
    }

    @Override
    protected void onDestroy() {
        // Stops the service only when leaving for good, not on a configuration change.
        if(isFinishing()){
            stopService(new Intent(getApplicationContext(), LocationService.class));
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        int bsCount = getSupportFragmentManager().getBackStackEntryCount();

        // At the root, the first Back shows a snackbar and a second press while it is still
        // visible finishes the activity.
        if(bsCount == 0){

            if(info != null && info.isShown()){
                finish();
            }
            else{
                info = Snackbar.make(findViewById(R.id.container), R.string.press_back_again_to_exit_app, Snackbar.LENGTH_SHORT);
                info.show();
            }
        }
        else {

            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(bsCount - 1);
            String name = backEntry.getName();

            // On the started entry, a confirmed press pops it and clears info, so the next Back
            // asks again.
            if (name != null && name.equals("started")) {

                if (info != null && info.isShown()) {
                    super.onBackPressed();
                    info = null;
                } else {
                    info = Snackbar.make(findViewById(R.id.container), R.string.press_back_again_to_start_over, Snackbar.LENGTH_SHORT);
                    infoTextView = info.getView().findViewById(android.support.design.R.id.snackbar_text);
                    // Lets the longer start-over message wrap up to four lines.
                    infoTextView.setMaxLines(4);
                    info.show();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the dialog built in createProviderAlertDialog; its Settings button opens the system
     * location settings.
     */
    public void alertForProvider(){
        if(providerAlertDialog != null){
            providerAlertDialog.show();
        }
    }

    private void createProviderAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enable_gps);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(viewIntent);
            }
        });
        providerAlertDialog = builder.create();
    }

    private void startLocationService(){
        Intent intent = new Intent(getApplicationContext(), LocationService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(intent);
        }
        else {
            startService(intent);
        }
    }

    /**
     * Called by the service at the end of a run; while the activity is not resumed the values are
     * stored statically for onResume.
     */
    public void declareEnd(float avgSpeed, boolean isSpeeding){
        if(isInForeground){
            reportEnd(avgSpeed, isSpeeding);
        }
        else{
            shouldReportEnd = true;
            MainActivity.avgSpeed = avgSpeed;
            MainActivity.isSpeeding = isSpeeding;
        }
    }

    private void reportEnd(float avgSpeed, boolean isSpeeding){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ReportFragment frag = new ReportFragment();
        Bundle  args = new Bundle();
        args.putFloat("avg_speed", avgSpeed);
        if(isSpeeding){
            // An alert background marks a run that ended with the average above the limit.
            args.putInt("background_id", R.drawable.bg_square_alert);
        }
        else{
            args.putInt("background_id", R.drawable.bg_square_primary);
        }
        frag.setArguments(args);
        // Added without a container; commitAllowingStateLoss lets the transaction go through even
        // if state was already saved.
        transaction.add(frag, null).commitAllowingStateLoss();
    }
}
