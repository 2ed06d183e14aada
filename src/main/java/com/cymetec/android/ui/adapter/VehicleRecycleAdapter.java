/*
 * Lists vehicles in a RecyclerView, each row showing name, licence plate and a photo loaded with
 * Glide, and reports three kinds of tap to one listener: the share icon, the more icon and the
 * rest of the row. Taps are routed by view id in the holder, while binding reads the vehicle at
 * the given position from the list passed at construction.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymetec.android.R;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.ui.activity.BaseActivity;

import java.util.ArrayList;

public class VehicleRecycleAdapter extends RecyclerView.Adapter<VehicleRecycleAdapter.DataObjectHolder> {
    private ArrayList<Vehicle> mDataList;
    private Context mContext;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        public void onClick(int position);

        public void onShareClick(View view, int position);

        void onMoreClick(View view, int position);
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoIv, shareIv, moreIv;
        TextView nameTv, registrationTv;

        public DataObjectHolder(View itemView) {
            super(itemView);

            photoIv = (ImageView) itemView.findViewById(R.id.iv_photo);
            shareIv = (ImageView) itemView.findViewById(R.id.iv_share);
            moreIv = (ImageView) itemView.findViewById(R.id.iv_more);
            nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            registrationTv = (TextView) itemView.findViewById(R.id.tv_license_plate);

            itemView.setOnClickListener(this);
            shareIv.setOnClickListener(this);
            moreIv.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, every tap is dropped.
            if (mOnItemClickListener == null) return;
            // Share and more icons pass their own view along with the position; any other id,
            // including the row itself, becomes a plain click.
            if (view.getId() == R.id.iv_share)
                mOnItemClickListener.onShareClick(view, getAdapterPosition());
            else if (view.getId() == R.id.iv_more)
                mOnItemClickListener.onMoreClick(view, getAdapterPosition());
            else
                mOnItemClickListener.onClick(getAdapterPosition());
        }
    }

    public VehicleRecycleAdapter(Context context, ArrayList<Vehicle> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public VehicleRecycleAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vehicle, parent, false);
        return new VehicleRecycleAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(VehicleRecycleAdapter.DataObjectHolder holder, final int position) {
        final Vehicle data = mDataList.get(position);

        holder.nameTv.setText(data.name);
        holder.registrationTv.setText(data.licensePlate);

        ((BaseActivity) mContext).debug(data.profilePhoto);

        // The same type-based drawable serves as placeholder while loading and as the error image,
        // so a failed load still shows a car or motorcycle picture; DATA caches the original
        // downloaded data on disk.
        Glide.with(mContext)
                .load(data.profilePhoto)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(getVehiclePlaceholder(data.type.id))
                .error(getVehiclePlaceholder(data.type.id))
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.photoIv);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Only a type id equal to "1" maps to the car drawable and any other id maps to the motorcycle
     * one; a null id throws.
     */
    private int getVehiclePlaceholder(String type) {
        int src;

        if (type.equals("1")) {
            src = R.drawable.default_car;
        } else {
            src = R.drawable.default_motorcycle;
        }

        return src;
    }
}
