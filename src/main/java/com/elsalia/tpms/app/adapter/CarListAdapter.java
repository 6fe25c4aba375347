/*
 * Drives a RecyclerView from a list of car records. onCreateViewHolder inflates a block_menu_car
 * row and caches its child views in a CarViewHolder, and onBindViewHolder hands each holder and
 * position to bindCar. bindCar loads the picture through MonitorGlideHelper into the holder's
 * ImageView, sets the name text and replaces both click handlers. The list and the listener are
 * shared by every row.
 */
package com.elsalia.tpms.app.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elsalia.tpms.app.GlideRequestBuilder;
import com.elsalia.tpms.app.MonitorGlideHelper;
import com.elsalia.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.List;

/**
 * Shows one row per car with its picture and DeviceId. Row and delete-button clicks both report
 * holder.getAdapterPosition() to the listener set with setListener.
 */
public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list reach rows on their
     * next bind.
     */
    private List<WebServiceDO.CarElementDO> carList;

    /**
     * Both click handlers call this without a null check, so it must be set before any row can be
     * clicked.
     */
    private CarActionListener listener;

    public CarListAdapter(List<WebServiceDO.CarElementDO> carList) {
        this.carList = carList;
    }

    @Override
    public int getItemCount() {
        return this.carList.size();
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newCarViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CarViewHolder holder, int position) {
        bindCar(holder, position);
    }

    public void setListener(CarActionListener listener) {
        this.listener = listener;
    }

    public void bindCar(final CarViewHolder holder, int position) {
        String path = this.carList.get(position).Picture;

        // An empty picture clears the image, so a recycled row does not keep the previous car's
        // picture.
        if (this.carList.get(position) == null || TextUtils.isEmpty(path)) {
            holder.getPictureView().setImageDrawable(null);

        } else {
            GlideRequestBuilder<Drawable> builder;

            // The picture is either a web URL or Base64-encoded image data
            if (Patterns.WEB_URL.matcher(path).matches()) {
                // Strings that match as web URLs load through loadStringDrawable with disk cache strategy
                // RESOURCE. Anything else is treated as Base64.
                builder = MonitorGlideHelper.from(holder.getPictureView()).loadStringDrawable(path)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

            } else {
                // Base64.decode throws IllegalArgumentException for a string that is not valid
                // Base64, and this method does not catch it.
                byte[] data = Base64.decode(path, Base64.DEFAULT);
                builder = MonitorGlideHelper.from(holder.getPictureView()).loadBytesDrawable(data);
            }

            // Both load paths share these options: the car-setting drawable shows until the load
            // finishes, animation is off, and the image is requested at 160 by 160 pixels.
            builder.placeholder(R.drawable.iv_car_setting)
                    .dontAnimate()
                    .override(160)
                    .into(holder.getPictureView());
        }

        holder.getNameView().setText(this.carList.get(position).DeviceId);

        // Each bind replaces the handlers left on a recycled holder, and the final holder
        // reference lets them ask for the row's current position.
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder.getAdapterPosition() is read when the click happens, not when the row is bound.
                listener.onCarClick(holder.getAdapterPosition());
            }
        });

        holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value is passed on unchanged.
                listener.onDeleteClick(holder.getAdapterPosition());
            }
        });
    }

    public CarViewHolder newCarViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row keeps its layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.block_menu_car, parent, false);
        return new CarViewHolder(view);
    }

    public interface CarActionListener {
        void onCarClick(int index);

        void onDeleteClick(int index);
    }

    public static class CarViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        public ImageView pictureView;

        public TextView nameView;

        public ImageButton deleteButton;

        /**
         * Looks the child views up once per holder so binding does not search the layout again;
         * the casts fail if the layout uses other view types for these ids.
         */
        CarViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.pictureView = (ImageView) itemView.findViewById(R.id.ivCarImage);
            this.nameView = (TextView) itemView.findViewById(R.id.tvCarName);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
        }

        View getRootView() {
            return rootView;
        }

        public ImageView getPictureView() {
            return this.pictureView;
        }

        public TextView getNameView() {
            return this.nameView;
        }

        public ImageButton getDeleteButton() {
            return this.deleteButton;
        }

    }
}
