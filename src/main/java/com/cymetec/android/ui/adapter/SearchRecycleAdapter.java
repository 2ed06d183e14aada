/*
 * Shows vehicles in a RecyclerView in which a null list entry stands for a loading row with a
 * progress bar. getItemViewType picks the view type from whether the entry is null, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then either fills the name,
 * the make and model line and the photo, or just starts the spinner. Photos load through Glide
 * with a car or motorcycle placeholder chosen from the vehicle type id. Taps on an item row go to
 * the optional OnItemClickListener with its adapter position.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymetec.android.R;
import com.cymetec.android.model.Vehicle;
import com.cymetec.android.model.VehicleMake;
import com.cymetec.android.model.VehicleModel;
import com.cymetec.android.ui.activity.BaseActivity;

import java.util.ArrayList;

public class SearchRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType only ever returns one of these two values.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private Context mContext;
    private ArrayList<Vehicle> mDataList;

    public SearchRecycleAdapter(Context context, ArrayList<Vehicle> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search, parent, false);
            return new DataObjectHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_load_more, parent, false);
            return new LoadingViewHolder(view);
        }
        // Not reached through getItemViewType, which returns only the two types above.
        return null;
    }

    /*
     * Replace the contents of a view
     * */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DataObjectHolder) {
            DataObjectHolder itemHolder = (DataObjectHolder) holder;

            Vehicle data = mDataList.get(position);
            // The title is the make name followed by the model name. The year is appended after a
            // comma only when it is non-empty, and year must be non-null.
            String vehicleTitle = ((VehicleMake)data.make).name + " " + ((VehicleModel)data.model).name;
            String vehicleSubTitle = vehicleTitle;

            if (!data.year.equals("")) {
                vehicleSubTitle = vehicleTitle + ", " + data.year;
            }

            itemHolder.nameTv.setText(data.name);
            itemHolder.modelTv.setText(vehicleSubTitle);

            ((BaseActivity) mContext).debug(data.profilePhoto);
            // The same placeholder serves while loading and after a failed load.
            // DiskCacheStrategy.DATA caches the fetched source data on disk rather than the
            // transformed result.
            Glide.with(mContext)
                    .load(data.profilePhoto)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(getVehiclePlaceholder(data.type.id))
                    .error(getVehiclePlaceholder(data.type.id))
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(itemHolder.photoIv);

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Loading rows carry no data; the bar is only set to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return this.mDataList != null ? this.mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows are inserted or removed before this
        // one.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onClick(int pos);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row; any other entry is a normal vehicle row.
        return mDataList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnItemClickListener(SearchRecycleAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    private class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTv,
                modelTv;
        ImageView photoIv;

        DataObjectHolder(final View itemView) {
            super(itemView);
            photoIv = (ImageView) itemView.findViewById(R.id.iv_photo);
            nameTv = (TextView) itemView.findViewById(R.id.tv_name);
            modelTv = (TextView) itemView.findViewById(R.id.tv_model);

            // The whole row view receives clicks here.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener == null)
                return;
            mOnItemClickListener.onClick(getAdapterPosition());
        }
    }

    private int getVehiclePlaceholder(String imageType) {
        // Type id 1 gives the car image and any other value gives the motorcycle image; imageType
        // must be non-null because equals is called on it.
        return imageType.equals("1") ? R.drawable.default_car : R.drawable.default_motorcycle;
    }
}
