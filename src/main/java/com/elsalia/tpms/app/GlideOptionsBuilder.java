package com.elsalia.tpms.app;

import android.graphics.Bitmap;

/**
 * The {@link com.bumptech.glide.f.e} subclass for this application whose option methods
 * return this type, so that calls can be chained.
 */
public final class GlideOptionsBuilder extends com.bumptech.glide.f.e implements Cloneable {
    /**
     * Each override only narrows the return type. The cast holds as long as the superclass method
     * returns this instance or another GlideOptionsBuilder; otherwise it throws
     * ClassCastException.
     */
    @Override
    public final GlideOptionsBuilder a() {
        return (GlideOptionsBuilder) super.a();
    }

    @Override
    public final GlideOptionsBuilder d() {
        return (GlideOptionsBuilder) super.d();
    }

    @Override
    public final GlideOptionsBuilder e() {
        return (GlideOptionsBuilder) super.e();
    }

    @Override
    public final GlideOptionsBuilder f() {
        return (GlideOptionsBuilder) super.f();
    }

    @Override
    public final GlideOptionsBuilder g() {
        return (GlideOptionsBuilder) super.g();
    }

    @Override
    public final GlideOptionsBuilder h() {
        return (GlideOptionsBuilder) super.h();
    }

    @Override
    public final GlideOptionsBuilder i() {
        return (GlideOptionsBuilder) super.i();
    }

    @Override
    public final GlideOptionsBuilder a(float value) {
        return (GlideOptionsBuilder) super.a(value);
    }

    @Override
    public final GlideOptionsBuilder a(int first, int second) {
        return (GlideOptionsBuilder) super.a(first, second);
    }

    @Override
    public final GlideOptionsBuilder a(com.bumptech.glide.f.e other) {
        return (GlideOptionsBuilder) super.a(other);
    }

    @Override
    public final GlideOptionsBuilder a(com.bumptech.glide.i setting) {
        return (GlideOptionsBuilder) super.a(setting);
    }

    @Override
    public final GlideOptionsBuilder a(com.bumptech.glide.load.d.a.j setting) {
        return (GlideOptionsBuilder) super.a(setting);
    }

    @Override
    public final <T> GlideOptionsBuilder a(com.bumptech.glide.load.h<T> option, T value) {
        return (GlideOptionsBuilder) super.a(option, value);
    }

    @Override
    public final GlideOptionsBuilder a(com.bumptech.glide.load.l<Bitmap> setting) {
        return (GlideOptionsBuilder) super.a(setting);
    }

    @Override
    public final GlideOptionsBuilder a(int value) {
        return (GlideOptionsBuilder) super.a(value);
    }

    @Override
    public final GlideOptionsBuilder b(com.bumptech.glide.load.b.i setting) {
        return (GlideOptionsBuilder) super.b(setting);
    }

    @Override
    public final GlideOptionsBuilder b(com.bumptech.glide.load.g setting) {
        return (GlideOptionsBuilder) super.b(setting);
    }

    @Override
    public final GlideOptionsBuilder b(Class<?> type) {
        return (GlideOptionsBuilder) super.b(type);
    }

    @Override
    public final GlideOptionsBuilder b(int value) {
        return (GlideOptionsBuilder) super.b(value);
    }

    @Override
    public final GlideOptionsBuilder b(boolean value) {
        return (GlideOptionsBuilder) super.b(value);
    }

    @Override
    public final GlideOptionsBuilder c(boolean value) {
        return (GlideOptionsBuilder) super.c(value);
    }

    /**
     * Returns whatever a() gives instead of calling super.clone(), so the result keeps this type.
     */
    @Override
    public Object clone() {
        return a();
    }
}
