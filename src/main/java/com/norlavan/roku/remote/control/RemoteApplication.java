/*
 * Starts the app's shared services at process start and keeps the state that screens reach through
 * the static getInstance(). onCreate sets the singleton, loads an interstitial ad and the
 * preferences JSON, starts an HTTP server over the files directory for the pics/videos/audios
 * media, begins SSDP discovery of Roku devices, empties those media folders and sets remote-config
 * defaults. The JSON root is changed in memory by putConfigKeyValue and written to
 * preferences.json only by saveUserData. Its ACTION_COUNT value, together with the remote-config
 * thresholds, decides when shouldShowAdsNow and shouldShowIAPNow return true, and showFulAdsNow
 * shows the loaded interstitial.
 */
package com.norlavan.roku.remote.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.norlavan.roku.remote.control.iap.NewIAPManager;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApplication extends MultiDexApplication {
    /**
     * Set in onCreate; every static helper that calls getInstance() depends on it, so none of them
     * may run before onCreate.
     */
    static RemoteApplication _instance;
    NewIAPManager mIAPManager;
    SimpleWebServer server;
    /**
     * Loaded once in onCreate and shared through getRootJSONObject(); on a missing or unparsable
     * file it starts as an empty object.
     */
    JSONObject rootJSONObject;

    public static final int WEB_SERVER_PORT = 8767;

    DiscoveryManager mDiscoveryManager;
    Handler mainThreadHandler;
    InterstitialAd mInterstitialAdAdmob;
    /**
     * Counts consecutive interstitial load failures; a successful load resets it to 0.
     */
    int tryToLoadAds;
    public String getBannerAdmobID() {
        return this.getString(R.string.admob_banner_id);
    }

    public String getFulAdsAdmobID() {
        return this.getString(R.string.admob_full_ads_id);
    }

    public int nChannelClickCount = 0;
    /**
     * Set only when an interstitial is actually shown; null until the first one in this process.
     */
    public Date mLastFullAdShownDate;

    public static RemoteApplication getInstance() {
        return _instance;
    }
    public AppOpenManager appOpenManager;


    @Override
    public void attachBaseContext(Context base) {
        // Installs the secondary dex files before the base context is attached, so classes outside
        // the main dex can load during startup.
        MultiDex.install(base);
        super.attachBaseContext(base);

    }
    public boolean appJustEnteredBackground = false;
    public class AppLifecycleListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            // Set on every ON_STOP of the whole process, that is, once no activity is started any
            // more.
            appJustEnteredBackground = true;

        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppStart() {
            Log.d("text", "on_Start_now");
            // Each return of the process to the foreground gives the app-open manager a chance to
            // show its ad.
            if (appOpenManager != null) appOpenManager.showAdIfAvailable();

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
            // Must come before getInternalDataDirectoryPath() and clearDataFolder() below, which
            // reach the files directory through getInstance().
            _instance = this;
        appOpenManager = new AppOpenManager(this);
        reloadFullAds();
        // Any failure, such as a missing file on first launch or invalid JSON, is caught and
        // leaves an empty object, so later optInt/optBoolean reads return their defaults.
        if (rootJSONObject == null) {
            try {
                String text = FileUtils.readFileToString(new File(getJSONPreferencePath()), "UTF-8");
                rootJSONObject = new JSONObject(text);
            } catch (Exception ex) {
                rootJSONObject = new JSONObject();
            }
        }
        // A failure here is only printed and leaves mIAPManager null.
        initIAP();

        {
            try {
                // The server's root is the whole files directory; only the URI filter below limits
                // what can be fetched.
                File asset_folder = new File(getInternalDataDirectoryPath());
                if(asset_folder.exists()) {
                    Log.d("text", "file_existing");
                }
                server = new SimpleWebServer("0.0.0.0", WEB_SERVER_PORT, asset_folder, true) {
                    // Serves only the cast files in pics/, videos/ and audios/: no listing, no other file.
                    @Override
                    public Response serve(IHTTPSession session) {
                        // Examples: "/pics/a.jpg" passes; "/pics/" fails because the name needs at
                        // least one character that is neither '/' nor '.'; "/pics/.." fails for
                        // the same reason; "/videos/x/y.mp4" fails because the name part cannot
                        // contain '/'.
                        if (!session.getUri().matches("/(pics|videos|audios)/[^/]*[^/.][^/]*")) return getForbiddenResponse("Not shared.");
                        return super.serve(session);
                    }
                };
                // If the port is already taken this throws IOException, which is only printed,
                // leaving server assigned but not listening.
                server.start();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Include discovery provider in DiscoveryService search.
        DiscoveryManager.init(this);
        // The Roku service is registered with the SSDP provider before start(), so the search that
        // start() begins looks for Roku devices.
        DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        //start discovery
        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
            mDiscoveryManager.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Deletes the media folders on every launch, so the server only returns files written
        // during the current process.
        clearDataFolder();

        Fresco.initialize(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches made less than 3600 seconds after the last successful one are answered from the
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // These defaults mirror the fallback numbers in the four getters below.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("n_action_count",3);
        defaultConfigMap.put("show_ads_on_channel", 1);
        defaultConfigMap.put("first_time_show_ads", 5);
        defaultConfigMap.put("next_time_show_ads", 10);

        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfigMap);
        fetchRemoteConig();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

    }
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Parses the active remote value; a non-numeric value throws inside the try and the method
     * keeps 3.
     */
    public int getDefaultActionCount() {
        int count = 3;
        try {
            if (mFirebaseRemoteConfig.getString( "n_action_count" ) != null) {
                count = Integer.valueOf(mFirebaseRemoteConfig.getString( "n_action_count" ));
                Log.d("text", "n_action_count:" + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same parsing as getDefaultActionCount, with 1 as the fallback when parsing fails.
     */
    public int nShowAdsOnChannel() {
        int count = 1;
        try {
            if (mFirebaseRemoteConfig.getString( "show_ads_on_channel" ) != null) {
                count = Integer.valueOf(mFirebaseRemoteConfig.getString( "show_ads_on_channel" ));
                Log.d("text", "show_ads_on_channel:" + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Threshold for the first ad in shouldShowAdsNow; falls back to 5 when parsing fails.
     */
    public int getFirstTimeShowAds() {
        int count = 5;
        try {
            if (mFirebaseRemoteConfig.getString( "first_time_show_ads" ) != null) {
                count = Integer.valueOf(mFirebaseRemoteConfig.getString( "first_time_show_ads" ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Interval between later ads in shouldShowAdsNow; falls back to 10 when parsing fails.
     */
    public int getNextTimeShowAds() {
        int count = 10;
        try {
            if (mFirebaseRemoteConfig.getString( "next_time_show_ads" ) != null) {
                count = Integer.valueOf(mFirebaseRemoteConfig.getString( "next_time_show_ads" ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    private void fetchRemoteConig() {
        // On success the fetched values are activated, so getter calls made after completion read
        // them; until then they read the defaults or earlier activated values.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                        }
                    }
                });
    }

    private void initIAP() {
        try {
            mIAPManager = new NewIAPManager(this);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public NewIAPManager getIAPManager() {
        return mIAPManager;
    }

    public String getJSONPreferencePath() {
        return getFilesDir().getAbsolutePath() + "/preferences.json";
    }
    public static JSONObject getRootJSONObject() {
        return getInstance().rootJSONObject;
    }

    /**
     * A null value removes the key. The change stays in memory until saveUserData() runs; org.json
     * throws JSONException for NaN or infinite numbers, and then this returns false.
     */
    public static boolean putConfigKeyValue(String key, Object value) {
        try {
            if (value != null) getRootJSONObject().put(key, value);
            else                getRootJSONObject().remove(key);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Writes the whole JSON root to preferences.json each time; any failure is only logged, so the
     * file keeps its old content.
     */
    public static void saveUserData() {
        try {
            // The lock on the shared root object keeps two concurrent saves from serializing it at
            // the same time.
            synchronized (RemoteApplication.getRootJSONObject()){
                FileUtils.writeStringToFile(new File(getInstance().getJSONPreferencePath()), RemoteApplication.getRootJSONObject().toString());
            }

        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                Log.d("", e.getMessage());
        }
    }

    public Handler getMainThreadHandler() {
        // Created lazily on first use and bound to the main looper.
        if (mainThreadHandler == null) mainThreadHandler = new Handler(Looper.getMainLooper());
        return mainThreadHandler;
    }

    public void showToast(final String text) {
        // Posting to the main thread lets callers on any thread show a toast.
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_instance, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    void reloadFullAds() {
        loadFullAdAdmob(true);
    }
    void loadFullAdAdmob(boolean isAdmob) {

        try {
            // Each call builds a new InterstitialAd and replaces the previous reference, so
            // isFulAdsAvailable and showFulAdsNow see only the latest one.
            mInterstitialAdAdmob = new InterstitialAd(this);
            mInterstitialAdAdmob.setAdUnitId(getFulAdsAdmobID());
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAdAdmob.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    tryToLoadAds  = 0;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    tryToLoadAds ++;
                    // Trace: the first failure sets 1 and retries after 60 seconds; a second
                    // failure sets 2 and retries again; a third sets 3 and stops. That gives at
                    // most three attempts until a load succeeds.
                    if (tryToLoadAds < 3) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadFullAdAdmob(true);
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Loading the next ad immediately means one is usually ready by the next show
                    // call; the listener then receives the item id stored by showFulAdsNow.
                    reloadFullAds();

                    if (myFulAdsListener != null) myFulAdsListener.onFullAdsFinish(mCurrentItemID);
                }
            });

            mInterstitialAdAdmob.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Date getLastFullAdShownDate() {
        // Without a shown ad it reports 24 hours ago, so callers comparing against it treat an ad
        // as long overdue.
        if (mLastFullAdShownDate != null) return mLastFullAdShownDate;
        else return new Date(new Date().getTime() - 24 * 60 * 60 * 1000);

    }

    public boolean mTempHideAds = false;
    public boolean shouldHideAds() {
        // Ads are hidden if any of three sources says so: the in-memory flag, the stored
        // "user_upgraded" value, or the IAP manager.
        return mTempHideAds || getRootJSONObject().optBoolean("user_upgraded")  || getIAPManager().shouldHideAds();
    }

    /**
     * -1 means no item is pending an ad result.
     */
    int mCurrentItemID = -1;
    public void resetCurrentItem() {
        mCurrentItemID = -1;
    }
    public boolean isFulAdsAvailable() {

        return (mInterstitialAdAdmob!= null) &&  mInterstitialAdAdmob.isLoaded();
    }

     public interface MyFulAdsListener {
        public void onFullAdsFinish(int itemID);
    };
    MyFulAdsListener myFulAdsListener;

    /**
     * The listener is always told the outcome: at once with itemId when ads are hidden or none is
     * loaded, otherwise from onAdClosed. Returns true only when an ad was shown.
     */
    public boolean showFulAdsNow(int itemId, MyFulAdsListener listener) {
        myFulAdsListener = listener;
        mCurrentItemID = -1;
        if (shouldHideAds()) {
            mCurrentItemID = itemId;
            if (myFulAdsListener != null) myFulAdsListener.onFullAdsFinish(itemId);
            return false;
        }

        if (mInterstitialAdAdmob != null && mInterstitialAdAdmob.isLoaded()) {
            mCurrentItemID = itemId;
            mInterstitialAdAdmob.show();
            mLastFullAdShownDate = new Date();
            return true;
        } else {
            mCurrentItemID = itemId;
            if (myFulAdsListener != null) myFulAdsListener.onFullAdsFinish(itemId);
            return false;
        }
    }

    public boolean showFulAdsNow() {
        // Clearing the listener stops a later onAdClosed from calling one left over from an
        // earlier call.
        myFulAdsListener = null;
        mCurrentItemID = -1;
        if (shouldHideAds()) return false;

        if (mInterstitialAdAdmob != null && mInterstitialAdAdmob.isLoaded()) {
            mInterstitialAdAdmob.show();
            mLastFullAdShownDate = new Date();
            return true;
        } else {
            return false;
        }
    }

    public void increaseItemCountClick() {
        // Each click is written to disk at once, so the count survives restarts.
        putConfigKeyValue("ACTION_COUNT", getItemCountClick() + 1);
        saveUserData();
    }
    public int getItemCountClick() {
        return RemoteApplication.getRootJSONObject().optInt("ACTION_COUNT", 0);
    }
    public boolean shouldShowAdsNow() {
        if (mLastFullAdShownDate != null) {
            Date now = new Date();
            long diff = now.getTime() - mLastFullAdShownDate.getTime();
            // Ads shown less than 30 seconds ago block another one, whatever the count.
            if (diff < 30*1000  ) return false;
        }
        // With defaults 5 and 10 the count is checked before the increment: counts 0 to 3 give
        // false, 4 gives true (5 % 5), then 9, 19, 29 and so on give true. A remote value of 0
        // makes the modulo throw ArithmeticException.
        if (getItemCountClick() < getFirstTimeShowAds()) {
            if ((getItemCountClick() + 1) % getFirstTimeShowAds() == 0) return true;
        } else {
            if ((getItemCountClick() + 1) % getNextTimeShowAds() == 0 ) return true;
        }
        return false;
    }
    public boolean shouldShowIAPNow() {
        // Strictly greater: with the default of 3, it becomes true from a stored count of 4.
        return  (getItemCountClick() > getDefaultActionCount());
    }

    public void increaseChannelCountClick() {
        // Kept only in memory, so it starts from 0 in each new process.
        nChannelClickCount ++;
    }

    private void clearDataFolder() {
        String pics_folder = RemoteApplication.getInternalDataDirectoryPath() + "/pics/";
        String video_folder = RemoteApplication.getInternalDataDirectoryPath() + "/videos/";
        String audio_folder = RemoteApplication.getInternalDataDirectoryPath() + "/audios/";
        try {
            // commons-io returns without error when the folder does not exist; each folder has its
            // own try, so one failure does not skip the others.
            FileUtils.deleteDirectory(new File(pics_folder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileUtils.deleteDirectory(new File(video_folder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileUtils.deleteDirectory(new File(audio_folder));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order; an address is taken as IPv4 when it has no ':'. Example for IPv6: "fe80::1%wlan0"
     * becomes "FE80::1". Returns "" when none matches or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { }
        return "";
    }

    public static String getInternalDataDirectoryPath() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getLocalImagePathForPath(String path) {
        // The path is appended as given, so it must begin with "/".
        return RemoteApplication.getInternalDataDirectoryPath() + path;
    }
    public static String getLocalImagePathForFileName(String fileName) {
        return RemoteApplication.getInternalDataDirectoryPath() + String.format("/pics/%s", fileName);
    }

    public static String getLocalAudioPathForFileName(String fileName) {
        return RemoteApplication.getInternalDataDirectoryPath() + String.format("/audios/%s", fileName);
    }

    public static String getLocalVideoPathForFileName(String fileName) {
        return RemoteApplication.getInternalDataDirectoryPath() + String.format("/videos/%s", fileName);
    }
    public static String getLocalVideoDirPath() {
        return RemoteApplication.getInternalDataDirectoryPath() + "/videos";
    }

    public static String getLocalImagePathForWord(String word) {
        // online_pics is neither emptied by clearDataFolder nor allowed by the server's URI
        // filter.
        return RemoteApplication.getInternalDataDirectoryPath() + String.format("/online_pics/%s", word);
    }

}
