/*
 * A fragment that only inflates the fragment_frontpage layout; newInstance returns a new instance
 * without arguments.
 */
package se.melravo.aifiswipeapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FrontPageFragment extends Fragment {

    public FrontPageFragment() {

    }

    public static FrontPageFragment newInstance() {
        return new FrontPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_frontpage, container, false);
    }
}
