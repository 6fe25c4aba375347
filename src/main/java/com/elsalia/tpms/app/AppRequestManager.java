/*
 * Acts as a Glide request manager whose load and as methods return GlideRequestBuilder instead of
 * the plain RequestBuilder. The public load and as overrides forward to typed helpers that call
 * the base implementation and cast the result. Request options are wrapped so that what the base
 * class stores is always a GlideOptionsBuilder.
 */
package com.elsalia.tpms.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

	public AppRequestManager(Glide glide, Lifecycle lifecycle,
			RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	protected void setRequestOptions(RequestOptions requestOptions) {
        // Options of any other type are copied into a new GlideOptionsBuilder through apply, so
        // the options object keeps the same settings but has the subclass type.
        if (!(requestOptions instanceof GlideOptionsBuilder)) {
            requestOptions = new GlideOptionsBuilder()
                .apply(requestOptions);
        }
        super.setRequestOptions(requestOptions);
	}

	@Override
	public RequestBuilder load(byte[] model) {
		// The byte, String and Bitmap overloads all return a Drawable-typed builder.
		return loadBytesDrawable(model);
	}
	
	public GlideRequestBuilder<Drawable> loadBitmapDrawable(Bitmap model) {
		// The cast holds because the base load goes through as(Class), which this class overrides
		// to build a GlideRequestBuilder.
		return (GlideRequestBuilder<Drawable>) super.load(model);
	}

	public GlideRequestBuilder<Drawable> loadBytesDrawable(byte[] model) {
		return (GlideRequestBuilder<Drawable>) super.load(model);
	}

	public GlideRequestBuilder<Drawable> loadStringDrawable(String model) {
		return (GlideRequestBuilder<Drawable>) super.load(model);
	}

	/**
	 * Returns a request builder to load the given {@link java.lang.String}.
	 * 
	 * @param model
	 *            The model representing the resource to load.
	 */
	@Override
	public RequestBuilder load(String model) {
		return loadStringDrawable(model);
	}

	@Override
	public RequestBuilder load(Bitmap model) {
		return loadBitmapDrawable(model);
	}

	@Override
	public RequestBuilder as(Class resourceClass) {
		return asTypedRequest(resourceClass);
	}

    /**
     * Builds the builder directly from the base class's glide and context fields, passing this
     * manager as its owner.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> asTypedRequest(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

	@Override
	public RequestBuilder asBitmap() {
		return asBitmapRequest();
	}

	@Override
	public RequestBuilder asDrawable() {
		return asDrawableRequest();
	}

	public GlideRequestBuilder<Bitmap> asBitmapRequest() {
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}

	public GlideRequestBuilder<Drawable> asDrawableRequest() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}
}
