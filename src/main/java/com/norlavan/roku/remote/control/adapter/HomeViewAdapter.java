/*
 * Feeds the home screen list from a fixed set of feature entries built in the constructor, into
 * which native ads can be inserted later. Each entry's item_id doubles as its RecyclerView view
 * type, so onCreateViewHolder picks the ad template for ads and the title-and-icon layout for
 * everything else, and onBindViewHolder fills the matching holder. Taps on feature rows reach the
 * registered listener as the entry's item_id rather than its position.
 */
package com.norlavan.roku.remote.control.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.norlavan.roku.remote.control.R;

import java.util.ArrayList;
import java.util.List;

public class HomeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context   mContext;
    public List<HomeItem> mItems;
    HomeViewAdapterListener mListener;

    public void setListener(HomeViewAdapterListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Inserts the ad at index 1, just after the mirroring entry that the constructor always adds.
     * With the four built-in entries the order becomes mirroring, ad, photo, video, audio, and
     * each further call inserts another ad at the same index.
     */
    public void addAdsObject(HomeItem item) {
        mItems.add(1, item);
        notifyDataSetChanged();
    }

    /**
     * Builds the four fixed entries in display order: screen mirroring, photo, video, audio.
     */
    public HomeViewAdapter(Context context) {
        this.mContext = context;
        mItems = new ArrayList<>();
        HomeItem mirroringItem = new HomeItem("Screen mirroring", HomeItem.SCREEN_MIRRORING_ITEM);
        mirroringItem.icon_id = R.drawable.ic_mirror_icon_2;
        mirroringItem.des = "Mirror screen to Chromecast TV";
        mItems.add(mirroringItem);

        HomeItem photoItem = new HomeItem("Photo", HomeItem.PHOTO_ITEM);
        photoItem.icon_id = R.drawable.ic_photo_icon_2;
        photoItem.des = "Cast photo";
        mItems.add(photoItem);

        HomeItem videoItem = new HomeItem("Video", HomeItem.VIDEO_ITEM);
        videoItem.icon_id = R.drawable.ic_video_icon_2;
        videoItem.des = "Cast video";
        mItems.add(videoItem);

        HomeItem audioItem = new HomeItem("Audio", HomeItem.AUDIO_ITEM);
        audioItem.icon_id = R.drawable.ic_icon_music_2;
        audioItem.des = "Play audio";
        mItems.add(audioItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // Every id other than NATIVE_ADS_ITEM shares one layout, though RecyclerView still keeps a
        // separate recycling pool for each distinct id.
        if (viewType != HomeItem.NATIVE_ADS_ITEM) {
            View v = inflater.inflate(R.layout.listview_home_item_new, parent, false);
            viewHolder = new HomeItemViewHolder(v);
        }else {
            View v = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
            viewHolder = new NativeUnifiedAdviewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is read at the holder's adapter position so the cast below matches the holder
        // that onCreateViewHolder built for that type.
        HomeItem homeItem = mItems.get(holder.getAdapterPosition());
        if (homeItem.item_id != HomeItem.NATIVE_ADS_ITEM) {
            HomeItemViewHolder myHolder = (HomeItemViewHolder) holder;
            myHolder.txtview.setText(mItems.get(position).text);
            myHolder.txtDes.setText(mItems.get(position).des);
            // Guide entries get a smaller grey title, while other entries use the standard list
            // color; the description view is hidden in both cases.
            if (mItems.get(position).item_id == HomeItem.GUIDE_ITEM) {
                myHolder.txtview.setTextSize(15);
                myHolder.txtview.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
                myHolder.txtDes.setVisibility(View.GONE);
            } else {
                myHolder.txtview.setTextSize(16);
                myHolder.txtview.setTextColor(ContextCompat.getColor(mContext, R.color.recycleview_list_item_info_color));
                myHolder.txtDes.setVisibility(View.GONE);
            }
            myHolder.imgView.setImageResource(mItems.get(position).icon_id);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the value captured when the row was bound, so the size check
                    // keeps a click that arrives after the list shrank from indexing past its end.
                    if (position < mItems.size() && mListener != null)
                        mListener.onHomeItemClick(mItems.get(position).item_id);
                }
            });
        }else {
            UnifiedNativeAd scrollNativeAds = homeItem.unifiedNativeAd;
            NativeUnifiedAdviewHolder nativeTemplateviewHolder = (NativeUnifiedAdviewHolder) holder;
            // A fully transparent background lets the ad template show whatever sits behind the
            // row.
            ColorDrawable colorDrawable = new ColorDrawable(0x00FFFFFF);
            NativeTemplateStyle nativeTemplateStyle = new NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
            TemplateView nativeTemplateView = nativeTemplateviewHolder.templateView;
            nativeTemplateView.setStyles(nativeTemplateStyle);
            nativeTemplateView.setNativeAd(scrollNativeAds);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).item_id;
    }

    public class NativeUnifiedAdviewHolder extends RecyclerView.ViewHolder {
        TemplateView templateView;
        NativeUnifiedAdviewHolder(View itemView) {
            super(itemView);
            templateView = itemView.findViewById(R.id.item_template);
        }

    }

    public class GuideItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtview;
        ImageView imgView;
        public GuideItemViewHolder(View itemView) {
            super(itemView);
            txtview = itemView.findViewById(R.id.tvTitle);
            imgView = itemView.findViewById(R.id.imgIcon);
        }
    }

    public class HomeItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtview, txtDes;
        ImageView imgView;
        public HomeItemViewHolder(View itemView) {
            super(itemView);
            txtview = itemView.findViewById(R.id.tvTitle);
            imgView = itemView.findViewById(R.id.imgIcon);
            txtDes = itemView.findViewById(R.id.tvSubTitle);
        }
    }

    /**
     * Receives the tapped entry's item_id, such as HomeItem.PHOTO_ITEM, so the handler switches on
     * the feature rather than on the row index.
     */
    public interface HomeViewAdapterListener {
        void onHomeItemClick(int itemID);
    }
}
