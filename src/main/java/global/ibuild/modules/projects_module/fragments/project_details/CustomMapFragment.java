/*
 * Wraps the view built by SupportMapFragment in a MapWrapperLayout, so the wrapper is what gets
 * attached while getView still returns the inner map view. onCreateView must run before
 * setOnDragListener, since the wrapper field stays null until then.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

import global.ibuild.modules.projects_module.models.MapWrapperLayout;

/**
 * CustomMapFragment is used to include map part
 * so notify parent view at transparent part
 * of map
 *
 * @see SupportMapFragment
 */

public class CustomMapFragment extends SupportMapFragment {
    /**
     * Fake parent view
     */
    private MapWrapperLayout mMapWrapperLayout;
    /**
     * Original view
     */
    private View mOriginalView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        mOriginalView = super.onCreateView(inflater, parent, savedInstanceState);

        mMapWrapperLayout = new MapWrapperLayout(getActivity());
        mMapWrapperLayout.addView(mOriginalView);

        return mMapWrapperLayout;
    }

    /**
     * Returns the inner map view, not the wrapper that onCreateView handed back, so callers reach
     * the map itself.
     */
    @Override
    public View getView() {
        return mOriginalView;
    }

    public void setOnDragListener(View.OnDragListener onDragListener) {
        mMapWrapperLayout.setOnDragListener(onDragListener);
    }

}
