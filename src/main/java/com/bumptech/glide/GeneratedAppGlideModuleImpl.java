/*
 * Glide calls applyOptions while it builds its instance and registerComponents once that instance
 * exists. Both go to the one MyAppGlideModule made in the constructor, so any state that module
 * keeps is shared by the two calls. The request manager factory is the only hook answered here
 * rather than passed on, and it sets the RequestManager type Glide hands out.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.elsalia.tpms.app.AppRequestManager;
import com.elsalia.tpms.app.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Stands for the code Glide's annotation processor generates from {@link MyAppGlideModule}.
 * Glide looks this class up by name and creates it through its public no-arg constructor. It
 * passes the module calls on to MyAppGlideModule, and its request manager factory builds
 * {@link AppRequestManager}, so that Glide.with returns that type.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // MyAppGlideModule's answer decides whether Glide also looks for modules declared in the
        // manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no other module.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                // Each request manager is built on the lifecycle and tree node Glide passes in, so
                // it follows the host it was requested for.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
