/*
 * Lets the user edit a car's name, brand and model and change its picture, working on the
 * CarElementDO held in the fragment arguments. initViews fills the inputs and shows the stored
 * picture. Tapping the image opens a dialog that starts the album picker (request 1) or the camera
 * (request 2), and onActivityResult keeps the chosen bitmap in photo. checkReady then saves by one
 * of three paths. Without a new photo it copies the inputs into the car. Offline it also stores
 * the photo as Base64. Online it uploads the photo, refetches the car list, and CarRefreshHandler
 * applies the server's picture.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.CameraChecker;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import java.io.ByteArrayOutputStream;

public class CarSettingFragment extends BaseFragment {
    /**
     * Latest picked or captured bitmap; a non-null value sends checkReady down a photo path, and
     * encodePhoto needs it set.
     */
    private Bitmap photo = null;

    /**
     * Assigned in initViews and null before that, which is why the update methods check all three
     * before reading them.
     */
    private EditText nameInput = null;
    private EditText brandInput = null;
    private EditText modelInput = null;

    /**
     * The car travels as a serializable argument under this key and is read back by initViews and
     * checkReady.
     */
    public static CarSettingFragment newInstance(CarElementDO cedo) {
        CarSettingFragment fragment = new CarSettingFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", cedo);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Looked up from the fragment's current view, so a view must exist when the result
        // arrives.
        ImageView ivCarImage = (ImageView) getView().findViewById(R.id.ivCarImage);

        // With null data, for example a cancelled picker, nothing changes and photo keeps its
        // earlier value.
        if (data != null) {
            GlideRequestBuilder requestBuilder = null;

            // 1: picked from the album, 2: taken with the camera
            switch (requestCode) {
                case 1:
                    ivCarImage.setImageDrawable(null);
                    if (photo != null && photo.isRecycled()) {
                        photo.recycle();
                        photo = null;
                    }

                    Uri uri = data.getData();

                    // An album result without a URI returns before into(), leaving the image
                    // cleared by the step above.
                    if (uri != null) {
                        requestBuilder = MonitorGlideHelper.from(mainActivity).asBitmapRequest().loadUri(uri).dontAnimate().error(320).addListener(new RequestListener<Bitmap>() {

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Set only when Glide finishes decoding, so until then photo keeps
                                // whatever it held before.
                                photo = resource;
                                // Returning false lets Glide go on to place the bitmap into the
                                // target.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Log.e("FragmentCarSetting", "onLoadFailed", e);
                                return false;
                            }
                        });
                    } else {
                        return;
                    }

                    break;
                case 2:
                    ivCarImage.setImageDrawable(null);
                    if (photo != null && photo.isRecycled()) {
                        photo.recycle();
                        photo = null;
                    }

                    // A capture intent given no output URI returns a small bitmap in the "data"
                    // extra; it is kept directly so saving can encode it at once.
                    photo = (Bitmap) data.getExtras().get("data");
                    requestBuilder = MonitorGlideHelper.from(mainActivity).loadBitmapDrawable(photo).dontAnimate().error(320);

                    break;
                default:
                    return;
            }

            // Non-null here because both cases that break assign it, while default and a missing
            // URI return early.
            requestBuilder.into(ivCarImage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 702:
                // Starts the camera only for exactly one granted result; a denial does nothing.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                    mainActivity.startActivityForResult(camera, 2);
                }

                break;
        }
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.car_setting_title);
    }

    @Override
    protected boolean checkReady() {
        final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        final PreferenceStore prefs = PreferenceStore.getInstance(mainActivity);

        if (photo != null) {
            String strPhoto = encodePhoto();

            // Any login mode other than "offline" takes the upload path.
            if (!prefs.getLoginMode().equals("offline")) {
                WebServiceCaller caller = new WebServiceCaller();
                // The reply's content is not read; any dispatched message triggers a car list
                // refetch for the member, which CarRefreshHandler then applies.
                Handler handler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        super.dispatchMessage(msg);
                        new WebServiceCaller().fetchCarList(mainActivity, new CarRefreshHandler(carElement), prefs.getMemberEmail(), 0);
                    }
                };

                caller.uploadImage(mainActivity, handler, carElement.CarId, strPhoto, "0", prefs.getMemberEmail());
            } else {
                saveCarWithPhoto(carElement);
            }
        } else {
            updateCarFromInputs(carElement);
        }

        // Returns false on every path.
        return false;
    }

    /**
     * Compresses photo as JPEG at quality 80 and Base64-encodes it with DEFAULT flags, which
     * insert line breaks; throws if photo is null.
     */
    public String encodePhoto() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Override
    protected void initViews(View contentView) {
        final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        GlideRequestBuilder<Drawable> requestBuilder = null;

        ImageView ivCarImage = (ImageView) contentView.findViewById(R.id.ivCarImage);
        ivCarImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AppCompatDialog dialog = createLayoutDialog(R.layout.dialog_select_photo);

                // The camera button is hidden when no camera is found; its listener is still
                // attached below but cannot be tapped while GONE.
                if (!CameraChecker.isCameraAvailable(mainActivity)) {
                    Button btnCamera = (Button) dialog.findViewById(R.id.btnCamera);
                    btnCamera.setVisibility(View.GONE);
                }

                Button btnAlbum = (Button) dialog.findViewById(R.id.btnAlbum);
                btnAlbum.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        mainActivity.startActivityForResult(photoPickerIntent, 1);

                        dialog.dismiss();
                    }
                });

                Button btnCamera = (Button) dialog.findViewById(R.id.btnCamera);
                btnCamera.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without permission only the dialog closes here;
                        // onRequestPermissionsResult starts the same intent when request 702 is
                        // granted.
                        if (checkCameraPermission()) {
                            final Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                            mainActivity.startActivityForResult(camera, 2);
                        }

                        dialog.dismiss();
                    }
                });

                dialog.setCancelable(true);
                dialog.show();
            }
        });

        if (carElement != null && !TextUtils.isEmpty(carElement.Picture)) {
            // Offline mode, or a Picture that is not a web URL, is decoded as Base64 bytes, the
            // form saveCarWithPhoto stores; otherwise it loads as a URL with disk caching and a
            // placeholder.
            if (PreferenceStore.getInstance(mainActivity).getLoginMode().equals("offline") ||
                    !Patterns.WEB_URL.matcher(carElement.Picture).matches()) {
                byte[] b = Base64.decode(carElement.Picture, Base64.DEFAULT);
                requestBuilder = MonitorGlideHelper.from(mainActivity).loadBytesDrawable(b);
            } else {
                requestBuilder = MonitorGlideHelper.from(mainActivity).loadStringDrawable(carElement.Picture)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE).placeholder(R.drawable.iv_car_setting);
            }

            requestBuilder.dontAnimate().error(320).into(ivCarImage);
        }

        nameInput = (EditText) contentView.findViewById(R.id.etName);
        nameInput.setText(carElement.DeviceId);

        brandInput = (EditText) contentView.findViewById(R.id.etBrand);
        brandInput.setText(carElement.Brand);

        modelInput = (EditText) contentView.findViewById(R.id.etModel);
        modelInput.setText(carElement.Marque);
    }

    /**
     * Copies the three inputs into the given car, leaving its picture unchanged, and hands it to
     * updateCarList; does nothing before the views exist.
     */
    public void updateCarFromInputs(CarElementDO carElement) {
        if (nameInput == null || brandInput == null || modelInput == null) {
            return;
        }

        String name = nameInput.getText().toString();
        String brand = brandInput.getText().toString();
        String model = modelInput.getText().toString();

        carElement.DeviceId = name;
        carElement.Brand = brand;
        carElement.Marque = model;
        carElement.Picture = carElement.Picture;

        mainActivity.updateCarList(carElement);
    }

    /**
     * Like updateCarFromInputs, but replaces Picture with the Base64 JPEG from encodePhoto, so
     * photo must be non-null.
     */
    public void saveCarWithPhoto(CarElementDO carElement) {
        if (nameInput == null || brandInput == null || modelInput == null) {
            return;
        }

        String name = nameInput.getText().toString();
        String brand = brandInput.getText().toString();
        String model = modelInput.getText().toString();

        carElement.DeviceId = name;
        carElement.Brand = brand;
        carElement.Marque = model;
        carElement.Picture = encodePhoto();

        mainActivity.updateCarList(carElement);
    }

    /**
     * Uploads the car's existing Picture string under its CarId, then refetches the list through
     * CarRefreshHandler as checkReady does; the parameter hides the field of the same name, and
     * the result is always false.
     */
    public boolean uploadCarData(final CarElementDO carElement, final MainActivity mainActivity) {
        final PreferenceStore prefs = PreferenceStore.getInstance(mainActivity);

        if (mainActivity != null) {
            WebServiceCaller webServiceCaller = new WebServiceCaller();
            webServiceCaller.uploadImage(mainActivity, new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    WebServiceCaller webServiceCaller = new WebServiceCaller();
                    webServiceCaller.fetchCarList(mainActivity, new CarRefreshHandler(carElement), prefs.getMemberEmail(), 0);
                }
            }, carElement.CarId, carElement.Picture, "0", prefs.getMemberEmail());
        }

        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_setting, null);
    }

    /**
     * Applies a refetched car list to the car being edited once an upload completes.
     */
    private class CarRefreshHandler extends Handler {
        private CarElementDO carElement = null;

        public CarRefreshHandler(CarElementDO carElement) {
            this.carElement = carElement;
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // msg.obj is cast to CarDO; a null obj leaves everything unchanged.
            if (msg.obj != null) {
                CarDO carResponse = (CarDO) msg.obj;
                PreferenceStore.getInstance(mainActivity);

                // Matches by CarId, which must be non-null on the edited car; the current inputs
                // plus the server's picture are written for each matching entry.
                for (CarElementDO car : carResponse.ResponseData.CarList) {
                    if (carElement.CarId.equals(car.CarId)) {
                        if (nameInput != null && brandInput != null && modelInput != null) {
                            String name = nameInput.getText().toString();
                            String brand = brandInput.getText().toString();
                            String model = modelInput.getText().toString();

                            carElement.DeviceId = name;
                            carElement.Brand = brand;
                            carElement.Marque = model;
                            carElement.Picture = car.Picture;

                            mainActivity.updateCarList(carElement);
                        }

                        // Refreshes the list and disconnects the device after each match.
                        if (mainActivity != null) {
                            mainActivity.refreshCarList();
                            disconnectDevice();
                        }
                    }
                }
            }
        }
    }
}
