/*
 * A fragment whose only work is inflating the fragment_colorpage layout; newInstance is a plain
 * factory that returns a new instance with no arguments bundle.
 */
package se.melravo.aifiswipeapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ColorPageFragment extends Fragment {
    /**
     * Factory method
     * @return ColorPageFragment
     */
    public static ColorPageFragment newInstance() {
        return new ColorPageFragment();
    }

    public ColorPageFragment() {
        //empty
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to container to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_colorpage, container, false);
    }
}
