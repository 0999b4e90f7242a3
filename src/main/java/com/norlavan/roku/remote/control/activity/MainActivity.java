/*
 * Runs the main screen: a cast-home fragment, a three-column grid of the connected Roku's
 * channels, and media casting. Channels come from CommandHelper on an I/O thread and land in
 * NewChannelAdapter on the main thread. The UPDATE_DEVICE broadcast, sent when a device is picked,
 * reloads the title and the grid. A photo, video or audio action may pass through the premium
 * screen, then goes to the system picker, then the item is copied into the app's files folder, and
 * finally its served URL is cast to a ConnectSDK device. Background jobs go into mBin so onDestroy
 * can cancel them.
 */
package com.norlavan.roku.remote.control.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.dictbox.admobnativeadsadvancelib.DBNativeAdvanceAdsLoader;
import com.jaku.model.Channel;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.adapter.ChannelItem;
import com.norlavan.roku.remote.control.adapter.HomeItem;
import com.norlavan.roku.remote.control.adapter.NewChannelAdapter;
import com.norlavan.roku.remote.control.fragment.CastFragment;
import com.norlavan.roku.remote.control.iap.UpgradedToPremiumActivity;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.utils.CommandHelper;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Main screen: the home grid (CastFragment), the connected Roku's channels, and the cast button
 * that opens the device picker. Casts picked photos, videos and audio to the TV chosen in
 * NewBottomSheetDevicePicker through the app's web server.
 */
public class MainActivity extends AppCompatActivity implements BottomSheetDevicePicker.BottomSheetDevicePickerListener,
        NewChannelAdapter.ChannelAdapterListener {
    /**
     * Request code of the premium screen. onActivityResult tells it apart from media picks, whose
     * request code is the media item id.
     */
    static final int REQUEST_PREMIUM = 100;

    /**
     * Holds the running channel loads, channel launches and file copies so onDestroy can cancel
     * them all at once.
     */
    private final CompositeDisposable mBin = new CompositeDisposable();
    private TextView mTVStatus;
    private NewChannelAdapter mChannelAdapter;
    /**
     * The cast target chosen in the media picker. Once set, it is reused for every later cast, so
     * the picker only appears on the first one.
     */
    private ConnectableDevice mTV;
    /**
     * These cast settings are kept in fields because the cast may only happen later, when the
     * picker's click listener calls castToTV.
     */
    private int mMediaItem;
    private String mMediaUrl, mMediaType;

    /**
     * Reacts to the UPDATE_DEVICE broadcast that MainFragment sends after a device is picked.
     * Rereading the connected device refreshes both the title and the channel grid.
     */
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitle();
            loadChannels();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTVStatus = findViewById(R.id.tvStatus);
        // This picker reports back through the listener methods, such as updateAppTitle. It is not
        // the NewBottomSheetDevicePicker that copyAndCast uses to choose a cast target.
        findViewById(R.id.btnCast).setOnClickListener(v -> {
            BottomSheetDevicePicker picker = new BottomSheetDevicePicker(this);
            picker.setListener(this);
            picker.show();
        });
        // On recreation the fragment manager restores CastFragment itself; replacing it again
        // would swap it for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.castContainer, new CastFragment()).commit();
        }

        RecyclerView channels = findViewById(R.id.recyclerChannels);
        mChannelAdapter = new NewChannelAdapter(this);
        mChannelAdapter.setListener(this);
        // Each channel takes one of the three spans, so channels sit three to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // an ad row takes the full width
                return mChannelAdapter.getItemViewType(position) == ChannelItem.NATIVE_ADS_ITEM ? 3 : 1;
            }
        });
        channels.setLayoutManager(layoutManager);
        channels.setAdapter(mChannelAdapter);

        IntentFilter filter = new IntentFilter("com.norlavan.roku.remote.control.UPDATE_DEVICE");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(mDeviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(mDeviceReceiver, filter);
        // Fills the title and grid right away, since the receiver only reacts to later device
        // changes.
        updateTitle();
        loadChannels();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Disposing the bin then drops pending callbacks
        // so none touches the destroyed activity.
        unregisterReceiver(mDeviceReceiver);
        mBin.dispose();
        super.onDestroy();
    }

    /** The connected Roku's name, as the device list names it, or the app's name. */
    private void updateTitle() {
        Device device = PreferenceUtils.getConnectedDevice(this);
        // For example, a device with no custom name, user name "Den" and model "X1" gives the
        // title "Den (X1)".
        setTitle(device == null ? getString(R.string.app_name) : device.getDisplayName());
    }

    @Override
    public void updateAppTitle(String name) {
        // The name passed in is ignored; the title is always reread from the saved connected
        // device.
        updateTitle();
    }

    public void connectDeviceSuccess(boolean found) {
        mTVStatus.setText(found ? R.string.devices_found : R.string.no_devices_found);
    }

    private void loadChannels() {
        Device device = PreferenceUtils.getConnectedDevice(this);
        // With no connected device, the grid is left as it is.
        if (device == null) return;
        // The ECP request runs on an I/O thread and the adapter is only touched on the main
        // thread. A failure is only logged and leaves the grid unchanged.
        mBin.add(Observable.fromCallable(() -> CommandHelper.getChannels(device))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // The list is rebuilt from scratch, so a reload after a device change drops
                    // the old device's channels.
                    mChannelAdapter.clear();
                    for (Channel channel : list) mChannelAdapter.add(channel);
                    mChannelAdapter.notifyDataSetChanged();
                    // The ad is requested only after the channels are in place, and every reload
                    // asks for a fresh one.
                    loadChannelAds();
                }, error -> Log.d("text", "load_channels_failed:" + error)));
    }

    private void loadChannelAds() {
        // Users who see no ads get no ad row.
        if (RemoteApplication.getInstance().shouldHideAds()) return;
        DBNativeAdvanceAdsLoader loader = new DBNativeAdvanceAdsLoader(this);
        loader.setListener(new DBNativeAdvanceAdsLoader.NativeAdvanceAdsLoaderListener() {
            @Override
            public void onNativeAdsAdvanceLoaded() {
                // Guards against an empty list; in that case no ad row is added.
                if (loader.mNativeAds.size() > 0) {
                    ChannelItem item = new ChannelItem();
                    item.item_id = ChannelItem.NATIVE_ADS_ITEM;
                    item.unifiedNativeAd = loader.mNativeAds.get(0).mUnifiedNativeAds;
                    mChannelAdapter.addAdsObject(item);
                }
            }

            @Override
            public void onNativeAdsOpened() {
            }
        });
        // Only one ad is requested, and only the first loaded one is used.
        loader.setNumberAdsLoad(1);
        loader.loadNativeAd(getString(R.string.admob_native_ads_id));
    }

    @Override
    public void onChannelItemClick(int position) {
        Channel channel = mChannelAdapter.getItem(position);
        if (channel == null) return;
        RemoteApplication app = RemoteApplication.getInstance();
        // The count is raised before the test. With an interval of 3, the ad shows on clicks 3, 6
        // and 9, and the channel starts after it.
        app.increaseChannelCountClick();
        if (!app.shouldHideAds() && app.nChannelClickCount % app.nShowAdsOnChannel() == 0) {
            // -1 comes from an ad shown for another reason
            app.showFulAdsNow(position, itemID -> {
                // The channel launches only when the ad flow reports back with a real position.
                if (itemID >= 0) launchChannel(channel);
            });
        } else {
            launchChannel(channel);
        }
    }

    private void launchChannel(Channel channel) {
        Device device = PreferenceUtils.getConnectedDevice(this);
        // The POST runs on an I/O thread. A reply other than 200 becomes an IOException from
        // CommandHelper and is shown as a toast.
        mBin.add(Observable.fromCallable(() -> {
            CommandHelper.launchChannel(device, channel.getId());
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                }, error -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show()));
    }

    public void getPhotoFromGalaryAndShow() {
        startMediaAction(HomeItem.PHOTO_ITEM);
    }

    public void getVideoFromGalaryAndShow() {
        startMediaAction(HomeItem.VIDEO_ITEM);
    }

    public void getAudioAndShow() {
        startMediaAction(HomeItem.AUDIO_ITEM);
    }

    public void doScreenMirroring() {
        try {
            // Opens the system cast settings, which not every device has; the catch turns a
            // missing screen into a toast.
            startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Offers premium first when its time has come; the premium screen hands the action back. */
    private void startMediaAction(int itemId) {
        RemoteApplication app = RemoteApplication.getInstance();
        // Users who see no ads never get the offer.
        if (!app.shouldHideAds() && app.shouldShowIAPNow()) {
            Intent intent = new Intent(this, UpgradedToPremiumActivity.class);
            // The media item travels as ACTION_KEY, and the premium screen returns it so the pick
            // can continue.
            intent.putExtra("ACTION_KEY", itemId);
            startActivityForResult(intent, REQUEST_PREMIUM);
        } else {
            pickMedia(itemId);
        }
    }

    /** Opens the system's picker; the item id is the request code. */
    private void pickMedia(int itemId) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Anything other than a photo or a video is treated as audio.
        intent.setType(itemId == HomeItem.PHOTO_ITEM ? "image/*" : itemId == HomeItem.VIDEO_ITEM ? "video/*" : "audio/*");
        // The item id doubles as the request code, so onActivityResult knows which folder and cast
        // method apply.
        startActivityForResult(intent, itemId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREMIUM) {
            // The result code is not checked here. Any returned ACTION_KEY other than -1 resumes
            // the pick; missing data means nothing happens.
            int action = data == null ? -1 : data.getIntExtra("ACTION_KEY", -1);
            if (action != -1) pickMedia(action);
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            copyAndCast(requestCode, data.getData());
        }
    }

    /**
     * Copies the picked item into pics/, videos/ or audios/ of the files folder, which the web
     * server serves, then casts its URL.
     */
    private void copyAndCast(int itemId, Uri uri) {
        // The type read here is later sent as the media type of the cast.
        String name = displayName(uri);
        String type = getContentResolver().getType(uri);
        String folder;
        File file;
        if (itemId == HomeItem.PHOTO_ITEM) {
            folder = "pics";
            file = new File(RemoteApplication.getLocalImagePathForFileName(name));
        } else if (itemId == HomeItem.VIDEO_ITEM) {
            folder = "videos";
            file = new File(RemoteApplication.getLocalVideoPathForFileName(name));
        } else {
            folder = "audios";
            file = new File(RemoteApplication.getLocalAudioPathForFileName(name));
        }
        mBin.add(Observable.fromCallable(() -> {
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
            return file;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(copied -> {
                    // The fields are set only after the copy succeeds, so castToTV never points at
                    // a file that is not yet written.
                    mMediaItem = itemId;
                    mMediaType = type;
                    mMediaUrl = "http://" + RemoteApplication.getIPAddress(true) + ":" + RemoteApplication.WEB_SERVER_PORT
                            + "/" + folder + "/" + Uri.encode(name);
                    // Only the first cast asks for a TV; the picker's click stores the choice in
                    // mTV.
                    if (mTV == null) {
                        NewBottomSheetDevicePicker picker = new NewBottomSheetDevicePicker(this);
                        picker.setOnItemClickListener((parent, view, position, id) -> {
                            mTV = (ConnectableDevice) parent.getItemAtPosition(position);
                            castToTV();
                        });
                        picker.show();
                    } else {
                        castToTV();
                    }
                }, error -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show()));
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Uses the provider's display name when it has one.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception e) {
            Log.d("text", "display_name_failed:" + e);
        }
        // Falls back to the last URI path segment when the query gives no name or fails.
        return uri.getLastPathSegment();
    }

    private void castToTV() {
        // One ConnectSDK capability handles both images and playable media.
        MediaPlayer player = mTV.getCapability(MediaPlayer.class);
        MediaPlayer.LaunchListener listener = new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(Object object) {
            }

            @Override
            public void onError(ServiceCommandError error) {
                // A successful cast is silent; only failure is reported.
                Toast.makeText(MainActivity.this, getString(R.string.cast_failed), Toast.LENGTH_SHORT).show();
            }
        };
        // Photos use displayImage, while video and audio use playMedia without looping. Both send
        // an empty title, description and icon.
        if (mMediaItem == HomeItem.PHOTO_ITEM) {
            player.displayImage(mMediaUrl, mMediaType, "", "", "", listener);
        } else {
            player.playMedia(mMediaUrl, mMediaType, "", "", "", false, listener);
        }
    }
}
