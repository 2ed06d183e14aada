/*
 * Shows photos in a RecyclerView, loading each string path or URL with Glide into the row's
 * ImageView. Loads use a cross-fade and fit-center scaling, show the placeholder resource while
 * loading and on error, and cache the retrieved data on disk. The context passed in is used for
 * Glide and is cast to BaseActivity while binding, so it must be one. Taps and long presses both
 * reach the caller through one listener, with the adapter position.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymetec.android.R;
import com.cymetec.android.ui.activity.BaseActivity;

import java.util.ArrayList;

public class GalleryRecyclerAdapter extends RecyclerView.Adapter<GalleryRecyclerAdapter.DataObjectHolder> {

    /**
     * Used as Glide's request context, which ties image loads to that context's lifecycle.
     */
    private Context mContext;
    private ArrayList<String> mDataList;
    public OnItemClickListener mOnItemClickListener;
    /**
     * Drawable resource id used for both the loading placeholder and the error image.
     */
    private int mPlaceHolder;

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView photoIv;

        public DataObjectHolder(final View itemView) {
            super(itemView);

            this.photoIv = (ImageView) itemView.findViewById(R.id.iv_photo);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ( null == mOnItemClickListener ) {
                return;
            }

            // The position may be NO_POSITION (-1) during a pending update and is forwarded
            // unchanged.
            mOnItemClickListener.onClick( getAdapterPosition() );

        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener, returns false so the long press is left unconsumed and normal
            // handling continues.
            if ( null == mOnItemClickListener ) {
                return false;
            }

            mOnItemClickListener.onLongClick( getAdapterPosition() );

            // Returning true marks the long press handled, so no click fires when the finger
            // lifts.
            return true;
        }
    }

    public GalleryRecyclerAdapter(Context context, ArrayList<String> myDataset, int placeholder) {
        this.mContext     = context;
        this.mDataList    = myDataset;
        this.mPlaceHolder = placeholder;
    }

    @Override
    public GalleryRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_gallery, parent, false);

        return new GalleryRecyclerAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryRecyclerAdapter.DataObjectHolder holder, int position) {
        ((BaseActivity) mContext).debug(mDataList.get(position));

        // DiskCacheStrategy.DATA caches the retrieved source data before decoding, so a reload
        // skips the fetch but still decodes and fits the image again.
        Glide.with(mContext)
                .load(mDataList.get(position))
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(mPlaceHolder)
                .error(mPlaceHolder)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.photoIv);
    }

    @Override
    public int getItemCount() {
        return( mDataList == null ? 0 : mDataList.size() );
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        // Each position is its own id.
        return position;
    }

    public interface OnItemClickListener {
        void onClick(int position);
        void onLongClick(int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

}
