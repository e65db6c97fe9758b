/*
 * Acts as a process-wide event hub and thread-pool registry for the tiles. Components register as
 * observers, and notifyTile delivers a TileUpdateMessage to all of them, either at once on the
 * calling thread or later through a shared static Handler. A newer delayed message with the same
 * code replaces the pending one. initialize checks the network type once and sizes the download
 * and preload pools from it; the pools live in a static map built on first use, so whichever of
 * initialize or getExecutor runs first fixes their sizes.
 */
package com.talvetra.dailyaha.tile.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.SparseArray;

import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.utils.NetHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileManager extends Observable {

    /**
     * Keys into the executor map. They form their own key space and are unrelated to the
     * TileUpdateMessage codes that have the same values.
     */
    public static final int EXECUTOR_DL_IMAGE = 0x1001;
    public static final int EXECUTOR_LAYOUT_NEWS = 0x1002;
    public static final int EXECUTOR_REFRESH_NEWS = 0x1003;
    public static final int EXECUTOR_NEWS_DESC = 0x1004;
    public static final int EXECUTOR_SHOW_IMAGE = 0x1005;
    public static final int EXRCUTOR_PRELOAD_NEWS = 0x1006;


    /**
     * Built when the class is initialized, so it posts to the Looper of the thread that first
     * loads TileManager, and delayed notifications run on that thread.
     */
    public static final Handler mHandler = new Handler();

    /**
     * Single instance, created lazily by getInstance.
     */
    protected static TileManager _instance = null;

    protected static boolean mDebugMode = false;

    /**
     * Wraps a message for delayed posting and exposes it, so a later call can compare action codes
     * before cancelling.
     */
    protected class NotifyRunnable implements Runnable {

        private TileUpdateMessage message = null;

        public NotifyRunnable(TileUpdateMessage message) {
            this.message = message;
        }

        public TileUpdateMessage getNotifyMessage() {
            return this.message;
        }

        @Override
        public void run() {
            TileManager.this.notifyTile(this.message);

        }

    }

    /**
     * Most recently posted delayed notification; only this one can be cancelled by the delayed
     * notifyTile.
     */
    protected NotifyRunnable mRunnable = null;
    protected boolean mStartup = false;

    /**
     * Static map from EXECUTOR_ ids to pools, shared across the process and filled once.
     */
    private static SparseArray<ExecutorService> mExecutros = null;

    protected TileManager() {
    }

    public static TileManager getInstance() {
        if (_instance == null) {
            _instance = new TileManager();
        }
        return _instance;
    }

    private Context mContext;

    /**
     * Any active network whose type is not mobile counts as Wi-Fi, and no network counts as not
     * Wi-Fi; for example an Ethernet connection gives isWifi true. The call has no effect on pool
     * sizes if the executors already exist.
     */
    public void initialize(Context context){
        mContext = context;
        boolean isWifi = true;

        NetworkInfo info = NetHelper.getNetworkInfo(context);
        if(info == null){
            isWifi = false;
        } else {
            if(info.getType() != ConnectivityManager.TYPE_MOBILE){
                isWifi = true;
            } else {
                isWifi = false;
            }
        }
        initialExecutor(isWifi);
    }

    public Context getContext(){
        return this.mContext;
    }

    public void release() {
    }

    public void notifyTile(TileUpdateMessage message) {
        // setChanged is required because Observable.notifyObservers skips observers unless the
        // changed flag is set; observers then run synchronously on the caller's thread.
        setChanged();
        notifyObservers(message);
    }

    public void notifyTile(int what) {
        TileUpdateMessage message = new TileUpdateMessage(what);
        notifyTile(message);
    }

    public void notifyTile(TileUpdateMessage message, long delay) {

        // The pending runnable is cancelled only when it carries the same code. Example: posting
        // ACTION_NEWS_LOAD twice within the delay delivers it once. A pending message with a
        // different code still fires, but its reference is replaced and can no longer be cancelled
        // here.
        if (mRunnable != null && mRunnable.getNotifyMessage().what == message.what) {
            mHandler.removeCallbacks(mRunnable);
        }

        mRunnable = new NotifyRunnable(message);
        mHandler.postDelayed(mRunnable, delay);
    }

    public ExecutorService getExecutor(int executorId) {
        // When this runs before initialize, the pools are built with the non-Wi-Fi sizes.
        if (mExecutros == null) {
            initialExecutor();
        }
        // SparseArray.get returns null for an id that was never put.
        return mExecutros.get(executorId);
    }

    @Override
    public void addObserver(Observer ob) {
        super.addObserver(ob);
    }

    @Override
    public synchronized void deleteObserver(Observer ob) {
        super.deleteObserver(ob);
    }

    public static boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * Static setter that also broadcasts ACTION_DEBUG_OPEN or ACTION_DEBUG_CLOSE synchronously,
     * creating the instance if needed.
     */
    public static void setDebugMode(boolean mode) {
        mDebugMode = mode;
        int message = mDebugMode ? TileUpdateMessage.ACTION_DEBUG_OPEN : TileUpdateMessage.ACTION_DEBUG_CLOSE;

        TileManager.getInstance().notifyTile(message);
    }

    public void setStartup(boolean startup) {
        mStartup = startup;
    }

    public boolean isStartup() {
        return mStartup;
    }

    private void initialExecutor() {
        initialExecutor(false);
    }

    /**
     * On Wi-Fi the download and preload pools get one thread each, otherwise three and two. Image
     * display always gets three threads, and layout, refresh and description get one each. The
     * null check makes repeated calls no-ops.
     */
    private void initialExecutor(boolean isWifi) {
        if (mExecutros == null) {
            mExecutros = new SparseArray<ExecutorService>();
            mExecutros.put(EXECUTOR_SHOW_IMAGE, Executors.newFixedThreadPool(3));
            mExecutros.put(EXECUTOR_LAYOUT_NEWS, Executors.newSingleThreadExecutor());
            mExecutros.put(EXECUTOR_REFRESH_NEWS, Executors.newSingleThreadExecutor());
            mExecutros.put(EXECUTOR_NEWS_DESC, Executors.newSingleThreadExecutor());
            if (isWifi) {
                mExecutros.put(EXECUTOR_DL_IMAGE, Executors.newFixedThreadPool(1));
                mExecutros.put(EXRCUTOR_PRELOAD_NEWS, Executors.newFixedThreadPool(1));
            } else {
                mExecutros.put(EXECUTOR_DL_IMAGE, Executors.newFixedThreadPool(3));
                mExecutros.put(EXRCUTOR_PRELOAD_NEWS, Executors.newFixedThreadPool(2));
            }

        }
    }

}
