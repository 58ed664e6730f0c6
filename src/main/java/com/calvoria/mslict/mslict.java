/*
 * Hosts the native engine's activity and exposes device services to it: location and reverse
 * geocoding, Bluetooth LE, network state, Wi-Fi details, the push token, album saving, sharing,
 * sound, vibration and notifications. Native code calls the public static methods, which reach
 * this activity through getContext(). Results from platform threads are posted to the GL thread
 * with runOnGLThread before the matching native method is called. Location state is static and
 * shared: one client, reference-counted under mLocationLock, plus the last-reading strings and the
 * map listener list. onCreate also starts a version check, which runs a thread, then the handler,
 * then a dialog, a download, a signature check and finally the install.
 */
package com.calvoria.mslict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.calvoria.mfresh.R;
import com.calvoria.mslict.esptouch.MslIctEsptouchTask;
import com.calvoria.mslict.update.DownLoadManager;
import com.calvoria.mslict.update.UpdateInfo;
import com.calvoria.mslict.update.UpdateInfoParser;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxMapLocationChangedListener;
import org.cocos2dx.lib.Cocos2dxMapLocationProvider;
import org.cocos2dx.lib.Cocos2dxMapUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class mslict extends Cocos2dxActivity implements Cocos2dxMapLocationProvider, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Name given to System.loadLibrary in the static block, so the library is loaded when the
     * class initializes, before any native method declared below can be invoked.
     */
    final static String SO_LIB_NAME = "ffmpeg";
    static { System.loadLibrary(SO_LIB_NAME); }
    /**
     * Created in onCreate and handed out by getOpenDevCfg; it stays null until onCreate has run.
     */
    private static OpenDevCfg S_OpenDevCfg = null;
    /**
     * Static copy of mBluetoothMgr for the static getters; it is null on API levels below 18.
     */
    private static BluetoothMgr S_BluetoothMgr;
    /**
     * Created in onCreate with this activity as listener; reverseGeocode relies on it for
     * coordinates inside the China bounding box, so onCreate must run first.
     */
    private static GeocodeSearch geocoderSearch;
    /**
     * Set by MonitorNetwork; onDestroy unregisters it only when it is non-null.
     */
    private BroadcastReceiver mNetworkStateReceiver = null;
    private BluetoothMgr mBluetoothMgr = null;
    /**
     * Created on first use by EspTouchStartConfigTask and reused by later calls.
     */
    private MslIctEsptouchTask mEsptouchTask = null;
    /**
     * Bound to the main looper; setStatusBarStyle posts through it when called off the main
     * thread.
     */
    protected Handler mHandler;

    /**
     * Guards mLocationClient and mLocationUpdateCallerNumber, so start and stop calls from
     * different threads see a consistent count and client.
     */
    private static Object mLocationLock = new Object();
    /**
     * Number of outstanding startUpdateLocation calls; the client keeps running until
     * stopUpdateLocation brings this back to zero.
     */
    private static int mLocationUpdateCallerNumber=0;
    /**
     * Last position as "latitude=<lat>;longitude=<lon>", or empty before the first reading and
     * after the client stops.
     */
    static String mLocation = "";

    private static AMapLocationClient mLocationClient = null;
    /**
     * Shared listener for the single location client. A null result is ignored. On success it
     * updates both location strings, sends the short form to native code on the GL thread and
     * passes the long form to map listeners on the callback thread. On any non-zero error code it
     * sends "ERROR" instead.
     */
    private static AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    double lati = amapLocation.getLatitude();//获取纬度
                    double longti = amapLocation.getLongitude();//获取经度
                    float deviation = amapLocation.getAccuracy();//获取精度信息

                    mLocation = "latitude=" + Double.toString(lati) + ";longitude=" + Double.toString(longti);
                    // A final copy is needed for the runnable, and it pins the value sent even if
                    // mLocation changes before the GL thread runs.
                    final String location = mLocation;
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            mslict.LocationMgmtLocationChangedNtf(location);
                        }
                    });

                    // Adds accuracy to the short form, e.g. lat 31.2, lon 121.5, accuracy 30.0
                    // gives "latitude=31.2;longitude=121.5;accuracy=30.0".
                    mMapLocation = "latitude=" + Double.toString(lati) + ";longitude=" + Double.toString(longti) + ";accuracy=" + Float.toString(deviation);
                    // Loops over an array snapshot, so a listener can add or remove listeners
                    // inside its callback without disturbing the iteration.
                    for (Cocos2dxMapLocationChangedListener listener: getMapLocationChangedListeners()) {
                        listener.onMapLocationChanged(mMapLocation);
                    }
                }
                else {
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            mslict.LocationMgmtLocationChangedNtf("ERROR");
                        }
                    });
                }
            }
        }
    };

    private final String TAG = this.getClass().getName();
    private UpdateInfo info;
    private String localVersion;
    /**
     * Message codes posted to checkverhandler; UPDATA_NONEED, UPDATA_CLIENT and
     * GET_UNDATAINFO_ERROR come from CheckVersionTask, the other two from downLoadApk.
     */
    private final int UPDATA_NONEED = 0;
    private final int UPDATA_CLIENT = 1;
    private final int GET_UNDATAINFO_ERROR = 2;
    private final int SDCARD_NOMOUNTED = 3;
    private final int DOWN_ERROR = 4;
    /**
     * Filled in onCreate as "ModelType:<current mode>,TV=<television constant>", so both numbers
     * match on a television.
     */
    private static String mCurrModelType = "";

    static String mMapLocation = "";
    /**
     * Listeners registered through the provider interface; every access synchronizes on the list
     * itself.
     */
    private static ArrayList<Cocos2dxMapLocationChangedListener> mMapLocationChangedListeners = new ArrayList<Cocos2dxMapLocationChangedListener>();

    /**
     * Entry points into the loaded native library; the static notify methods are called only from
     * runnables posted to the GL thread, except EsptouchResultAddedCB.
     */
    private native int AdsClicked(int adId);
    private native int SetDocPath(String path);
    private native int SetAppPath(String path);
    private native int SetCachePath(String path);
    private static native int SetZBarResult(String zbarResult);
    private static native int EsptouchResultAddedCB(String ip, String bssid);
    private static native int SetNotiTokenReady(String token);
    private static native int BleDeviceDiscoveredNtf(String deviceIdentifier, int deviceType, String deviceName, float rssi);
    private static native int BleDeviceStatusChangedNtf(String deviceIdentifier, int status, String latestVale);
    private static native int BleDeviceMessageReceivedNtf(String deviceIdentifier, String uuid, byte[] message);
    static native int SetNetworkChanged(String st);
    static native int LocationMgmtLocationChangedNtf(String location);
    static native int LocationMgmtGeocodeReversedNtf(String coordinate, String address);

    /**
     * Public path to the private native EsptouchResultAddedCB; the call runs on the caller's
     * thread and is not posted to the GL thread.
     */
    public static int jni_EsptouchResultAddedCB(String ip, String bssid) {
        return EsptouchResultAddedCB(ip, bssid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the analytics session in step with the activity lifecycle; onPause below closes
        // it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        // Releases Bluetooth, the network receiver and the background service before
        // super.onDestroy tears the activity down.
        if (mBluetoothMgr != null) {
            mBluetoothMgr.destroy();
        }
        if(mNetworkStateReceiver!=null){
            unregisterReceiver(mNetworkStateReceiver);
        }
        {
            Intent soundServiceIntent = new Intent(this, MslIctService.class);
            this.stopService(soundServiceIntent);
        }
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the status bar and UI mode, push messaging, native file paths, asset copies,
        // Bluetooth, the background service, the geocoder and the update check, in that order.
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // FLAG_TRANSLUCENT_STATUS needs API 19; the try keeps a failure here from aborting
        // onCreate.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
        UiModeManager umm = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        mCurrModelType = "ModelType:"+ String.valueOf(umm.getCurrentModeType())+",TV="+String.valueOf(Configuration.UI_MODE_TYPE_TELEVISION);
        Log.d("ModelType",mCurrModelType);
        // The package name is used as the analytics channel.
        AnalyticsConfig.setChannel(getContext().getPackageName());
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        mPushAgent.onAppStart();
        mPushAgent.enable();
        mPushAgent.setNoDisturbMode(0, 0, 0, 0);

        // On TV devices push messages are also shown as a toast
        if (umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION){
            // On a television the default notification is hard to see, so a toast with the message
            // text is posted on the main looper and the click is tracked; super still runs the
            // normal notification handling.
            UmengMessageHandler messageHandler = new UmengMessageHandler(){
                @Override
                public void dealWithNotificationMessage(Context context,UMessage msg){
                    new Handler(mslict.this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            Context theContext = mslict.getContext();
                            UTrack.getInstance(mslict.this.getApplicationContext()).trackMsgClick(msg);
                            Toast mToast = Toast.makeText(theContext, String.valueOf(msg.text),
                                    Toast.LENGTH_LONG);
                            mToast.show();
                        }
                    });
                    super.dealWithNotificationMessage(context,msg);
                }
            };
            mPushAgent.setMessageHandler(messageHandler);
        }
        Log.d("getRegistrationId", String.valueOf(UmengRegistrar.getRegistrationId(this)));
        String packageName = getApplication().getPackageName();
        // Paths passed to native code end in "/", so file names can be appended to them directly.
        String apkDocPath = getFilesDir().getAbsolutePath() + "/";
        SetDocPath(apkDocPath);
        Log.w("doc path", getFilesDir().getAbsolutePath());
        PackageManager pManager = getApplication().getPackageManager();
        ApplicationInfo appInfo;
        try {
            // Without its own application info the app cannot locate its APK, so onCreate stops
            // with a RuntimeException.
            appInfo = pManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(
                    "Unable to locate assets, aborting...");
        }
        // sourceDir is the APK file itself, so the native side receives the archive path with "/"
        // appended, e.g. ".../base.apk/".
        String apkFilePath = appInfo.sourceDir;
        apkFilePath += "/";
        Log.w("apk path", apkFilePath);
        SetAppPath(apkFilePath);
        String cachedir = getCacheDir().getAbsolutePath() + "/";
        SetCachePath(cachedir);

        boolean mdbmod = false;
        if(mdbmod){
            CopyLuaMod("joy3.mdb.jit");
            CopyLuaMod("conf.db3.jit");
        }else{
            CopyLuaMod("joy3.lsm.jit");
            CopyLuaMod("conf.lsm.jit");
        }
        // Copied on every start, which overwrites any earlier copy in the files directory.
        CopyLuaMod("ict.db3");

        // BLE support needs API 18; below it the static manager is null, so callers of
        // getBluetoothMgr must handle null.
        if( Build.VERSION.SDK_INT >= 18 ) {
            this.mBluetoothMgr = new BluetoothMgr(this);
            this.mBluetoothMgr.initialize();
            // Each callback moves to the GL thread before calling native code; the parameters are
            // final so the runnables can capture them.
            this.mBluetoothMgr.addMgrAware(new BluetoothMgr.BluetoothMgrAware() {
                @Override
                public void deviceDiscovered(final String deviceIdentifier, final int deviceType, final String deviceName, final float rssi) {
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceDiscoveredNtf(deviceIdentifier, deviceType, deviceName, rssi);
                        }
                    });
                }

                @Override
                public void deviceStatusChanged(final String deviceIdentifier, final int status, final String latestVale) {
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceStatusChangedNtf(deviceIdentifier, status, latestVale);
                        }
                    });
                }

                @Override
                public void deviceMessageReceived(final String deviceIdentifier, final String uuid, final byte[] data) {
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceMessageReceivedNtf(deviceIdentifier, uuid, data);
                        }
                    });
                }
            });
            S_BluetoothMgr = this.mBluetoothMgr;
        }else
        {
            S_BluetoothMgr = null;
        }
        S_OpenDevCfg = new OpenDevCfg(this);

        {
            Intent soundServiceIntent = new Intent(this, MslIctService.class);
            // Starting the service keeps it alive between the short-lived binds made by the sound
            // and HTTP helpers; onDestroy stops it.
            this.startService(soundServiceIntent);
        }

        //Initialize the geocode search instance
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        try {
            // localVersion must be set before the check thread starts, because CheckVersionTask
            // compares the server version against it.
            localVersion = getVersionName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The check does network I/O, so it runs off the main thread and reports back through
        // checkverhandler.
        new Thread(new CheckVersionTask()).start();
    }

    /**
     * Copies an asset into the files directory under the same name. The whole asset goes into one
     * buffer sized from available() and filled by a single read. Errors are printed and swallowed,
     * so a failed copy leaves any older file in place. The finally block closes whatever streams
     * were opened.
     */
    public void CopyLuaMod(String filename) {
        InputStream in = null;
        FileOutputStream fos = null;
        try
        {
            in = getResources().getAssets().open(filename);
            String dbFileName = getFilesDir().getAbsolutePath();
            dbFileName += "/";
            dbFileName += filename;
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            File file = new File(dbFileName);
            fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.flush();
            fos.close();
            in.close();
            Log.w("copy mod", filename + " success");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the system pick an app for the URI through ACTION_VIEW; the activity context is used,
     * so no NEW_TASK flag is set.
     */
    public static void openURL(String theURL) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(theURL));
        getContext().startActivity(i);
    }

    public static int getUpdateLocationCallerNumber() {
        synchronized(mLocationLock)
        {
            return mLocationUpdateCallerNumber;
        }
    }

    /**
     * Reference-counted start. If the client is already running, the count goes up and the last
     * good position is replayed to native code, so a new caller gets a value without waiting.
     * Otherwise the old strings are cleared and a new client is created and started. It always
     * returns 0.
     */
    public static int startUpdateLocation() {
        synchronized(mLocationLock)
        {
            //Get AMapLocationClient
            if( mLocationClient != null && mLocationClient.isStarted() == true )
            {
                mLocationUpdateCallerNumber++;
                // An empty or "ERROR" value is not replayed; the caller waits for the next
                // listener callback instead.
                if( mLocation != null && mLocation.length() > 0 && mLocation.equalsIgnoreCase("ERROR") == false ) {
                    final String locationStr = mLocation;
                    ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            LocationMgmtLocationChangedNtf(locationStr);
                        }
                    });
                }
                return 0;
            }

            mLocation = "";
            mMapLocation = "";

            //Option settings
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            mLocationOption.setNeedAddress(true);
            // Continuous updates every 10000 ms, i.e. one reading every 10 seconds, until
            // stopUpdateLocation destroys the client.
            mLocationOption.setOnceLocation( false );
            mLocationOption.setWifiActiveScan(true);//允许扫描WIFI获取定位参考信息
            mLocationOption.setMockEnable(false);
            mLocationOption.setInterval( 10000 );

            mLocationUpdateCallerNumber++;
            mLocationClient = new AMapLocationClient(getContext());
            mLocationClient.setLocationListener(mLocationListener);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
            return 0;
        }
    }

    /**
     * Decrements the count, clamped at 0. The client is torn down only when the count reaches 0:
     * start, start, stop, stop goes 1, 2, 1, 0 and stops on the last call; an extra stop leaves
     * the count at 0.
     */
    public static int stopUpdateLocation() {
        synchronized(mLocationLock)
        {
            mLocationUpdateCallerNumber--;
            if( mLocationUpdateCallerNumber < 0 )
                mLocationUpdateCallerNumber = 0;

            if( mLocationUpdateCallerNumber == 0 && mLocationClient != null ) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
                mLocationClient = null;
                mLocation = "";
                mMapLocation = "";
            }
            return 0;
        }
    }

    /**
     * Read without the lock; it may be empty while the first reading is still pending.
     */
    public static String getLocation() {
        return mLocation;
    }

    /**
     * Rough bounding box: longitude 72.004 to 137.8347 and latitude 0.8293 to 55.8271. For
     * example, lat 48.85, lon 2.35 fails the longitude test and returns true.
     */
    private static boolean outOfChinaWithCoordinate(double lat, double lon)
    {
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }
    /**
     * Blocking HTTP GET to the Google geocoding web API with 5000 ms connect and read timeouts.
     * When the JSON status is "OK" it returns the formatted_address of the first result. Any
     * non-200 response, other status, parse error or network error gives "". It must run off the
     * main thread.
     */
    static String reverseGeocodeGoogleMap(double latitude, double longitude) {
        try{
            String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+String.valueOf(latitude)+","+String.valueOf(longitude)+"&sensor=false";
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpget);
            StatusLine status = response.getStatusLine();
            if(status.getStatusCode() == HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                InputStream is=entity.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    out.append(line);
                }
                in.close();
                is.close();
                JSONObject jsonObject = new JSONObject(out.toString());
                String status_str=jsonObject.getString("status");
                if("OK".equalsIgnoreCase(status_str)){
                    // getString throws when a key is missing, and the outer catch turns that into
                    // "".
                    String resultstr=jsonObject.getString("results");
                    JSONArray result =new JSONArray(resultstr);
                    int length = result.length();
                    for(int i=0;i<length;i++){
                        JSONObject sub = result.getJSONObject(i);
                        String address=sub.getString("formatted_address");
                        if(address!=null)
                            return address;
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Starts an asynchronous reverse lookup and returns 0 at once, or -1 when latitude or
     * longitude is negative or comes back as the -1 fallback. Outside the bounding box a worker
     * thread queries the web API and echoes the caller's coordinate string. Inside it, the
     * geocoder query ends in onRegeocodeSearched, which rebuilds the coordinate from the query
     * point. Both paths finish with LocationMgmtGeocodeReversedNtf on the GL thread.
     */
    public static int reverseGeocode(String coordinate) {
        Map<String, String> map = Cocos2dxMapUtils.pickupValueMap(coordinate);
        double latitude = Cocos2dxMapUtils.toDoubleFromString(map.get("latitude"), -1);
        double longitude = Cocos2dxMapUtils.toDoubleFromString(map.get("longitude"), -1);
        if( latitude < 0 || longitude < 0 )
            return -1;

        if( outOfChinaWithCoordinate( latitude, longitude ) ) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        final String addressStr = reverseGeocodeGoogleMap(latitude, longitude);
                        ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                LocationMgmtGeocodeReversedNtf(coordinate, addressStr);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                    }
                }
            }, "reverseGeocodeGoogleMapThread");
            thread.start();
            return  0;
        }
        else {
            LatLonPoint llPoint = new LatLonPoint(latitude, longitude);
            // 200 is the search radius around the point.
            RegeocodeQuery query = new RegeocodeQuery(llPoint, 200, "autonavi");
            geocoderSearch.getFromLocationAsyn(query);
            return 0;
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {}

    /**
     * Reverse geocode, return address and coordinate.
     * @param geocodeResult 逆地理编码返回地址和经纬度信息。
     * @param rCode 返回码，1000为返回正常。
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult geocodeResult, int rCode) {
        String address = "";
        String coordinate = "";
        if( geocodeResult != null && geocodeResult.getRegeocodeQuery() != null )
        {
            double latitude = geocodeResult.getRegeocodeQuery().getPoint().getLatitude();
            double longitude = geocodeResult.getRegeocodeQuery().getPoint().getLongitude();
            coordinate = "latitude=" + String.valueOf(latitude) + ";longitude=" + String.valueOf(longitude);
        }
        if(rCode == 1000){
            if (geocodeResult != null && geocodeResult.getRegeocodeAddress() != null
                    && geocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                address = geocodeResult.getRegeocodeAddress().getFormatAddress();
            } else {
                address = "ERROR";
            }
        }
        else{
            //for code error
            address = "ERROR";
        }
        final String fCoordinate = coordinate;
        final String fAddress = address;
        ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LocationMgmtGeocodeReversedNtf(fCoordinate, fAddress);
            }
        });
    }

    /**
     * Returns 1 for any URL.
     */
    public static int canOpenSpecialURL(String theURL) {
        int res = 1;
        return( res );
    }

    /**
     * Only the exact string "WIFI" is handled; it opens Wi-Fi settings and returns 0. Any other
     * value, or a failure to start the activity, returns -1.
     */
    public static int openSpecialURL(String theURL) {
        int res = -1;
        try {
            if( "WIFI".equals(theURL) ) {
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return 0;
            }
        }//end try
        catch(Throwable t) {
            t.printStackTrace();
        }

        return res;
    }

    /**
     * Opens the scanner activity for a result with request code 0; the scanned text comes back
     * through onActivityResult.
     */
    public static void startZBar(String zbarresult) {
        mslict context = (mslict) mslict.getContext();
        Intent intent = new Intent();
        intent.setClass(context, CameraTestActivity.class);
        context.startActivityForResult(intent, 0);
    }

    /**
     * "quit" ends the process at once. Any other reason only sends the user to the home screen and
     * leaves the app running.
     */
    public static void exitApp(String reason)
    {
        System.out.println("call System.exit(0) " + reason);
        if("quit".equals(reason)){
            System.exit(0);
        }else{
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_HOME);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mslict.getContext().startActivity(mIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("data=", String.valueOf(data));
        String zbarresult = "";
        if(data!=null){
            zbarresult = data.getStringExtra("Code");
        }
        if(zbarresult==null){
            zbarresult = "";
        }
        Log.d("mark code",zbarresult);
        SetZBarResult(zbarresult);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers a connectivity receiver that maps the active network to a string and sends it to
     * native code on the GL thread. Mobile types give "ReachableViaWWAN", Wi-Fi gives
     * "ReachableViaWiFi", other types give the literal "Unknow", and no usable network gives
     * "NotReachable". Only the most recent receiver is kept in the field for onDestroy.
     */
    public static void MonitorNetwork() {
        //新建IntentFilter 启动BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//如果网络状态发生该表则接收广播
        final mslict context = (mslict) mslict.getContext();
        context.mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String st="";
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.d("mark", "网络状态已经改变");
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isAvailable()) {
                        String name = info.getTypeName();
                        Log.d("mark", "当前网络名称：" + name);
                        int status = info.getType();
                        switch (status){
                            case ConnectivityManager.TYPE_MOBILE:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:st = "ReachableViaWWAN";break;
                            case ConnectivityManager.TYPE_WIFI:st = "ReachableViaWiFi";break;
                            default:st = "Unknow";
                        }
                    } else {
                        Log.d("mark", "没有可用网络");
                        st = "NotReachable";
                    }

                    final String state = st;
                    ((Cocos2dxActivity) mslict.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            SetNetworkChanged(state);
                        }
                    });

                }
            }
        };
        context.registerReceiver(context.mNetworkStateReceiver,filter);
    }

    public static String getAppPkgName() throws Exception {
        String pkName = getContext().getPackageName();
        return pkName;
    }

    /**
     * Reads versionName from the installed package info; NameNotFoundException propagates to the
     * caller.
     */
    public static String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getContext().getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getContext()
                .getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }
    public static String getAppName() throws Exception {
        Resources resources =getContext().getResources();
        String appName = resources.getString(R.string.app_name);
        return appName;
    }
    /**
     * Returns the current push token, which may be empty. When it is empty, a background thread
     * polls once a second and calls SetNotiTokenReady from that thread as soon as a token appears.
     * Each call that sees an empty token starts its own poller.
     */
    public static String getDeviceToken() throws Exception{
        String device_token = UmengRegistrar.getRegistrationId(getContext());
        if (TextUtils.isEmpty(device_token)) {
            // Poll in the background until the push token becomes available
            new Thread() {
                public void run() {
                    // i runs from 1 to 99, so polling gives up after about 99 seconds; an
                    // exception in the lookup ends it early.
                    for (int i = 1; i < 100; i++) {
                        try {
                            String device_token = UmengRegistrar.getRegistrationId(getContext());
                            if (TextUtils.isEmpty(device_token) == false) {
                                SetNotiTokenReady(device_token);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }

                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }.start();
        }
        return device_token;
    }
    public static String getDeviceModel() throws Exception {
        String model = android.os.Build.MODEL;
        return model;
    }
    public static String getAndroidVer() throws Exception {
        String version = android.os.Build.VERSION.RELEASE;
        return version;
    }

    private static String mLocationLang = null;
    /**
     * Computed once, e.g. "zh_CN", and cached; a later change of the default locale is not picked
     * up.
     */
    public static String getLangLocation() {
        if( mLocationLang == null ) {
            mLocationLang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        }
        return mLocationLang;
    }

    /**
     * Same mapping as the receiver in MonitorNetwork, except that other network types return the
     * literal "Unkonw"; with no context or no usable network it returns "NotReachable".
     */
    public static String getConnectedType() {
        String res = "NotReachable";
        Context ctx = getContext();
        if(ctx!=null){
            ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                int status = mNetworkInfo.getType();
                switch (status){
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        res = "ReachableViaWWAN";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        res = "ReachableViaWiFi";
                        break;
                    default:res = "Unkonw";
                }
            }
        }
        return res;
    }

    /**
     * Removes one pair of surrounding double quotes: "\"Home\"" becomes "Home". A lone "\"" and
     * null are returned unchanged.
     */
    static String cutQuotation(String str){
        if(str!=null && str.length()>=2
                && str.charAt(0)=='\"' && str.charAt(str.length()-1)=='\"'){
            return str.substring(1, str.length()-1);
        }else{
            return str;
        }
    }

    /**
     * Appends a key and its value as two entries. When any argument is null the whole pair is
     * skipped, so later pairs move up by two positions.
     */
    static void addKVToList(List<String> list, String key, Object val){
        if(list!=null && key!=null && val!=null){
            list.add(key);
            list.add(String.valueOf(val));
        }
    }

    /**
     * getField finds public fields only, including inherited ones.
     */
    private static Object getField (Object obj, String name) throws  SecurityException ,NoSuchFieldException,
            IllegalArgumentException ,IllegalAccessException {
        Field field = obj.getClass().getField(name);
        Object out = field.get(obj);
        return out;
    }

    /**
     * getDeclaredField looks only at the object's exact class, and setAccessible lets it read
     * private fields.
     */
    private static Object getDeclaredField (Object obj, String name) throws  SecurityException ,NoSuchFieldException,
            IllegalArgumentException ,IllegalAccessException {
        Field field = obj.getClass().getDeclaredField(name); //NoSuchFieldException
        field.setAccessible(true);
        Object out = field.get(obj);
        return out;
    }

    /**
     * Returns a flat key/value array such as ["ssid","Home","bssid",...,"rssi","-55"]. ipaddr is
     * the integer from getIpAddress written in decimal. It returns null when there is no context
     * or anything throws.
     */
    public static String[] getWIFIService()
    {
        try
        {
            Context ctx = getContext();
            if(ctx!=null){
                WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                List<String> list = new ArrayList<String>();
                addKVToList(list, "ssid", cutQuotation(info.getSSID()));
                addKVToList(list, "bssid", cutQuotation(info.getBSSID()));
                addKVToList(list, "ipaddr", info.getIpAddress());
                addKVToList(list, "macaddr", cutQuotation(info.getMacAddress()));
                addKVToList(list, "networkid", info.getNetworkId());
                addKVToList(list, "linkspeed", info.getLinkSpeed());
                addKVToList(list, "rssi", info.getRssi());
                Log.d("getWIFIService() return:", list.toString());
                return list.toArray(new String[0]);
            }
        }
        catch (Throwable e)
        {
            Log.d("getWIFIService exception:", e.toString());
        }
        return null;
    }

    /**
     * Returns pairs of SSID and a detail string, e.g.
     * "bssid=...,capabilities=...,frequency=2412,level=-60". startScan only requests a scan, so
     * getScanResults gives whatever results the system holds now. When startScan returns false the
     * array is empty; without a context the method returns null.
     */
    public static String[] scanWifiList()
    {
        Context ctx = getContext();
        if(ctx!=null){
            List<String> ret = new ArrayList<String>();
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            try
            {
                boolean res = wifiManager.startScan();
                if( res )
                {
                    List<ScanResult> scanList = wifiManager.getScanResults();
                    if( scanList != null )
                    {
                        for( int i = 0; i < scanList.size(); i++ )
                        {
                            ScanResult one = scanList.get(i);
                            ret.add( one.SSID );
                            ret.add( String.format("bssid=%s,capabilities=%s,frequency=%d,level=%d",
                                    one.BSSID, one.capabilities, one.frequency, one.level) );
                        }
                    }
                }
            }
            catch(Error err)
            {
                err.printStackTrace(System.err);
            }

            return ret.toArray(new String[0]);
        }
        else
        {
            return null;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a null
     * number does nothing.
     */
    public static void dailup(String phoneNumber){
        if (phoneNumber != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phoneNumber);
            intent.setData(data);
            mslict.getContext().startActivity(intent);
        }
    }

    protected static final String PREFS_DEVICE_ID = "gank_device_id";
    protected static final String PREFS_FILE = "gank_device_id.xml";
    /**
     * Cached after the first getUDID call; the double null check under the class lock computes it
     * only once.
     */
    protected static String uuid;
    /**
     * Returns an id identifying this device: derived from ANDROID_ID, otherwise from the telephony
     * device id, otherwise a random UUID kept in shared preferences.
     */
    public static String getUDID() {
        // The stored preference id is used only when both ANDROID_ID and the telephony id are
        // unusable, and only a newly generated random id is written back. nameUUIDFromBytes maps
        // the same input to the same UUID on every run.
        if (uuid == null) {
            synchronized (mslict.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);
                    final String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    try {
                        // A missing ANDROID_ID, or this one value, is never used as the source, so
                        // such a device falls through to the telephony id.
                        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                        } else {
                            final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            final String deviceId = tm.getDeviceId();
                            if (deviceId != null) {
                                uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
                            } else if (id != null) {
                                uuid = id;
                            } else {
                                uuid = UUID.randomUUID().toString();
                                prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return uuid;
    }

    /**
     * A utility method to retrieve a file path from a given {@code context} and {@code uri}.
     *
     * @param context Application context.
     * @param uri     Uri that represents a file on device.
     * @return A path for the given {@code uri}.
     */
    private static String getFilePathByContentResolver(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        // Returns null unless the query has exactly one row; a missing DATA column throws from
        // getColumnIndexOrThrow.
        String filePath = null;
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c == null) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * Fallback save. insertImage stores the bitmap through the media provider, its file path is
     * looked up from the returned URI, and a second row with date, type, orientation and that path
     * is inserted. It returns false if decoding, insertImage or the path lookup fails.
     */
    private static boolean addBitmapToAlbum_simple(byte[] data, int off, int len) {
        Context context=mslict.getContext();
        Bitmap bm = BitmapFactory.decodeByteArray(data, off, len);
        if(bm!=null){
            String url=Images.Media.insertImage(context.getContentResolver(),bm,"","");
            if(url!=null){
                String filePath = getFilePathByContentResolver(context, Uri.parse(url));
                if(filePath!=null){
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues cv = new ContentValues(4);
                    final long dateTaken = System.currentTimeMillis();
                    cv.put(Images.Media.DATE_TAKEN, dateTaken);
                    cv.put(Images.Media.MIME_TYPE, "image/jpeg");
                    cv.put(Images.Media.ORIENTATION, 0);
                    cv.put(Images.Media.DATA, filePath);
                    resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * @Description: Add picture to MediaStore.EXTERNAL_CONTENT_URI db, then show up in the album app.
     *
     * @param: data
     * @param: off
     * @param: len
     * @return: true for success
     */
    public static boolean addBitmapToAlbum(byte[] data, int off, int len) {
        // Saves the image as a JPEG in DCIM/HomeHub, or in Pictures/HomeHub when DCIM does not
        // exist. It falls back to addBitmapToAlbum_simple when neither folder exists or the
        // subfolder cannot be created. The file is named "<current millis>.jpg" and written at
        // JPEG quality 100. It is then recorded in the media store and handed to the media scanner
        // so album apps list it.
        try {
            File dstPath = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            if (!dstPath.exists()) {
                dstPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath());
            }
            if (!dstPath.exists()) {
                return addBitmapToAlbum_simple(data, off, len);
            }
            dstPath = new File(dstPath, "HomeHub");
            if (!dstPath.exists()) {
                Log.i("create dir", dstPath.toString());
                if (dstPath.mkdir() == false) {
                    return addBitmapToAlbum_simple(data, off, len);
                }
            }

            final long timeMilli = Calendar.getInstance().getTimeInMillis();
            String ext = ".jpg";
            String fileName = timeMilli + ext;
            File f = new File(dstPath, fileName);

            // Stays true only when decoding, compression and flushing all succeed; a decode
            // failure returns false directly from inside the try.
            boolean successful = true;
            Bitmap bm = null;
            FileOutputStream fos = null;
            //decode and save as jpeg:
            try {
                bm = BitmapFactory.decodeByteArray(data, off, len);
                if (bm == null) {
                    return false;
                }
                fos = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } //end try
            catch (Exception e) {
                e.printStackTrace();
                Log.i("Exception", e.toString());
                successful = false;
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                }
            }

            if (successful == false) {
                return false;
            }

            final String picPath = f.getPath();
            if (picPath == null) {
                return false;
            }
            //insert to mediastore:
            Context context = mslict.getContext();
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues(4);
            final long dateTaken = System.currentTimeMillis();
            cv.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.ORIENTATION, 0);
            cv.put(MediaStore.Images.Media.DATA, picPath);
            // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED take
            // seconds, hence the division by 1000.
            cv.put(MediaStore.Images.Media.DATE_ADDED, dateTaken/1000);
            cv.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken/1000);
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            //scan the new picture
            MediaScannerConnection.scanFile(context, new String[] {picPath}, null, 
                    new OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }});
            return true;
        }
        finally {
        }
    }
    public static void shareSocialContent(String title, String subject, String imagePath, String websiteUrl ) {
        Intent intent=new Intent(Intent.ACTION_SEND);
        if(imagePath!=null && !imagePath.equals("")){
            File f = new File(imagePath);
            if(f!=null && f.exists() && f.isFile()){
                intent.setType("image/*");
                Uri u=Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }else{
                intent.setType("text/plain");
            }
        }else{
            intent.setType("text/plain");
        }
        if(title==null || title.length()==0)
            title = "HomeHub";
        final StringBuilder contentSB = new StringBuilder();
        if(subject!=null && subject.length()>0){
            contentSB.append(subject).append("\r\n");
        }
        if(websiteUrl!=null && websiteUrl.length()>0){
            contentSB.append(websiteUrl);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, contentSB.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(Intent.createChooser(intent, title));
    }
    public static String[] getDnsServers()
    {
        try
        {
            Context ctx = getContext();
            if(ctx==null){
                return null;
            }
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if( info == null || info.getMacAddress() == null || info.getSSID() == null || info.getSSID() == "" )//WIFI端口不可用
            {
                return( null );
            }

            String ssid = info.getSSID();
            ssid = cutQuotation(ssid);
            WifiConfiguration wifiConf = null;
            List<WifiConfiguration> allConf = wifiManager.getConfiguredNetworks();
            if(allConf!=null ){
                for( WifiConfiguration oneConfig : allConf )
                {

                    // Saved configurations keep the SSID in quotes, so the unquoted current SSID
                    // is wrapped again before comparing.
                    if( oneConfig.SSID.equals("\"" + ssid + "\"") )
                    {
                        wifiConf = oneConfig;
                        break;
                    }
                }

                if( wifiConf != null )
                {
                    // Read the DNS list from the hidden link properties via reflection
                    Object obProp = getField(wifiConf, "linkProperties");
                    if (obProp != null)
                    {
                        ArrayList<Inet4Address> mDnses = (ArrayList<Inet4Address>) getDeclaredField(obProp, "mDnses");
                        List<String> dnsList = new ArrayList<String>();
                        for (int i = 0; i < mDnses.size(); i++) {
                            dnsList.add(mDnses.get(i).getHostAddress());
                        }

                        return dnsList.toArray(new String[0]);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Log.d("getDnsServers exception:", e.toString());
        }

        return null;
    }

    /**
     * Binds to the service, makes a single httpAjaxCall on connect and unbinds immediately. It
     * returns 0 before the call has run. scList lets the anonymous connection pass itself to
     * unbindService.
     */
    public static int doHttpAjaxCallInService(String jsonStr) {
        System.out.println("in java:doHttpAjaxCall() " + jsonStr);
        final mslict context = (mslict)mslict.getContext();
        final ArrayList<ServiceConnection> scList = new ArrayList<ServiceConnection>();
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only if the service's binder implements HttpAjaxCallServiceIntf.
                MslIctService.HttpAjaxCallServiceIntf callService = (MslIctService.HttpAjaxCallServiceIntf)service;
                callService.httpAjaxCall(jsonStr);

                //Unbind
                if( scList.size() > 0 )
                    context.unbindService( scList.get(0) );
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        scList.add(sc);

        {
            Intent bindIntent = new Intent(context, MslIctService.class);
            context.bindService(bindIntent, sc, mslict.BIND_AUTO_CREATE);
        }
        return 0;
    }

    /**
     * Writes the text, or "null" for a null argument, to lsdebug/lsdebug-<millis>.log on external
     * storage and shows a toast with the outcome. The work is posted to the UI thread, so 0 is
     * returned before the file exists.
     */
    public static int saveToDbgfile(String jsonStr) {
        final String text = jsonStr != null ? jsonStr : "null";

        final Activity mslict = (Cocos2dxActivity)getContext();
        mslict.runOnUiThread( new Runnable() {

            @Override
            public void run() {
                String msg = "";

                try
                {
                    String fileName = "lsdebug-" + System.currentTimeMillis() + ".log";
                    String status = Environment.getExternalStorageState();
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"lsdebug";
                        File dir = new File(path);
                        Log.i("Save debug file", path+"/"+fileName);
                        if(!dir.exists()){
                            dir.mkdir();
                        }
                        FileOutputStream outStream = new FileOutputStream(new File(dir,fileName));
                        try {
                            outStream.write(text.getBytes());
                        } finally {
                            outStream.close();
                        }
                        msg = "Save to " + path + "/" + fileName;
                    }
                    else
                    {
                        msg = "No SD card to save.";
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    msg = "Save file failed." + t.toString();
                }

                Toast toast = Toast.makeText( mslict, msg, Toast.LENGTH_SHORT );
                toast.show();

            }

        });
        return( 0 );
    }

    /**
     * Both getters return the same object; the Object-typed one only differs in its declared
     * return type.
     */
    public static BluetoothMgr getBluetoothMgr() {
        return S_BluetoothMgr;
    }
    public static Object getBluetoothMgrObj() {
        return S_BluetoothMgr;
    }

    public static OpenDevCfg getOpenDevCfg() {
        return S_OpenDevCfg;
    }

    /**
     * Same bind, call once and unbind pattern as doHttpAjaxCallInService, using the sound
     * interface; it returns 0 before playback starts.
     */
    public static int playBackgroundSound(String soundFile, int numberOfLoops) {
        final mslict context = (mslict)mslict.getContext();
        final ArrayList<ServiceConnection> scList = new ArrayList<ServiceConnection>();
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MslIctService.SoundServiceIntf soundService = (MslIctService.SoundServiceIntf)service;
                soundService.playBackgroundSound(soundFile, numberOfLoops);

                //Unbind
                if( scList.size() > 0 )
                    context.unbindService( scList.get(0) );
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        scList.add(sc);

        {
            Intent bindIntent = new Intent(context, MslIctService.class);
            context.bindService(bindIntent, sc, mslict.BIND_AUTO_CREATE);
        }
        return 0;
    }

    public static int stopPlayBackgroundSound() {
        final mslict context = (mslict)mslict.getContext();
        final ArrayList<ServiceConnection> scList = new ArrayList<ServiceConnection>();
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MslIctService.SoundServiceIntf soundService = (MslIctService.SoundServiceIntf)service;
                soundService.stopPlayBackgroundSound();

                //Unbind
                if( scList.size() > 0 )
                    context.unbindService( scList.get(0) );
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        scList.add(sc);

        {
            Intent bindIntent = new Intent(context, MslIctService.class);
            context.bindService(bindIntent, sc, mslict.BIND_AUTO_CREATE);
        }
        return 0;
    }

    /**
     * Cancels any running vibration, then vibrates for a length derived from numberOfLoops: -1
     * gives 600000 ms (10 minutes), 0 or any other negative gives 1000 ms, and n > 0 gives n *
     * 1000 ms, e.g. 3 gives 3000 ms. It returns 0 on success and -1 when there is no vibrator or a
     * call throws.
     */
    public static int playVibration(int numberOfLoops) {
        int res = -1;
        Vibrator vib=(Vibrator)mslict.getContext().getSystemService(VIBRATOR_SERVICE);
        if( vib != null )
        {
            try {
                if( Build.VERSION.SDK_INT >= 11 )
                {
                    vib.cancel();
                }
                else
                {
                    vib.cancel();
                }
                if( numberOfLoops == -1 ) {
                    vib.vibrate(600000L);
                }
                else if( numberOfLoops <= 0 ) {
                    vib.vibrate(1000L);
                }
                else {
                    vib.vibrate(numberOfLoops * 1000);
                }
                res = 0;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return( res );
    }

    /**
     * Returns 0 after cancelling and -1 when there is no vibrator or cancel throws.
     */
    public static int stopPlayVibration() {
        int res = -1;
        Vibrator vib=(Vibrator)mslict.getContext().getSystemService(VIBRATOR_SERVICE);
        if( vib != null )
        {
            try {
                if( Build.VERSION.SDK_INT >= 11 )
                {
                    vib.cancel();
                }
                else
                {
                    vib.cancel();
                }
                res = 0;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return( res );
    }

    public static String getCurrentModelType(){
        return mCurrModelType;
    }

    /**
     * Copies under the list lock so callers can iterate without holding it.
     */
    static Cocos2dxMapLocationChangedListener[] getMapLocationChangedListeners() {
        synchronized(mMapLocationChangedListeners)
        {
            return mMapLocationChangedListeners.toArray(new Cocos2dxMapLocationChangedListener[0]);
        }
    }

    @Override
    public void addMapLocationChangedListener(Cocos2dxMapLocationChangedListener listener)
    {
        // Null is ignored and a listener already in the list is not added twice.
        if( listener != null ) {
            synchronized(mMapLocationChangedListeners) {
                if( mMapLocationChangedListeners.contains(listener) == false )
                    mMapLocationChangedListeners.add(listener);
            }
        }
    }

    @Override
    public void removeMapLocationChangedListener(Cocos2dxMapLocationChangedListener listener)
    {
        if( listener != null ) {
            synchronized(mMapLocationChangedListeners) {
                if( mMapLocationChangedListeners.contains(listener) == true )
                    mMapLocationChangedListeners.remove(listener);
            }
        }
    }

    @Override
    public String getCurrentMapLocation()
    {
        // Includes accuracy, and is empty until the first reading or after the client stops.
        return mMapLocation;
    }

    @Override
    public int startUpdateMapLocation()
    {
        // Shares the reference count with the native callers of startUpdateLocation, so a map user
        // and native code each need their own matching stop.
        return startUpdateLocation();
    }

    @Override
    public int stopUpdateMapLocation()
    {
        return stopUpdateLocation();
    }

    /**
     * Style 2 sets FLAG_FULLSCREEN and any other value clears it; FLAG_LAYOUT_NO_LIMITS is added
     * on every call. The change runs at once on the main thread, otherwise it is posted through
     * mHandler. It always returns 0.
     */
    public static int setStatusBarStyle(int style) {
        final mslict mslict = (mslict)getContext();
        mslict.runOnUiThread(mslict.mHandler, new Runnable() {
            @Override
            public void run() {
                Window window = mslict.getWindow();
                android.view.WindowManager.LayoutParams winParams = window.getAttributes();
                if (style == 2/*UIStatusBarStyleLightContent*/) {
                    winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                else {
                    winParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                window.setAttributes(winParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        });

        return 0;
    }

    /**
     * Posts a notification using the map's "body" value as the title and "action" as the text;
     * "body" must be present because its hashCode is the notification id. A second notification
     * with the same title therefore replaces the first. Tapping it opens this activity, and the
     * default sound plays.
     */
    public static int sendLocalNotification(HashMap notiArg){
        mslict mslict = (mslict)getContext();
        NotificationManager notificationManager = (NotificationManager) mslict.getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = (String)notiArg.get("body");
        final String content = (String)notiArg.get("action");
        Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());

        // 点击通知时启动该应用程序的主Activity
        Intent appIntent = new Intent(mslict, mslict.class);

        PendingIntent pendingIntent =  PendingIntent.getActivity(mslict, 0, appIntent, 0);

        notification.setLatestEventInfo(mslict, title, content, pendingIntent);

        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(title.hashCode(), notification);
        return 0;
    }

    /**
     * One config task per activity, created on first call and reused; the return value comes from
     * StartConfigTask.
     */
    public static int EspTouchStartConfigTask(HashMap notiArg){
        mslict mslict = (mslict)getContext();
        if( mslict.mEsptouchTask == null ) {
            mslict.mEsptouchTask = new MslIctEsptouchTask(mslict);
        }
        return mslict.mEsptouchTask.StartConfigTask(notiArg);
    }
    public static int EspTouchCancelConfigTask(){
        mslict mslict = (mslict)getContext();
        // Returns -1 when no task has ever been started.
        return ( mslict.mEsptouchTask == null ) ? -1 : mslict.mEsptouchTask.CancelConfigTask();
    }

    public static final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    /**
     * Runs the action inline on the main thread, otherwise posts it through h, so callers on
     * either thread can use it.
     */
    public static final void runOnUiThread(Handler h, Runnable action) {
        if (isMainThread())
            action.run();
        else
            h.post(action);
    }


	/*============Check update in background====================*/
    public class CheckVersionTask implements Runnable{

        @Override
        public void run() {
            try {
                String path = "http://www.update-server.example/android/versioninfo.xml";
                //包装成url的对象
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                InputStream is =conn.getInputStream();
                try {
                    info =  UpdateInfoParser.getUpdataInfo(is);
                } finally {
                    is.close();
                    conn.disconnect();
                }
                System.out.println("VersionActivity            ----------->          info = " + String.valueOf(info));
                if(info.getVersion().equals(localVersion)){
                    Log.i(TAG,"版本号相同无需升级");
                    Message msg = new Message();
                    msg.what = UPDATA_NONEED;
                    checkverhandler.sendMessage(msg);
                }else{
                    Log.i(TAG,"版本号不同 ,提示用户升级 ");
                    Message msg = new Message();
                    msg.what = UPDATA_CLIENT;
                    checkverhandler.sendMessage(msg);
                }

            } catch (Exception e) {
                Message msg = new Message();
                msg.what = GET_UNDATAINFO_ERROR;
                checkverhandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Created while the activity is constructed, so it uses that thread's looper and can show
     * toasts and the dialog from handleMessage.
     */
    Handler checkverhandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATA_NONEED:
                    Toast.makeText(getApplicationContext(),"版本号相同无需升级",Toast.LENGTH_SHORT).show();
                    break;
                case UPDATA_CLIENT:
                    //对话框通知用户升级程序
                    showUpdataDialog();
                    break;
                case GET_UNDATAINFO_ERROR:
                    Toast.makeText(getApplicationContext(),"获取服务器更新信息失败",Toast.LENGTH_LONG).show();
                    break;
                case SDCARD_NOMOUNTED:
                    Toast.makeText(getApplicationContext(),"SD卡不可用",Toast.LENGTH_LONG).show();
                    break;

                case DOWN_ERROR:
                    Toast.makeText(getApplicationContext(),"下载新版本失败",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    /*
     *
     * 弹出对话框通知用户更新程序

     *
     * 弹出对话框的步骤：
     *  1.创建alertDialog的builder.
     *  2.要给builder设置属性, 对话框的内容,样式,按钮
     *  3.通过builder 创建一个对话框
     *  4.对话框show()出来
     */
    protected void showUpdataDialog() {
        AlertDialog.Builder builer = new AlertDialog.Builder(this) ;
        builer.setTitle("版本升级");
        builer.setMessage(info.getDescription());
        //当点确定按钮时从服务器上下载 新的apk 然后安装
        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG,"下载apk,更新");
                downLoadApk();
            }
        });
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }

    /*
    *
    * 从服务器中下载APK
     */
    protected void downLoadApk() {
        final ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            pd.show();
        }else{
            Message msg = new Message();
            msg.what = SDCARD_NOMOUNTED;
            checkverhandler.sendMessage(msg);
            return;
        }
        new Thread(){
            @Override
            public void run() {
                try {
                    File file =DownLoadManager.getFileFromServer(info.getUrl(), pd);
                    sleep(1000);
                    if (!hasSameSignature(file)) {
                        pd.dismiss();
                        Message msg = new Message();
                        msg.what = DOWN_ERROR;
                        checkverhandler.sendMessage(msg);
                        return;
                    }
                    installApk(file);
                    pd.dismiss(); //结束掉进度条对话框

                } catch (Exception e) {
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    checkverhandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }}.start();
    }

    /**
     * Accepts the archive only when its package name matches this app and its signature set equals
     * the installed one, ignoring order. For example, installed {A} against archive {A, B} is
     * rejected. A null file, an unreadable archive or missing signatures on either side also
     * return false.
     */
    private boolean hasSameSignature(File file) {
        if (file == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //安装apk
    protected void installApk(File file) {
        // Hands the file to the system installer as a file URI with the package-archive MIME type;
        // the user still confirms the install.
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);
    }

}
