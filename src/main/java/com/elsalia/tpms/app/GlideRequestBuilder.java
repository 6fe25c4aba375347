package com.elsalia.tpms.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;

/**
 * The {@link com.bumptech.glide.RequestBuilder} subclass for this application whose methods return this
 * type, so that the options of {@link GlideOptionsBuilder} can be chained onto a request.
 *
 * @param <TranscodeType> The type of resource that will be transcoded from the decoded and
 *                       translated resource.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Package-private, so instances can only be created within this package.
     */
    GlideRequestBuilder(Glide glide, com.bumptech.glide.RequestManager manager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, manager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(
            com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        // Options that are already a GlideOptionsBuilder are changed in place. Otherwise a new
        // GlideOptionsBuilder is built from the field requestOptions. Either way requestOptions then holds a
        // GlideOptionsBuilder, so later option calls take the first branch.
        requestOptions = (this.getMutableOptions() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.getMutableOptions()
                : new GlideOptionsBuilder().apply(this.requestOptions))
                .diskCacheStrategy(diskCacheStrategy);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int placeholderResId) {
        // Same option handling as diskCacheStrategy.
        requestOptions = (this.getMutableOptions() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.getMutableOptions()
                : new GlideOptionsBuilder().apply(this.requestOptions))
                .placeholder(placeholderResId);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> override(int size) {
        // Same option handling as diskCacheStrategy.
        requestOptions = (this.getMutableOptions() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.getMutableOptions()
                : new GlideOptionsBuilder().apply(this.requestOptions))
                .override(size);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> error(int errorResId) {
        // Same option handling as diskCacheStrategy.
        requestOptions = (this.getMutableOptions() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.getMutableOptions()
                : new GlideOptionsBuilder().apply(this.requestOptions))
                .error(errorResId);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        // Same option handling as diskCacheStrategy.
        requestOptions = (this.getMutableOptions() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.getMutableOptions()
                : new GlideOptionsBuilder().apply(this.requestOptions))
                .dontAnimate();

        return this;
    }

    /**
     * These overrides route to the named methods below, which call super directly. Calling
     * this.load(...) there would recurse back into these overrides.
     */
    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions baseRequestOptions) {
        return applyOptions(baseRequestOptions);
    }

    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> load(Object model) {
        return loadObject(model);
    }

    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> load(String string) {
        return loadString(string);
    }

    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> load(byte[] bytes) {
        return loadBytes(bytes);
    }

    /**
     * Routes to cloneRequest, which calls super.clone() rather than this.clone() so it does not recurse
     * into this override.
     */
    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }

    /**
     * Routes to setListener, which calls super.listener() rather than this.listener().
     */
    @Override
    public com.bumptech.glide.RequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return setListener(listener);
    }

    public GlideRequestBuilder<TranscodeType> loadBitmap(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.load(uri);
    }

    public GlideRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.request.RequestOptions baseRequestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(baseRequestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    public GlideRequestBuilder<TranscodeType> loadBytes(byte[] bytes) {
        return (GlideRequestBuilder<TranscodeType>) super.load(bytes);
    }

    public GlideRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    public GlideRequestBuilder<TranscodeType> setListener(
            com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(listener);
    }
}
