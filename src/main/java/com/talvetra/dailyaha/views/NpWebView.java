/*
 * WebView that passes each scroll change to an OnScrollChangedCallback and calls onScrollToBottom
 * when the visible bottom meets the scaled content height. The (Context, AttributeSet) constructor
 * turns on zoom support, plugins and JavaScript. The Context-only constructor keeps the default
 * settings.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view reporting scroll changes and reaching the bottom.
 */
public class NpWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public NpWebView(final Context context) {
        super(context, null);
    }

    public NpWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        getSettings().setSupportZoom(true);
        getSettings().setPluginsEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScrollChanged(l, t, oldl, oldt);
        }

        // The content height is scaled to pixels and floored. Example: content 1000 at scale 1.5
        // gives 1500; with a view height of 600, the bottom callback fires only when t is exactly
        // 900.
        final int h = (int) Math.floor(getContentHeight() * getScale());
        final int webViewHeight = getHeight();
        if(t + webViewHeight == h && mOnScrollChangedCallback != null){
            // touch the bottom here.
            mOnScrollChangedCallback.onScrollToBottom();
        }

    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public static interface OnScrollChangedCallback {
        public void onScrollChanged(final int l, final int t, final int oldl, final int oldt);

        public void onScrollToBottom();
    }
}
