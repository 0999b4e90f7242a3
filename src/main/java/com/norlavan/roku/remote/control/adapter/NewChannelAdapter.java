/*
 * Shows the channel list as a RecyclerView of channel icons with an optional native ad row.
 * Callers clear the list, add channels one by one, then may insert an ad at index 2. Each row's
 * item_id serves as its view type and selects either the ad template or the icon layout. Glide
 * loads the icons asynchronously from a URL built from each channel id, and taps report the row
 * position to the listener.
 */
package com.norlavan.roku.remote.control.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.jaku.model.Channel;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.utils.CommandHelper;

import java.util.ArrayList;
import java.util.List;

public class NewChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    public List<ChannelItem> mItems;
    ChannelAdapterListener mListener;
    public void setListener(ChannelAdapterListener mListener) {
        this.mListener = mListener;
    }

    public void addAdsObject(ChannelItem item) {
        // the ad goes at index 2, which needs at least two items
        if (mItems.size() >= 2) {
            mItems.add(2, item);
            notifyDataSetChanged();
        }
    }

    public NewChannelAdapter(Context context) {
        this.mContext = context;
        mItems = new ArrayList<>();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike clear and addAdsObject, this does not notify the RecyclerView, so added channels
     * appear only after the next notify call.
     */
    public void add(Channel channel) {
        ChannelItem item = new ChannelItem();
        item.item_id = ChannelItem.CHANNEL_ITEM;
        item.channel = channel;
        mItems.add(item);
    }

    /**
     * Counts every row including an ad, so after five channels and one ad it returns 6;
     * getChannelCount gives the same total.
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Positions are row indexes that include any ad, so once an ad sits at index 2 the channel
     * added third is found at index 3; positions past the end return null.
     */
    public Channel getItem(int position) {
        if (position < mItems.size())
            return mItems.get(position).channel;
        else return null;
    }

    public int getChannelCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // Only NATIVE_ADS_ITEM (1) gets the ad template; CHANNEL_ITEM (2) and any other id get the
        // icon layout.
        if (viewType != ChannelItem.NATIVE_ADS_ITEM) {
            View v = inflater.inflate(R.layout.listview_channel_item, parent, false);
            viewHolder = new ChannelItemViewHolder(v);
        }else {
            View v = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
            viewHolder = new NativeUnifiedAdviewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ChannelItem channelItem = mItems.get(holder.getAdapterPosition());
        if (channelItem.item_id != ChannelItem.NATIVE_ADS_ITEM) {
            ChannelItemViewHolder myHolder = (ChannelItemViewHolder) holder;
            Channel channel = mItems.get(position).channel;
            // Glide fetches the icon from the URL that CommandHelper builds for the channel id,
            // center-crops it and rounds its corners with a 5-pixel radius before placing it in
            // the row's image view.
            Glide
                    .with(mContext)
                    .load(CommandHelper.getIconURL(mContext, channel.getId()))
                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(5)))
                    .into(myHolder.mImageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bind-time position is checked against the current size so a tap after
                    // the list shrank cannot index past its end; the full refresh afterwards
                    // rebinds every row once the listener has acted.
                    if (position < mItems.size() && mListener != null) {
                        mListener.onChannelItemClick(position);
                        notifyDataSetChanged();
                    }
                }
            });

        }else {
            UnifiedNativeAd scrollNativeAds = channelItem.unifiedNativeAd;
            NativeUnifiedAdviewHolder nativeTemplateviewHolder = (NativeUnifiedAdviewHolder) holder;
            // A fully transparent background lets the ad template blend into the list behind it.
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

    public class ChannelItemViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;

        public ChannelItemViewHolder(View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.imageIcon);
        }
    }
    public class NativeUnifiedAdviewHolder extends RecyclerView.ViewHolder {
        TemplateView templateView;
        NativeUnifiedAdviewHolder(View itemView) {
            super(itemView);
            templateView = itemView.findViewById(R.id.item_template);
        }

    }

    public interface ChannelAdapterListener {
        void onChannelItemClick(int position);
    }
}
