/*
 * Hosts a route list fragment for picking a route, copying the selection options from the starting
 * intent into the fragment's arguments. SelectRouteArgs writes and reads those options as prefixed
 * intent extras. SelectRouteReader reads or writes only the selected route id.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public final class SelectRouteActivity extends MeterActivity
{
    @Override
    View createContentView() {
        final SafeFrameLayout safeFrameLayout = new SafeFrameLayout(this);
        // A freshly generated id is needed because the fragment transaction below targets the
        // container by id. The layout is returned to the caller while the commit runs
        // asynchronously.
        final int viewId = AppUtils.generateViewId();
        safeFrameLayout.setId(viewId);
        safeFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Each option is read from the launching intent and copied unchanged, defaults included,
        // into the bundle handed to the fragment.
        final SelectRouteArgs args = new SelectRouteArgs(this.getIntent());
        final RouteFragment.SelectRouteBundle selectRouteBundle = new RouteFragment.SelectRouteBundle();
        selectRouteBundle.setSelectedRouteId(args.getSelectedRouteId());
        selectRouteBundle.setSelectedRoute(args.isSetSelectedRoute());
        selectRouteBundle.setDefaultRoute(args.isSetDefaultRoute());
        selectRouteBundle.setRouteForRunId(args.getRouteForRunId());
        selectRouteBundle.setModal(args.isModal());
        final RouteFragment fragment = new RouteFragment();
        fragment.setArguments(selectRouteBundle.getArguments());
        this.getSupportFragmentManager().beginTransaction().replace(viewId, fragment).commit();
        return safeFrameLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        this.setTitle(AppUtils.localizedString("SelectRoute"));
    }

    static final class SelectRouteArgs extends ActivityIntent
    {
        SelectRouteArgs() {
            super(SelectRouteActivity.class);
        }

        SelectRouteArgs(final Intent intent) {
            super(intent);
        }

        int getSelectedRouteId() {
            // Returns -2 when no route id was put, which is distinct from the -1 default used for
            // the run id.
            return this.getIntent().getIntExtra(this.prefixKey("selectedRouteID"), -2);
        }

        boolean isSetDefaultRoute() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setDefaultRoute"), false);
        }

        int getRouteForRunId() {
            // Defaults to -1 when the caller named no run.
            return this.getIntent().getIntExtra(this.prefixKey("setRouteForRunID"), -1);
        }

        boolean isSetSelectedRoute() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setSelectedRoute"), false);
        }

        void setSelectedRouteId(final int n) {
            this.getIntent().putExtra(this.prefixKey("selectedRouteID"), n);
        }

        void setDefaultRoute(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setDefaultRoute"), b);
        }

        void setRouteForRunId(final int n) {
            this.getIntent().putExtra(this.prefixKey("setRouteForRunID"), n);
        }

        void setSelectedRoute(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setSelectedRoute"), b);
        }
    }
    
    /**
     * Reads and writes the selected route id with the same key name and -2 default as
     * SelectRouteArgs.
     */
    static final class SelectRouteReader extends IntentBase
    {
        SelectRouteReader() {
        }

        SelectRouteReader(final Intent intent) {
            super(intent);
        }

        int getSelectedRouteId() {
            return this.getIntent().getIntExtra(this.prefixKey("selectedRouteID"), -2);
        }

        void setSelectedRouteId(final int n) {
            this.getIntent().putExtra(this.prefixKey("selectedRouteID"), n);
        }
    }
}
