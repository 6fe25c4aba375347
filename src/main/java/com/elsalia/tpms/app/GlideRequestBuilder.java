package com.elsalia.tpms.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.e_2;

/**
 * The {@link com.bumptech.glide.k} subclass for this application whose methods return this
 * type, so that the options of {@link GlideOptionsBuilder} can be chained onto a request.
 *
 * @param <TranscodeType> The type of resource that will be transcoded from the decoded and
 *                       translated resource.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.k<TranscodeType>
        implements Cloneable {

    /**
     * Package-private, so instances can only be created within this package.
     */
    GlideRequestBuilder(e_2 glide, com.bumptech.glide.l manager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, manager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(
            com.bumptech.glide.load.b.i diskCacheStrategy) {
        // Options that are already a GlideOptionsBuilder are changed in place. Otherwise a new
        // GlideOptionsBuilder is built from the field b. Either way b then holds a
        // GlideOptionsBuilder, so later option calls take the first branch.
        b = (this.a() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.a()
                : new GlideOptionsBuilder().a(this.b))
                .b(diskCacheStrategy);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int placeholderResId) {
        // Same option handling as diskCacheStrategy.
        b = (this.a() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.a()
                : new GlideOptionsBuilder().a(this.b))
                .a(placeholderResId);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> error(int errorResId) {
        // Same option handling as diskCacheStrategy.
        b = (this.a() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.a()
                : new GlideOptionsBuilder().a(this.b))
                .b(errorResId);

        return this;
    }

    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        // Same option handling as diskCacheStrategy.
        b = (this.a() instanceof GlideOptionsBuilder
                ? (GlideOptionsBuilder) this.a()
                : new GlideOptionsBuilder().a(this.b))
                .e();

        return this;
    }

    /**
     * These overrides route to the named methods below, which call super directly. Calling
     * this.a(...) there would recurse back into these overrides.
     */
    @Override
    public com.bumptech.glide.k<TranscodeType> a(Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(com.bumptech.glide.f.d<TranscodeType> listener) {
        return addListener(listener);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(com.bumptech.glide.f.e baseRequestOptions) {
        return applyOptions(baseRequestOptions);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(Object model) {
        return loadObject(model);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(String string) {
        return loadString(string);
    }

    @Override
    public com.bumptech.glide.k<TranscodeType> a(byte[] bytes) {
        return loadBytes(bytes);
    }

    /**
     * Routes to cloneRequest, which calls super.b() rather than this.b() so it does not recurse
     * into this override.
     */
    @Override
    public com.bumptech.glide.k<TranscodeType> b() {
        return cloneRequest();
    }

    /**
     * Not the same as b(): this goes to thumbnailListener, not cloneRequest.
     */
    @Override
    public com.bumptech.glide.k<TranscodeType> b(com.bumptech.glide.f.d<TranscodeType> listener) {
        return thumbnailListener(listener);
    }

    public GlideRequestBuilder<TranscodeType> loadBitmap(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.a(bitmap);
    }

    public GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.a(uri);
    }

    public GlideRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.f.e baseRequestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(baseRequestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.a(string);
    }

    public GlideRequestBuilder<TranscodeType> loadBytes(byte[] bytes) {
        return (GlideRequestBuilder<TranscodeType>) super.a(bytes);
    }

    public GlideRequestBuilder<TranscodeType> addListener(com.bumptech.glide.f.d<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>) super.a(listener);
    }

    /**
     * Both clone() and b() go through cloneRequest, so both return a GlideRequestBuilder.
     */
    @Override
    public Object clone() {
        return cloneRequest();
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    public GlideRequestBuilder<TranscodeType> thumbnailListener(
            com.bumptech.glide.f.d<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>) super.b(thumbnailRequest);
    }
}
