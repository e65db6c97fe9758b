/*
 * Empty support Fragment whose no-argument constructor and (Context, AttributeSet) constructor
 * both do nothing.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

/**
 * Blank Setting Layout
 */
public class MySettingView extends Fragment {
    public MySettingView(Context context, AttributeSet attrs)
    {}

    public MySettingView()
    {}
}
