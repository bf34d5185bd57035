package com.tuyasmart.stencil.base.fragment;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the SDK's fragment base.
 */
public class BaseFragment extends Fragment {
}
