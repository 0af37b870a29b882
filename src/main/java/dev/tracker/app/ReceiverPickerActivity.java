/*
 * Lets the user find a sensor receiver over Bluetooth LE or Wi-Fi and start a monitored connection
 * to it. Without extras the activity shows two transport buttons, and each one opens a new
 * instance in discovery mode for its transport. A discovery page scans, either BLE filtered by
 * service UUID or Wi-Fi SSIDs matching a name pattern. It fills three parallel lists shown through
 * an ArrayAdapter, and on a tap it hands the choice to ReceiverClient, starts MonitoringService,
 * waits for it to be ready and then verifies the link on a background thread. Each attempt takes
 * an id from the attempt counter, and the polling, Wi-Fi and verification steps drop their results
 * once that id is stale.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReceiverPickerActivity extends LocalizedActivity
{
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult branch on them, so each must stay distinct.
     */
    private static final int ENABLE = 9302, PERMISSIONS = 9301, WIFI = 9303, WIFI_PERMISSIONS = 9304;
    /**
     * Static, so the Wi-Fi scan pacing it records is shared by every instance of this activity for
     * the life of the process, including the separate Bluetooth and Wi-Fi pages.
     */
    private static final WifiDiscoveryPolicy WIFI_DISCOVERY = new WifiDiscoveryPolicy();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread for verifyConnection, so verifications run one at a time off the main
     * thread. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * addresses, names and labels are parallel: index i in each describes list row i. labels is
     * the adapter's backing list, so all three must change together and be followed by
     * notifyDataSetChanged. In Wi-Fi mode all three hold the SSID.
     */
    private final List<String> addresses = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private RadioButton bluetooth,wifi;
    private RadioGroup transport;
    private ImageView emptyImage;
    private TextView status;
    private ProgressBar progress;
    private Button action,disconnect;
    private ReceiverClient client;
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    private ReceiverWifiConnection wifiLease;
    private BroadcastReceiver wifiScanReceiver;
    private String wifiTarget;
    private AlertDialog connectionDialog;
    /**
     * visible is true between onResume and onStop and gates scans and callbacks. discoveryPage is
     * fixed in onCreate from the intent extras. initialSearch lets onResume start scanning only on
     * the first resume. waitingWifi is true while a ReceiverWifiConnection is pending for the
     * current attempt.
     */
    private boolean visible, discoveryPage, initialSearch=true, waitingWifi, returningWifi;
    private boolean updatingMode;
    /**
     * Incremented by each new connection and by each cancel. Posted callbacks capture the value
     * and give up once it has moved on. It is volatile because verifyConnection reads it on the
     * executor thread.
     */
    private volatile int attempt;
    /**
     * True while a connection attempt is in progress. List taps, searches and the Wi-Fi retry loop
     * are ignored while it is set.
     */
    private boolean busy;
    /**
     * Held as one Runnable instance so that removeCallbacks can find and cancel the pending retry.
     */
    private final Runnable retryWifi = this::retryWifiScan;
    /**
     * Posted by beginConnection with a 30 s limit for BLE or 60 s for Wi-Fi. cancelAttempt runs
     * first and sets its own status text, which this then overwrites with the no-response message.
     */
    private final Runnable deadline=()->{cancelAttempt();status.setText(AppLanguage.tr(R.string.ui_device_didnt_respond_try_connecting_again));};
    private String observedConnection="";
    /**
     * Polls once a second while visible and refreshes the cancel button. If a BLE scan is running
     * but Bluetooth has been switched off, it stops the scan and calls search again, which then
     * shows the Bluetooth-off prompt. A SecurityException only stops the scan. It reschedules
     * itself until onStop removes it.
     */
    private final Runnable connectionUi=new Runnable()
    {   @Override public void run()
        {   if(!visible||isDestroyed())return;
            refreshDisconnect();
            String current=ReceiverClient.connectionStatus(ReceiverPickerActivity.this);
            if(scan!=null)try
            {   BluetoothManager manager=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
                if(manager==null||manager.getAdapter()==null||!manager.getAdapter().isEnabled()){stopScan();search();}
            }
            catch(SecurityException e){stopScan();}
            // Outside an attempt the last seen status is recorded here. During an attempt,
            // setBusy(false, …) records it when the attempt ends.
            if(!busy)observedConnection=current;
            handler.postDelayed(this,1000);
        }
    };

    @Override protected void onCreate(Bundle state)
    {
        // In the code shown, client is used only by verifyConnection to fetch the receiver
        // configuration.
        super.onCreate(state);UiKit.configureSystemBars(this);client=new ReceiverClient(this);
        // Either extra turns this instance into a discovery page. Without both, it is the
        // transport chooser.
        discoveryPage=getIntent().getBooleanExtra("bluetooth_picker",false)||getIntent().getBooleanExtra("wifi_picker",false);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFFFFFFFF);
        // The back arrow cancels any attempt before finishing, the same as the system back press.
        root.addView(UiKit.topBar(this,discoveryPage?AppLanguage.tr(getIntent().getBooleanExtra("bluetooth_picker",false)?R.string.ui_bluetooth_connection:R.string.ui_wi_fi_connection):AppLanguage.tr(R.string.ui_sensor),v->{cancelAttempt();finish();}));
        ImageButton search=UiKit.iconButton(this,R.drawable.ic_refresh_24,UiKit.INK,UiKit.RIPPLE,false);
        search.setContentDescription(AppLanguage.tr(R.string.ui_search_again));if(Build.VERSION.SDK_INT>=26)search.setTooltipText(AppLanguage.tr(R.string.ui_search_again));
        search.setOnClickListener(v->{if(!busy)if(bluetooth.isChecked())search();else connectWifi();});
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(20),dp(12),dp(20),dp(16));
        root.addView(page,new LinearLayout.LayoutParams(-1,0,1));
        emptyImage=new ImageView(this);emptyImage.setImageResource(R.drawable.device_v2);emptyImage.setAlpha(.45f);emptyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);emptyImage.setContentDescription(AppLanguage.tr(R.string.ui_no_sensor_connected));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,dp(160));ip.bottomMargin=dp(32);page.addView(emptyImage,ip);
        transport=new RadioGroup(this);transport.setOrientation(RadioGroup.VERTICAL);bluetooth=new RadioButton(this);bluetooth.setId(View.generateViewId());bluetooth.setText(AppLanguage.tr(R.string.ui_connect_via_bluetooth));bluetooth.setMinHeight(dp(52));wifi=new RadioButton(this);wifi.setId(View.generateViewId());wifi.setText(AppLanguage.tr(R.string.ui_connect_via_wi_fi));wifi.setMinHeight(dp(52));bluetooth.setButtonDrawable(null);wifi.setButtonDrawable(null);styleTransport(bluetooth,android.R.drawable.stat_sys_data_bluetooth);styleTransport(wifi,R.drawable.ic_wifi_24);transport.addView(bluetooth,new RadioGroup.LayoutParams(-1,-2));RadioGroup.LayoutParams wp=new RadioGroup.LayoutParams(-1,-2);wp.topMargin=dp(8);transport.addView(wifi,wp);page.addView(transport);
        // Inserted at index 1, just below the empty-state image. It is hidden on the chooser page.
        status=UiKit.text(this,"",14,UiKit.INK,false);status.setVisibility(discoveryPage?View.VISIBLE:View.GONE);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);status.setPadding(0,dp(12),0,dp(16));page.addView(status,1);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setVisibility(View.GONE);page.addView(progress,new LinearLayout.LayoutParams(-1,dp(4)));
        ListView list=new ListView(this);list.setDividerHeight(1);adapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,labels);list.setAdapter(adapter);
        // In BLE mode the row's address is used. In Wi-Fi mode the row's SSID becomes wifiTarget,
        // the previously selected receiver address is reused, and the SSID becomes the label.
        list.setOnItemClickListener((p,v,i,d)->{if(!busy)if(bluetooth.isChecked())connectBle(addresses.get(i),names.get(i));else{wifiTarget=names.get(i);beginConnection(false,ReceiverClient.selectedAddress(this),wifiTarget);}});
        page.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        action=new Button(this);action.setAllCaps(false);action.setMinHeight(dp(48));page.addView(action);
        // Behaves like back: it cancels any attempt and closes the page. Its text is replaced by
        // Cancel whenever refreshDisconnect runs.
        disconnect=new Button(this);disconnect.setAllCaps(false);disconnect.setText(AppLanguage.tr(R.string.ui_disconnect_receiver));disconnect.setMinHeight(dp(48));disconnect.setOnClickListener(v->{cancelAttempt();finish();});page.addView(disconnect);
        setContentView(root);
        // The radio buttons never switch mode on this page; each one opens a new discovery-page
        // instance for its transport.
        bluetooth.setOnClickListener(v->startActivity(new Intent(this,ReceiverPickerActivity.class).putExtra("bluetooth_picker",true)));wifi.setOnClickListener(v->startActivity(new Intent(this,ReceiverPickerActivity.class).putExtra("wifi_picker",true)));
        action.setVisibility(View.GONE);
        // On a discovery page the matching radio button is checked even though the group is
        // hidden. The rest of the class uses bluetooth.isChecked() to tell the two modes apart.
        if(discoveryPage){transport.setVisibility(View.GONE);emptyImage.setVisibility(View.GONE);(getIntent().getBooleanExtra("bluetooth_picker",false)?bluetooth:wifi).setChecked(true);ImageView head=new ImageView(this);head.setImageResource(bluetooth.isChecked()?android.R.drawable.stat_sys_data_bluetooth:R.drawable.ic_wifi_24);head.setColorFilter(UiKit.ACCENT);head.setPadding(dp(18),dp(18),dp(18),dp(18));page.addView(head,0,new LinearLayout.LayoutParams(-1,dp(80)));}
        styleCommand(action,true);styleCommand(disconnect,false);
    }
    /**
     * The chooser closes itself once a receiver is connected. A discovery page cancels any
     * attempt, which also stops monitoring, and starts its first scan only on the first resume.
     * Later resumes rely on onActivityResult or the buttons.
     */
    @Override protected void onResume(){super.onResume();visible=true;handler.removeCallbacks(connectionUi);handler.post(connectionUi);if(!discoveryPage&&ReceiverClient.isConnected(this)){finish();return;}if(discoveryPage&&initialSearch){initialSearch=false;cancelAttempt();if(bluetooth.isChecked())search();else chooseWifi();}}
    /**
     * Scans and the Wi-Fi receiver never outlive visibility, and the once-a-second poll stops as
     * well.
     */
    @Override protected void onStop(){visible=false;handler.removeCallbacks(connectionUi);stopScan();super.onStop();}
    /**
     * A Wi-Fi lease handed to monitoring through retainForMonitoring outlives the activity; any
     * other lease is closed. Removing all handler messages also drops pending deadline, retry and
     * polling posts.
     */
    @Override protected void onDestroy(){if(busy)cancelAttempt();stopScan();if(wifiLease!=null){wifiLease.setObserver(null);if(!wifiLease.retainedForMonitoring())wifiLease.close();}handler.removeCallbacksAndMessages(null);executor.shutdownNow();super.onDestroy();}
    @Override public void onBackPressed(){cancelAttempt();super.onBackPressed();}
    /**
     * Bumping attempt first makes any in-flight polling, Wi-Fi observer or verification result
     * stale. It then tears down the dialog, an unretained lease, the monitoring service and the
     * client. It leaves a search-again button whose target depends on the mode.
     */
    private void cancelAttempt(){attempt++;handler.removeCallbacks(deadline);stopScan();waitingWifi=false;if(connectionDialog!=null){connectionDialog.dismiss();connectionDialog=null;}if(wifiLease!=null&&!wifiLease.retainedForMonitoring())wifiLease.close();MonitoringService.stopForUser(this);ReceiverClient.stop();setBusy(false,AppLanguage.tr(R.string.ui_connection_canceled));action.setVisibility(discoveryPage?View.VISIBLE:View.GONE);action.setText(AppLanguage.tr(R.string.ui_search_again));action.setOnClickListener(v->{if(bluetooth.isChecked())search();else chooseWifi();});refreshDisconnect();}

    /**
     * Scans for BLE receivers for 12 s. The guards run in order: permissions (BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT from API 31, fine location before that), an adapter present, the adapter
     * enabled, then location services on before API 31. Each failing guard shows a message,
     * usually rewires the action button to fix the problem, and returns without scanning.
     */
    private void search()
    {   if(busy||!visible)return;
        stopScan();emptyImage.setVisibility(View.GONE);action.setVisibility(View.VISIBLE);action.setText(AppLanguage.tr(R.string.ui_search_again));
        // All three lists are cleared before the checks, so a failed guard leaves an empty list.
        action.setOnClickListener(v->search());addresses.clear();names.clear();labels.clear();adapter.notifyDataSetChanged();String[] need=Build.VERSION.SDK_INT>=31?new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}:new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // If any one permission is missing, the whole set is requested. onRequestPermissionsResult
        // calls search again once all are granted.
        for(String p:need)if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED){status.setText(AppLanguage.tr(R.string.ui_bluetooth_scan_permission_missing));requestPermissions(need,PERMISSIONS);return;}
        BluetoothManager manager=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);BluetoothAdapter adapter=manager==null?null:manager.getAdapter();
        if(adapter==null){status.setText(AppLanguage.tr(R.string.ui_bluetooth_le_unavailable_on_this_phone));return;}
        // The enable request returns with the ENABLE code, and onActivityResult searches again
        // only on RESULT_OK.
        if(!adapter.isEnabled()){status.setText(AppLanguage.tr(R.string.ui_bluetooth_is_off));action.setText(AppLanguage.tr(R.string.ui_turn_on_bluetooth));action.setOnClickListener(v->startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),ENABLE));return;}
        // Sensors already connected over GATT do not advertise, so list them directly.
        for(BluetoothDevice connected:manager.getConnectedDevices(BluetoothProfile.GATT))
        {   String n=connected.getName();if(n!=null&&n.startsWith("VZ"))addDevice(connected.getAddress(),n,AppLanguage.tr(R.string.ui_bluetooth_connected_check_sensor));}
        // Before API 31, BLE scans need location services on. This is checked after the connected
        // devices are listed, so those rows stay visible when the method returns here.
        if(Build.VERSION.SDK_INT<31){LocationManager l=(LocationManager)getSystemService(LOCATION_SERVICE);if(l==null||!(l.isProviderEnabled(LocationManager.GPS_PROVIDER)||l.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){status.setText(AppLanguage.tr(R.string.ui_turn_on_android_location_to_scan_for_bluetooth_devices));action.setText(AppLanguage.tr(R.string.ui_location));action.setOnClickListener(v->startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));return;}}
        scanner=adapter.getBluetoothLeScanner();if(scanner==null){status.setText(AppLanguage.tr(R.string.ui_bluetooth_scan_unavailable));return;}
        // Scan callbacks arrive off the main thread, so both post to the handler. The scan==this
        // check drops events from a callback that stopScan has since cleared or replaced.
        scan=new ScanCallback()
        {   @Override public void onScanResult(int callbackType,ScanResult result)
            {   handler.post(()->{if(scan==this&&visible)addDevice(result.getDevice().getAddress(),result.getScanRecord()==null?null:result.getScanRecord().getDeviceName(),result.getRssi()+" dBm");});}
            @Override public void onScanFailed(int code)
            {   handler.post(()->{if(scan==this){stopScan();status.setText(AppLanguage.tr(R.string.ui_bluetooth_scan_unavailable_2)+code+AppLanguage.tr(R.string.ui_try_scanning_again));}});}
        };
        // The filter matches only advertisements carrying this service UUID. stopSearch ends the
        // scan after 12 s, and any earlier stopScan removes that timer.
        try
        {   scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("9d7a0001-6b7d-4c5a-9c4e-565a41474f4e"))).build())
            ,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),scan);progress.setVisibility(View.VISIBLE);status.setText(AppLanguage.tr(R.string.ui_searching_for_receivers));handler.postDelayed(stopSearch,12000);refreshDisconnect();
        }catch(SecurityException|IllegalStateException e){stopScan();status.setText(AppLanguage.tr(R.string.ui_bluetooth_access_denied_check_permissions));}
    }
    /**
     * Example: an advertisement from one address with a null name and an RSSI of -67 adds a row
     * with the generic receiver name and "· -67 dBm". The same values again return without
     * notifying, and a later -70 replaces that row's label in place.
     */
    private void addDevice(String address,String advertised,String signal)
    {   int index=addresses.indexOf(address);String name=advertised==null?AppLanguage.tr(R.string.ui_receiver):advertised;
        String label=signal==null?name:name+" · "+signal;
        // Devices are keyed by address, so repeated advertisements update one row. The adapter is
        // only notified on an add or a name or label change.
        if(index<0){addresses.add(address);names.add(name);labels.add(label);}
        else if(!name.equals(names.get(index))||!label.equals(labels.get(index))){names.set(index,name);labels.set(index,label);}
        else return;adapter.notifyDataSetChanged();
    }
    /**
     * Both fields are cleared before the platform stopScan call, so any result already posted for
     * the old callback fails its scan==this check. It also cancels the 12 s stop timer and the
     * Wi-Fi retry, and unregisters the Wi-Fi receiver, which ends the retry loop. Progress and the
     * action button are left alone during an attempt.
     */
    private void stopScan()
    {   handler.removeCallbacks(retryWifi);handler.removeCallbacks(stopSearch);ScanCallback old=scan;scan=null;BluetoothLeScanner old2=scanner;scanner=null;if(old2!=null&&old!=null)try{old2.stopScan(old);}catch(SecurityException|IllegalStateException ignored){}
        if(wifiScanReceiver!=null){unregisterReceiver(wifiScanReceiver);wifiScanReceiver=null;}
        if(progress!=null&&!busy)progress.setVisibility(View.GONE);if(disconnect!=null)refreshDisconnect();if(action!=null&&!busy)action.setEnabled(true);
    }

    /**
     * Ends a scan, whether from its 12 s timer or from fresh Wi-Fi results, and reports whether
     * any row was found. During an attempt the status text is left to the connection.
     */
    private final Runnable stopSearch=()->{stopScan();if(!busy)status.setText(AppLanguage.tr(addresses.isEmpty()?R.string.ui_no_devices_found:R.string.ui_search_complete));};
    /**
     * Called at the start of every attempt. commit writes the two flags synchronously, so they are
     * stored before the service is started. From API 26 the service is started with
     * startForegroundService.
     */
    private void startMonitoring()
    {   getSharedPreferences("iryum",MODE_PRIVATE).edit().putBoolean("monitoring_user_stopped",false).putBoolean("receiver_manually_disconnected",false).commit();
        ReceiverClient.resume();Intent intent=new Intent(this,MonitoringService.class).setAction("dev.tracker.app.START_MONITORING");
        if(Build.VERSION.SDK_INT>=26)startForegroundService(intent);
        else startService(intent);
    }
    private void connectBle(String address,String name){beginConnection(true,address,name);}
    /**
     * Lists Wi-Fi networks that look like sensor networks. It checks that Wi-Fi is on, then the
     * location permission (plus NEARBY_WIFI_DEVICES from API 33), then location services. It then
     * registers for scan results and shows cached results at once. Only then does it ask for a new
     * scan, if the shared pacing allows; otherwise it falls into the retryWifiScan countdown.
     */
    private void chooseWifi()
    {   stopScan();addresses.clear();names.clear();labels.clear();adapter.notifyDataSetChanged();emptyImage.setVisibility(View.GONE);action.setVisibility(View.VISIBLE);action.setText(AppLanguage.tr(R.string.ui_search_again));action.setOnClickListener(v->chooseWifi());final WifiManager manager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);if(manager==null||!manager.isWifiEnabled()){status.setText(AppLanguage.tr(R.string.ui_wi_fi_is_off));action.setVisibility(View.VISIBLE);action.setText(AppLanguage.tr(R.string.ui_turn_on_wi_fi));action.setOnClickListener(v->openWifiPanel());return;}
        String[] permissions=Build.VERSION.SDK_INT>=33?new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.NEARBY_WIFI_DEVICES}:new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for(String permission:permissions)if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){requestPermissions(permissions,WIFI_PERMISSIONS);return;}
        LocationManager location=(LocationManager)getSystemService(LOCATION_SERVICE);
        // Returning from location settings reaches onActivityResult with the WIFI code, which
        // reruns chooseWifi.
        if(location!=null&&!(location.isProviderEnabled(LocationManager.GPS_PROVIDER)||location.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){status.setText(AppLanguage.tr(R.string.ui_turn_on_android_location_to_scan_for_wi_fi));action.setText(AppLanguage.tr(R.string.ui_turn_on_location_2));action.setOnClickListener(v->startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),WIFI));return;}
        // The receiver ignores broadcasts once it has been replaced or unregistered, while the
        // page is hidden, or when results were not updated. Updated results are shown and end the
        // search through stopSearch.
        wifiScanReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(wifiScanReceiver==this&&visible&&i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED,false)){showWifiResults(manager);stopSearch.run();}}};
        ContextCompat.registerReceiver(this,wifiScanReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),ContextCompat.RECEIVER_EXPORTED);
        // Cached results appear immediately, before any new scan completes.
        showWifiResults(manager);
        long now=SystemClock.elapsedRealtime();
        // Android throttles Wi-Fi scans; wait out the remaining delay instead of scanning now.
        long wait=WIFI_DISCOVERY.delay(now);
        if(wait>0){retryWifiScan();return;}
        try
        {   WIFI_DISCOVERY.requested(now);
            // A true return shows progress and arms the 12 s stop timer. A false return is
            // reported as rejected and handed to the countdown.
            if(manager.startScan()){status.setText(AppLanguage.tr(R.string.ui_searching_for_sensor_networks));progress.setVisibility(View.VISIBLE);handler.postDelayed(stopSearch,12000);}
            else{WIFI_DISCOVERY.rejected(SystemClock.elapsedRealtime());retryWifiScan();}
        }
        catch(SecurityException e){stopScan();status.setText(AppLanguage.tr(R.string.ui_wi_fi_scan_permission_missing));}
        refreshDisconnect();
    }
    /**
     * Countdown loop, re-posted each second while the page is visible, idle and still registered
     * for Wi-Fi results. It shows cached results and the remaining wait rounded up: 2500 ms gives
     * (2500+999)/1000 = 3 s. It also disables the action button until stopScan re-enables it. When
     * the wait reaches 0 it calls chooseWifi, which re-registers and scans.
     */
    private void retryWifiScan()
    {   handler.removeCallbacks(retryWifi);
        if(!visible||busy||wifiScanReceiver==null)return;
        long wait=WIFI_DISCOVERY.delay(SystemClock.elapsedRealtime());
        if(wait==0){chooseWifi();return;}
        WifiManager manager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        // If Wi-Fi is switched off mid-countdown, everything stops and chooseWifi shows the
        // Wi-Fi-off prompt.
        if(manager==null||!manager.isWifiEnabled()){stopScan();chooseWifi();return;}
        showWifiResults(manager);progress.setVisibility(View.GONE);status.setText(AppLanguage.tr(R.string.ui_waiting_to_scan_wi_fi_android_allows_up_to)+AppLanguage.tr(R.string.ui_this_limit_is_set_by_the_phone_not_the)+((wait+999)/1000)+AppLanguage.tr(R.string.ui_s_2));action.setEnabled(false);
        handler.postDelayed(retryWifi,1000);
    }
    /**
     * Builds the list from the current connection plus scan results. An SSID must be 1 to 16
     * characters of uppercase letters, digits, underscore or hyphen. The connected network comes
     * first, and duplicates are skipped.
     */
    private void showWifiResults(WifiManager manager)
    {   try
        {   List<String> found=new ArrayList<>();
            // getSSID returns the name in double quotes, which are stripped before matching.
            String current=manager.getConnectionInfo().getSSID().replace("\"","");
            if(current.matches("[A-Z0-9_-]{1,16}"))found.add(current);
            // ScanResult.timestamp is in microseconds since boot, so dividing by 1000 puts it on
            // the same millisecond clock as elapsedRealtime for the freshness test.
            for(android.net.wifi.ScanResult result:manager.getScanResults())
                if(result.SSID.matches("[A-Z0-9_-]{1,16}")&&WifiDiscoveryPolicy.isFresh(SystemClock.elapsedRealtime(),result.timestamp/1000)&&!found.contains(result.SSID))found.add(result.SSID);
            // The rows are replaced only when the SSID list differs, so repeated broadcasts do not
            // redraw an unchanged list.
            if(!found.equals(names)){addresses.clear();addresses.addAll(found);names.clear();names.addAll(found);labels.clear();labels.addAll(found);adapter.notifyDataSetChanged();}
        }catch(SecurityException e){status.setText(AppLanguage.tr(R.string.ui_wi_fi_scan_permission_missing));}
    }

    /**
     * Points the action button at the system Wi-Fi picker.
     */
    private void wifiAction()
    {   action.setVisibility(View.VISIBLE);action.setText(AppLanguage.tr(R.string.ui_select_wi_fi_network));action.setOnClickListener(v->openWifiPanel());}
    /**
     * From API 29 this opens the Wi-Fi settings panel, otherwise the full Wi-Fi settings. Either
     * way, onActivityResult reruns chooseWifi on return. returningWifi is set here and cleared
     * there.
     */
    private void openWifiPanel()
    {   returningWifi=true;status.setText(AppLanguage.tr(R.string.ui_select_the_sensor_network));startActivityForResult(new Intent(Build.VERSION.SDK_INT>=29?Settings.Panel.ACTION_WIFI:Settings.ACTION_WIFI_SETTINGS),WIFI);}
    /**
     * Retries Wi-Fi with the stored receiver address and an empty label, so the dialog shows the
     * generic title. wifiTarget keeps whatever SSID was last tapped.
     */
    private void connectWifi(){if(!busy)beginConnection(false,ReceiverClient.selectedAddress(this),"");}
    /**
     * Ends any scan and pending deadline, stops the previous client, stores the new choice and
     * starts monitoring. Only then does it take a fresh attempt id, so earlier callbacks become
     * stale. A modal dialog stays up until the attempt ends; its Cancel button or a cancel event
     * calls cancelAttempt, and touching outside does not close it.
     */
    private void beginConnection(boolean ble,String address,String label)
    {   stopScan();handler.removeCallbacks(deadline);ReceiverClient.stop();ReceiverClient.select(this,ble,address,label);startMonitoring();final int id=++attempt;setBusy(true,ble?AppLanguage.tr(R.string.ui_connecting_to)+label+"…":AppLanguage.tr(R.string.ui_checking_sensor_over_wi_fi));
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(24),dp(16),dp(24),dp(8));box.addView(new ProgressBar(this));box.addView(UiKit.text(this,AppLanguage.tr(R.string.ui_connecting_to_sensor),14,UiKit.INK,false));Button cancel=new Button(this);cancel.setText(AppLanguage.tr(R.string.ui_cancel));UiKit.actionStyle(cancel,false);LinearLayout.LayoutParams cap=new LinearLayout.LayoutParams(-1,-2);cap.topMargin=dp(16);box.addView(cancel,cap);cancel.setOnClickListener(v->cancelAttempt());
        connectionDialog=new AlertDialog.Builder(this).setTitle(label.isEmpty()?AppLanguage.tr(R.string.ui_connection_2):label).setView(box).create();connectionDialog.setCanceledOnTouchOutside(false);connectionDialog.setOnCancelListener(d->cancelAttempt());connectionDialog.show();
        // The deadline is armed before polling begins, so a service that never becomes ready still
        // ends in cancelAttempt.
        handler.postDelayed(deadline,ble?30000:60000);waitForMonitoring(id);
    }
    /**
     * Runs on the main thread and reposts itself every 100 ms until MonitoringService reports the
     * connection ready or the attempt is superseded.
     */
    private void waitForMonitoring(int id)
    {   if(id!=attempt||isDestroyed())return;
        // Poll until the monitoring service has its connection ready.
        if(!MonitoringService.isConnectionReady()){handler.postDelayed(()->waitForMonitoring(id),100);return;}
        // In Wi-Fi mode with a tapped SSID, the phone must already be on that network, or be moved
        // to it, before verification.
        if(wifi.isChecked()&&wifiTarget!=null){String current=((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"","");
            if(!wifiTarget.equals(current))
            {   if(Build.VERSION.SDK_INT<29){cancelAttempt();openWifiPanel();return;}
                // The lease observer acts only while waitingWifi is set and the attempt is
                // current. Once the network is available, it hands the lease to monitoring and
                // verifies on the executor. A FAILED state cancels the attempt and says why. Other
                // states are ignored until the deadline fires.
                waitingWifi=true;wifiLease=new ReceiverWifiConnection(this,()->{if(waitingWifi&&id==attempt){if(wifiLease.available()){waitingWifi=false;wifiLease.retainForMonitoring(this);executor.execute(()->verifyConnection(id));}else if(wifiLease.state()==ReceiverWifiRequest.State.FAILED){cancelAttempt();status.setText(AppLanguage.tr(R.string.ui_network_connection_canceled_or_network_unavailable));}}});
                wifiLease.start(wifiTarget);return;}
        }
        // Reached in BLE mode or when the target network is already current, so verification
        // starts directly.
        executor.execute(()->verifyConnection(id));
    }
    /**
     * Runs on the executor. It reads the receiver's configuration through
     * FirmwareInstaller.checked and, on success, builds a "device_id · connection status" message.
     * Any exception becomes a failure message through friendlyError.
     */
    private void verifyConnection(int id)
    {   if(id!=attempt)return;
        String message;boolean ok;try{message=FirmwareInstaller.checked(client.getConfig()).optString("device_id")+" · "+ReceiverClient.connectionStatus(this);ok=true;}
        catch(Exception e){message=friendlyError(e);ok=false;}
        // The result is applied on the UI thread only if the activity is still alive and the
        // attempt is current. Success opens DeviceSettingsActivity, clearing activities above an
        // existing instance, and closes this page. Failure stops the service and client but keeps
        // the message visible with a search-again button.
        String finalMessage=message;boolean finalOk=ok;runOnUiThread(()->{if(isDestroyed()||id!=attempt)return;handler.removeCallbacks(deadline);if(connectionDialog!=null){connectionDialog.dismiss();connectionDialog=null;}setBusy(false,finalMessage);if(finalOk){startActivity(new Intent(this,DeviceSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}else{MonitoringService.stopForUser(this);ReceiverClient.stop();action.setVisibility(View.VISIBLE);action.setText(AppLanguage.tr(R.string.ui_search_again));action.setOnClickListener(v->{if(bluetooth.isChecked())search();else chooseWifi();});}});
    }
    /**
     * Both radio buttons are always left enabled. Leaving the busy state also records the current
     * connection status.
     */
    private void setBusy(boolean value,String message)
    {   busy=value;status.setText(message);progress.setVisibility(value?View.VISIBLE:View.GONE);if(!value)observedConnection=ReceiverClient.connectionStatus(this);action.setEnabled(!value);bluetooth.setEnabled(true);wifi.setEnabled(true);refreshDisconnect();}
    /**
     * Messages that are null or start with "BLE" or "Receiver " are replaced by ReceiverClient's
     * connection status text. Other messages are shown as they are.
     */
    private String friendlyError(Exception e){String m=e.getMessage();return m==null||m.startsWith("BLE")||m.startsWith("Receiver ")?ReceiverClient.connectionStatus(this):m;}

    /**
     * The button always reads Cancel and is shown only on discovery pages.
     */
    private void refreshDisconnect()
    {   disconnect.setText(AppLanguage.tr(R.string.ui_cancel));disconnect.setEnabled(true);disconnect.setVisibility(discoveryPage?View.VISIBLE:View.GONE);}

    @Override public void onRequestPermissionsResult(int request,String[] p,int[] r)
    {   super.onRequestPermissionsResult(request,p,r);
        // Any denied Wi-Fi permission stops with a hint. An empty result array, from an
        // interrupted request, does nothing. If all are granted, chooseWifi runs again.
        if(request==WIFI_PERMISSIONS){for(int x:r)if(x!=PackageManager.PERMISSION_GRANTED){status.setText(AppLanguage.tr(R.string.ui_allow_device_discovery_in_app_settings));return;}if(r.length>0)chooseWifi();return;}
        // A denied Bluetooth permission turns the action button into a link to this app's settings
        // page. Otherwise the search resumes if the page is still in Bluetooth mode.
        if(request!=PERMISSIONS)return;for(int x:r)if(x!=PackageManager.PERMISSION_GRANTED){status.setText(AppLanguage.tr(R.string.ui_bluetooth_scanning_denied_change_the_permission_in_app_settings));action.setText(AppLanguage.tr(R.string.ui_app_permissions));action.setOnClickListener(v->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()))));return;}if(r.length>0&&bluetooth.isChecked())search();
    }
    /**
     * The work is posted rather than run directly because onActivityResult comes before onResume,
     * while visible is still false and search would return at once. Any return with the WIFI code
     * reruns chooseWifi whatever the result. The enable-Bluetooth request rescans only when
     * accepted.
     */
    @Override protected void onActivityResult(int request,int result,Intent data)
    {   super.onActivityResult(request,result,data);if(request==WIFI){returningWifi=false;handler.post(this::chooseWifi);}if(request==ENABLE&&result==RESULT_OK&&bluetooth.isChecked())handler.post(this::search);}
    private int dp(int value){return UiKit.dp(this,value);}
    /**
     * Makes the button full width with a 12 dp top margin.
     */
    private void styleCommand(Button button,boolean primary)
    {   UiKit.actionStyle(button,primary);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(12);button.setLayoutParams(p);}

    /**
     * mutate gives the button its own drawable copy, so the white tint does not change the shared
     * resource elsewhere.
     */
    private void styleTransport(RadioButton button,int icon)
    {   UiKit.actionStyle(button,true);android.graphics.drawable.Drawable d=getDrawable(icon).mutate();d.setTint(Color.WHITE);d.setBounds(0,0,dp(24),dp(24));button.setCompoundDrawables(d,null,null,null);button.setCompoundDrawablePadding(dp(12));}
}
