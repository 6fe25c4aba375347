/*
 * Narrows the return type of a set of Glide RequestOptions methods to this class. Each override
 * calls the superclass method and casts what it returns, so a chain of option calls keeps the
 * GlideOptionsBuilder type. GlideRequestBuilder relies on this: it builds one of these from the
 * options its request already holds, then chains a single option onto it.
 */
package com.elsalia.tpms.app;

import android.graphics.Bitmap;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} subclass for this application whose option methods
 * return this type, so that calls can be chained.
 */
public final class GlideOptionsBuilder extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * Each cast below holds only while the superclass method hands back this object or a copy with
     * the same runtime class. A result of any other class would throw ClassCastException at the
     * cast.
     */
    @Override
    public final GlideOptionsBuilder clone() {
        return (GlideOptionsBuilder) super.clone();
    }

    @Override
    public final GlideOptionsBuilder optionalCenterCrop() {
        return (GlideOptionsBuilder) super.optionalCenterCrop();
    }

    @Override
    public final GlideOptionsBuilder dontAnimate() {
        return (GlideOptionsBuilder) super.dontAnimate();
    }

    @Override
    public final GlideOptionsBuilder optionalFitCenter() {
        return (GlideOptionsBuilder) super.optionalFitCenter();
    }

    @Override
    public final GlideOptionsBuilder optionalCenterInside() {
        return (GlideOptionsBuilder) super.optionalCenterInside();
    }

    @Override
    public final GlideOptionsBuilder lock() {
        return (GlideOptionsBuilder) super.lock();
    }

    /**
     * In Glide, autoClone makes later option calls on a locked instance work on a copy, so after
     * it a chain must keep using the returned object rather than the original.
     */
    @Override
    public final GlideOptionsBuilder autoClone() {
        return (GlideOptionsBuilder) super.autoClone();
    }

    @Override
    public final GlideOptionsBuilder sizeMultiplier(float value) {
        return (GlideOptionsBuilder) super.sizeMultiplier(value);
    }

    /**
     * Only this two-argument form is narrowed here. The one-argument override that
     * GlideRequestBuilder calls is inherited and returns the superclass type.
     */
    @Override
    public final GlideOptionsBuilder override(int width, int height) {
        return (GlideOptionsBuilder) super.override(width, height);
    }

    /**
     * GlideRequestBuilder calls this on a fresh instance to carry over the options the request
     * already holds before it adds one more.
     */
    @Override
    public final GlideOptionsBuilder apply(com.bumptech.glide.request.RequestOptions other) {
        return (GlideOptionsBuilder) super.apply(other);
    }

    @Override
    public final GlideOptionsBuilder priority(com.bumptech.glide.Priority setting) {
        return (GlideOptionsBuilder) super.priority(setting);
    }

    @Override
    public final GlideOptionsBuilder downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy setting) {
        return (GlideOptionsBuilder) super.downsample(setting);
    }

    @Override
    public final <T> GlideOptionsBuilder set(com.bumptech.glide.load.Option<T> option, T value) {
        return (GlideOptionsBuilder) super.set(option, value);
    }

    @Override
    public final GlideOptionsBuilder transform(com.bumptech.glide.load.Transformation<Bitmap> setting) {
        return (GlideOptionsBuilder) super.transform(setting);
    }

    @Override
    public final GlideOptionsBuilder placeholder(int placeholderResId) {
        return (GlideOptionsBuilder) super.placeholder(placeholderResId);
    }

    @Override
    public final GlideOptionsBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy setting) {
        return (GlideOptionsBuilder) super.diskCacheStrategy(setting);
    }

    @Override
    public final GlideOptionsBuilder signature(com.bumptech.glide.load.Key setting) {
        return (GlideOptionsBuilder) super.signature(setting);
    }

    @Override
    public final GlideOptionsBuilder decode(Class<?> type) {
        return (GlideOptionsBuilder) super.decode(type);
    }

    @Override
    public final GlideOptionsBuilder error(int errorResId) {
        return (GlideOptionsBuilder) super.error(errorResId);
    }

    @Override
    public final GlideOptionsBuilder useAnimationPool(boolean value) {
        return (GlideOptionsBuilder) super.useAnimationPool(value);
    }

    @Override
    public final GlideOptionsBuilder skipMemoryCache(boolean value) {
        return (GlideOptionsBuilder) super.skipMemoryCache(value);
    }
}
