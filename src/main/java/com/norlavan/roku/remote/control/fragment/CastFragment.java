/*
 * Shows a four-column grid of home items whose taps open photo, video, audio or screen-mirroring
 * actions in MainActivity, sometimes after a full-screen ad. onCreateView builds the adapter and
 * grid, then schedules a native ad load 100 ms later. When that load succeeds, one ad row is
 * appended to the adapter. onHomeItemClick asks RemoteApplication whether to hide ads or show one
 * now; when an ad is shown, the action resumes in onFullAdsFinish with the same item id.
 * mHasNativeAds records that an ad load was started, so onResume can remove the ad row once ads
 * should be hidden.
 */
package com.norlavan.roku.remote.control.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dictbox.admobnativeadsadvancelib.DBNativeAdvanceAdsLoader;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.activity.MainActivity;
import com.norlavan.roku.remote.control.adapter.HomeItem;
import com.norlavan.roku.remote.control.adapter.HomeViewAdapter;

/**
 * Serves as both the adapter's click listener and the full-screen ad callback, so both paths end
 * in the same MainActivity calls.
 */
public class CastFragment extends Fragment implements HomeViewAdapter.HomeViewAdapterListener , RemoteApplication.MyFulAdsListener{
    RecyclerView recyclerView;
    HomeViewAdapter adapter;

    public CastFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cast, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new HomeViewAdapter(getContext());
        adapter.setListener(this);
        // With 4 spans, a span size of 2 fits two ordinary items per row, while a span size of 4
        // gives an item the whole row.
        int column = 4;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // mirroring, guide and ad rows take the full row, the rest half of it
                int viewType = adapter.getItemViewType(position);
                if (viewType == HomeItem.GUIDE_ITEM || viewType == HomeItem.NATIVE_ADS_ITEM || viewType == HomeItem.SCREEN_MIRRORING_ITEM)
                    return 4;
                return 2;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // load native ads
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper of the thread that called onCreateView, after the view is
                // returned; by then the fragment may be detached, which is why the loader checks
                // getContext.
                loadNativeAdsForListView();
            }
        },100);
        return view;
    }

    DBNativeAdvanceAdsLoader mNativeAdsListViewLoader;
    // Native Ads config
    public void loadNativeAdsForListView() {
        // Returns before mHasNativeAds is set, so checkToHideAds later finds nothing to remove.
        if (RemoteApplication.getInstance().shouldHideAds()) {
            return;
        }

        if (getContext() == null) {
            return;
        }
        // Set when the request starts, not when it succeeds; removeAds does nothing if no ad row
        // was ever added.
        mHasNativeAds = true;

        String adId = getString(R.string.admob_native_ads_id);
        mNativeAdsListViewLoader = new DBNativeAdvanceAdsLoader(getContext());
        mNativeAdsListViewLoader.setListener(new DBNativeAdvanceAdsLoader.NativeAdvanceAdsLoaderListener() {
            @Override
            public void onNativeAdsAdvanceLoaded() {
                showNativeAdsNow();
            }

            @Override
            public void onNativeAdsOpened() {

            }
        });
        // Only one ad is requested, and showNativeAdsNow reads only index 0.
        mNativeAdsListViewLoader.setNumberAdsLoad(1);
        mNativeAdsListViewLoader.loadNativeAd(adId);

    }

    public void showNativeAdsNow(){
        // Each successful callback appends another ad row through addAdsObject; an empty result
        // list adds nothing.
        if (mNativeAdsListViewLoader != null && mNativeAdsListViewLoader.mNativeAds.size() > 0) {
            HomeItem homeItem = new HomeItem("", HomeItem.NATIVE_ADS_ITEM);
            homeItem.unifiedNativeAd = mNativeAdsListViewLoader.mNativeAds.get(0).mUnifiedNativeAds;
            adapter.addAdsObject(homeItem);
        }
    }


    /**
     * Handles only photo, video, mirroring and audio; other ids do nothing. Any id that may open a
     * full-screen ad must also be handled in onFullAdsFinish, or the action never runs after the ad.
     */
    @Override
    public void onHomeItemClick(int itemID) {
        // The host activity is cast to MainActivity, so this fragment assumes that host.
        final MainActivity mainActivity = (MainActivity) getActivity();
        switch (itemID) {
            case HomeItem.PHOTO_ITEM:
                if (RemoteApplication.getInstance().shouldHideAds()) {
                    mainActivity.getPhotoFromGalaryAndShow();
                }else {
                    // The tap is counted before shouldShowAdsNow is asked, and only while ads are
                    // not hidden.
                    RemoteApplication.getInstance().increaseItemCountClick();
                    if (RemoteApplication.getInstance().shouldShowAdsNow()) {
                        RemoteApplication.getInstance().showFulAdsNow(itemID, this);
                    } else {
                        mainActivity.getPhotoFromGalaryAndShow();
                    }
                }
                break;
            case HomeItem.VIDEO_ITEM:
                if (RemoteApplication.getInstance().shouldHideAds()) {
                    mainActivity.getVideoFromGalaryAndShow();
                }else {
                    RemoteApplication.getInstance().increaseItemCountClick();
                    if (RemoteApplication.getInstance().shouldShowAdsNow()) {
                        RemoteApplication.getInstance().showFulAdsNow(itemID, this);
                    } else {
                        mainActivity.getVideoFromGalaryAndShow();
                    }
                }
                break;
            case HomeItem.SCREEN_MIRRORING_ITEM:
                if (RemoteApplication.getInstance().shouldHideAds()) {
                    mainActivity.doScreenMirroring();
                } else {
                    // Unlike the other items, mirroring skips the click count and the
                    // shouldShowAdsNow check, so with ads on it goes to showFulAdsNow on every
                    // tap.
                    RemoteApplication.getInstance().showFulAdsNow(itemID, this);
                }
                break;
            case HomeItem.AUDIO_ITEM:
                if (RemoteApplication.getInstance().shouldHideAds()) {
                    mainActivity.getAudioAndShow();
                }else {
                    RemoteApplication.getInstance().increaseItemCountClick();
                    if (RemoteApplication.getInstance().shouldShowAdsNow()) {
                        RemoteApplication.getInstance().showFulAdsNow(itemID, this);
                    } else {
                        mainActivity.getAudioAndShow();
                    }
                }
                break;
        }
    }

    boolean mHasNativeAds = false;

    /**
     * Removes the native ad row from the adapter's list and redraws; does nothing before
     * onCreateView has created the adapter.
     */
    public void removeAds() {
        if (adapter == null || adapter.mItems == null) {
            return;
        }
        // Locks on the list object itself, so other code touching adapter.mItems must lock the
        // same object for this to exclude it.
        synchronized (adapter.mItems) {
            HomeItem removeItem = null;
            // Keeps the last ad item, so each call removes at most one.
            for (HomeItem homeItem: adapter.mItems) {
                if (homeItem.item_id == HomeItem.NATIVE_ADS_ITEM) {
                    removeItem = homeItem;
                }
            }
            if (removeItem != null) {
                adapter.mItems.remove(removeItem);
                // Refreshes the whole grid, because the removed row's position is not tracked.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void checkToHideAds() {
        if (RemoteApplication.getInstance().shouldHideAds()) {
            if (mHasNativeAds) {
                removeAds();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("text", "checkToHideAds_castfragment");
        // Checked on every resume, so an ad row shown earlier is removed once shouldHideAds turns
        // true while the fragment was paused.
        checkToHideAds();
    }

    @Override
    public void onFullAdsFinish(int itemID) {
        // Runs the action held back when onHomeItemClick called showFulAdsNow, matched by the item
        // id passed there; ids other than these four do nothing.
        final MainActivity mainActivity = (MainActivity) getActivity();
        switch (itemID) {
            case HomeItem.PHOTO_ITEM:
                mainActivity.getPhotoFromGalaryAndShow();
                break;
            case HomeItem.VIDEO_ITEM:
                mainActivity.getVideoFromGalaryAndShow();
                break;
            case HomeItem.SCREEN_MIRRORING_ITEM:
                mainActivity.doScreenMirroring();
                break;
            case HomeItem.AUDIO_ITEM:
                mainActivity.getAudioAndShow();
                break;

        }
    }
}
