/*
 * Abstract navigator page built on Tile that stores its navigator, a result code, a data bundle,
 * an extra tag and a pending link. A call to navigator(link) runs onNavigator at once when a
 * parent navigator is set. Otherwise the link is saved and replayed on the next onStart. Progress
 * dialog requests are sent to TileManager as TileUpdateMessage objects. Animations from
 * onCreateAnimation pass their start, end and repeat events to an optional NavAnimationListener.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.Tile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;

/**
 * Base page for the push/pop navigation handled by MyNavigator
 */
public abstract class MyNavigatorBase extends Tile {
    public static int ANIMATION_START = 0x3e9;
    public static int ANIMATION_END = 0x3ea;

    public interface NavAnimationListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationRepeat();
    }

    /**
     * Set when navigator() is called before a parent navigator exists; onStart clears it and runs
     * onNavigator with the saved mLink.
     */
    private boolean doNavigator = false;
    private MyNavigator mParent = null;
    private int mCode = -1;
    private Bundle mData = null;
    private String mTag = null;
    private String mLink;
    private NavAnimationListener mAnimListener;

    public String getTitle(Context context) {
        return onGetTitle(context);
    }

    public void setCode(int value) {
        if (mCode != value) {
            mCode = value;
        }
    }

    public int getCode() {
        return mCode;
    }

    public MyNavigator getNavigator() {
        return mParent;
    }

    protected void setNavigator(MyNavigator value) {
        if (mParent != value) {
            mParent = value;
        }
    }

    public void setData(Bundle value) {
        mData = value;
    }

    protected Bundle getData() {
        return mData;
    }

    public void setExTag(String tag) {
        mTag = tag;
    }

    public String getExTag() {
        return mTag;
    }

    protected Bundle getResultData() {
        return null;
    }

    /**
     * Uses TileManager's context when it has one; the fallback calls getContext on the navigator,
     * so a navigator must already be set at that point.
     */
    protected Context getContext() {
        return TileManager.getInstance().getContext() != null ?
                TileManager.getInstance().getContext() :
                getNavigator().getContext();
    }

    protected void showProgressDialog() {
        showProgressDialog(false);
    }

    /**
     * arg1 carries the string resource for the processing text, and obj carries the cancel flag as
     * the string "true" or "false" rather than as a Boolean.
     */
    protected void showProgressDialog(boolean cancelable) {
        TileUpdateMessage msg = new TileUpdateMessage();
        // show progress dialog
        msg.what = TileUpdateMessage.ACTION_SHOW_PROGRESS;
        msg.arg1 = R.string.IDS_TOAST_PROCESSING;
        msg.obj = cancelable ? Boolean.toString(true) : Boolean.toString(false);
        TileManager.getInstance().notifyTile(msg);
    }

    protected void hideProgressDialog() {
        TileUpdateMessage msg = new TileUpdateMessage();
        // hide progress dialog
        msg.what = TileUpdateMessage.ACTION_HIDE_PROGRESS;
        TileManager.getInstance().notifyTile(msg);
    }

    protected String getLink() {
        return mLink;
    }

    public String onGetTitle(Context context) {
        return "";
    }

    public abstract void onBack(int code, Bundle data);

    public abstract void onRemove();

    /**
     * Default hook for links that does nothing and returns false; subclasses override it to act on
     * the link given to navigator() or replayed from onStart.
     */
    public boolean onNavigator(String link) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onCommand(int cmd, Object param) {
        return false;
    }

    /**
     * super.onStart runs first, then any deferred link is handled; the flag is cleared before
     * onNavigator so the link is replayed only once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (doNavigator) {
            doNavigator = false;
            onNavigator(mLink);
        }
    }

    /**
     * With a navigator set, the link goes straight to onNavigator and is not stored in mLink.
     * Without one, the link waits in mLink until onStart.
     */
    public void navigator(String link) {
        if (mParent != null) {
            doNavigator = false;
            onNavigator(link);
        } else {
            doNavigator = true;
            mLink = link;
        }
    }

    public void setAnimListener(NavAnimationListener listener) {
        if (mAnimListener != listener) {
            mAnimListener = listener;
        }
    }

    /**
     * If the superclass returns no animation but nextAnim is a nonzero resource id, it is loaded
     * from that resource. mAnimListener is read when each event fires, so a listener set after the
     * animation is created still gets later events.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mAnimListener != null) {
                        mAnimListener.onAnimationStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mAnimListener != null) {
                        mAnimListener.onAnimationEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (mAnimListener != null) {
                        mAnimListener.onAnimationRepeat();
                    }
                }
            });
        }
        return anim;
    }
}
