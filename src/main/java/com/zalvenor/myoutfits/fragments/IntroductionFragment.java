package com.zalvenor.myoutfits.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;

/**
 * One page of the Welcome screen's introduction pager. It shows only the page's title; the
 * picture behind the pager and its cross-fade belong to WelcomeActivity.
 */
public class IntroductionFragment extends Fragment {

    private static final String ARG_TITLE = "ARG_TITLE";

    public IntroductionFragment() {}

    public static IntroductionFragment newInstance(String title) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewIntroductionTitle);
        textViewTitle.setText(getArguments().getString(ARG_TITLE));
        return view;
    }
}
