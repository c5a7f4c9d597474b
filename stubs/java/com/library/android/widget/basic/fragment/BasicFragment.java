// Stand-in for the maker's widget library: the base fragment of the home screens. It supplies no
// view of its own, so the generated Foo_ subclasses inflate their layout.
package com.library.android.widget.basic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BasicFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
