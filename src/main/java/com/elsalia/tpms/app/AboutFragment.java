/*
 * Shows the about screen: it inflates its layout, writes a fixed version label into it and sets
 * the title on each refresh. It has no views to wire up and always reports not ready from
 * checkReady.
 */
package com.elsalia.tpms.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;

public class AboutFragment extends BaseFragment {
    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    protected void initViews(View root) {

    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.about_title);
    }

    @Override
    protected boolean checkReady() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        TextView versionTxt = (TextView) view.findViewById(R.id.tv_version);
        // The label reads "v2.1.5" from a literal here, not from the installed package.
        versionTxt.setText(String.format("v%s", "2.1.5"));
        return view;
    }
}
