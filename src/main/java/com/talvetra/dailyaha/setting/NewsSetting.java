/*
 * Builds the news settings screen as one ListView whose rows are inflated by position in an inner
 * BaseAdapter, with each row tagged by a string constant. A tap on a whole row is routed by that
 * tag, and the icons inside rows call the same perform methods, which push a sub-screen through
 * the navigator or open a dialog. Text size and notification choices are written to the
 * FeedManager singleton and saved, then the affected row is redrawn. When TileManager reports
 * debug mode, an eighth row appears with tools that copy the database and reset first-use state,
 * plus device, battery, network and storage readouts. Most handlers check, set and release the
 * shared ButtonLock, so repeated taps are dropped while it is held.
 */
package com.talvetra.dailyaha.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.dailyaha.AboutActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.setting.accounts.AccountsSetting;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.DebugUtils;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.FileUtils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.UpdaterCheck;

import java.io.File;

/**
 * Relies on MyNavigatorBase for getNavigator, getContext, getActivity and the lifecycle callbacks
 * overridden below. The fields that hold text views are filled only when their own rows are built,
 * so they can be null until then.
 */
public class NewsSetting extends MyNavigatorBase
{
    /**
     * Each row view carries one of these strings as its tag, and onItemClick compares against them
     * with equals, so the tag set in getView and the branch in the click listener must match
     * exactly. TAG_DEBUG has no branch, so tapping the debug row outside its buttons does nothing.
     */
    private static final String TAG_AUTOREFRESH = "AutoRefresh";
    private static final String TAG_VIDEO = "Video";
    private static final String TAG_NOTIFICATION = "Notification";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_ACCOUNTS = "Accounts";
    private static final String TAG_TEXTSIZE = "TextSize";
    private static final String TAG_ABOUT = "About";
    private static final String TAG_DEBUG = "Debug";
    /**
     * Assigned only when the debug row at position 7 is built. Most info helpers null-check these
     * fields because that row exists only in debug mode.
     */
    private TextView mScreenInfo, mUsedSpaceText, mBatteryText, mHwInfoText, mNetworkInfoText, mUUIDText, mUseCountText;
    private ImageView mivFacebook;
    private TextView mtvFacebook, mtvFacebookUsername;
    /**
     * The three text-size choices of row 3, kept so setCurrentTextSize can recolour them; they
     * stay null until that row has been inflated.
     */
    private TextView tvTS1, tvTS2, tvTS3;
    private NewsSettingAdapter mAdapter;
    /**
     * Inflater context saved in onCreateView; the debug reset button reads it later to reach the
     * app's files directory.
     */
    private Context mContext;
    /**
     * Set back to 0 whenever mHandler handles MSG_RESET_COUNT.
     */
    private int hiddenCnt = 0;

    @Override
    public String onGetTitle(Context context)
    {
        // The title is resolved from a string resource on each call.
        return context.getString(R.string.IDS_SETTING_NEWS_TITLE);
    }

    /**
     * Left empty: returning from a pushed sub-screen triggers no refresh here. Rows that show a
     * setting read FeedManager again each time getView builds them.
     */
    @Override
    public void onBack(final int viewId, final Bundle data)
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Saved for the debug row's reset button, which needs a context after this method has
        // returned.
        mContext = inflater.getContext();

        // A plain ListView built in code fills the parent; the screen itself inflates no layout
        // file.
        ListView mListView = new ListView(inflater.getContext());

        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(listViewParams);

        mAdapter = new NewsSettingAdapter();
        mListView.setAdapter(mAdapter);
        // Three identical colour stops make the gradient a solid line, which the next call sets to
        // 1 pixel high.
        mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0xff9f8b73, 0xff9f8b73, 0xff9f8b73 }));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Every row sets a String tag in getView, so this cast holds for each row the
                // adapter can produce.
                String itemType = (String) view.getTag();
                if (itemType.equals(TAG_AUTOREFRESH))
                {
                    performAutoRefresh();
                }
                else if (itemType.equals(TAG_VIDEO))
                {
                    performVideoSetting();
                }
                else if (itemType.equals(TAG_NOTIFICATION))
                {
                    performNotificationSetting();
                }
                else if (itemType.equals(TAG_SEARCH))
                {
                    performSearchSetting();
                }
                else if (itemType.equals(TAG_ACCOUNTS))
                {
                    performAccountsSetting();
                }
                else if (itemType.equals(TAG_TEXTSIZE))
                {
                    // text size is handled by the cell's own buttons
                }
                else if (itemType.equals(TAG_ABOUT))
                {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity. overridePendingTransition must come right after startActivity to
                    // swap the default transition for the zoom animations.
                    Intent intent = new Intent(getContext(), AboutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getContext().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                }
            }
        });

        return mListView;
    }

    @Override
    public void onRemove()
    {

    }

    /**
     * Takes no action on any command and always reports it as handled.
     */
    @Override
    public boolean onCommand(final int id, final Object obj)
    {

        return true;
    }

    /**
     * The only message code mHandler reacts to.
     */
    private static final int MSG_RESET_COUNT = 1001;

    /**
     * Constructed without a Looper argument, so it binds to the looper of the thread that creates
     * this object and runs handleMessage there.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case MSG_RESET_COUNT:
                    hiddenCnt = 0;
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Builds each row by position: 0 auto refresh, 1 video, 2 search, 3 text size, 4 notification,
     * 5 accounts, 6 about, and 7 debug tools in debug mode only. getItem and getItemId carry no
     * data, because clicks are dispatched by view tag rather than by item.
     */
    public class NewsSettingAdapter extends BaseAdapter
    {
        /**
         * Rows 0 to 6 are always shown; getCount adds one for the debug row.
         */
        private final int SETTING_ITEM_COUNT = 7;

        @Override
        public int getCount()
        {
            // Read on every call, so once debug mode changes, a notifyDataSetChanged call (see
            // setDebugStatus) is enough to add or drop row 7.
            return TileManager.isDebugMode() ? SETTING_ITEM_COUNT + 1 : SETTING_ITEM_COUNT;
        }

        @Override
        public Object getItem(final int position)
        {
            return null;
        }

        @Override
        public long getItemId(final int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // Each call inflates a fresh view and overwrites the recycled convertView, so each
            // position always gets its own cell layout even though the list mixes eight different
            // cell types.
            switch (position)
            {
                case 0:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_autorefresh_cell, null);
                    convertView.setTag(TAG_AUTOREFRESH);
                    TextView textViewAutoRefresh = (TextView) convertView.findViewById(R.id.TextView_AutoRefresh);
                    textViewAutoRefresh.setTypeface(FeedManager.TYPEFACE_LT);
                    ImageView btnAutoRefresh = (ImageView) convertView.findViewById(R.id.ImageView_AutoRefresh);
                    // The icon repeats the row tap, so both paths go through performAutoRefresh
                    // and its lock; rows 1, 2 and 5 wire their icons the same way.
                    btnAutoRefresh.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            performAutoRefresh();
                        }
                    });

                    break;
                case 1:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_video_cell, null);
                    convertView.setTag(TAG_VIDEO);
                    TextView textViewVideo = (TextView) convertView.findViewById(R.id.TextView_Video);
                    textViewVideo.setTypeface(FeedManager.TYPEFACE_LT);
                    ImageView btnVideo = (ImageView) convertView.findViewById(R.id.ImageView_Video);
                    btnVideo.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            performVideoSetting();
                        }
                    });
                    break;
                case 2:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_search_cell, null);
                    convertView.setTag(TAG_SEARCH);
                    TextView textViewSearch = (TextView) convertView.findViewById(R.id.TextView_Search);
                    textViewSearch.setTypeface(FeedManager.TYPEFACE_LT);
                    ImageView btnSearch = (ImageView) convertView.findViewById(R.id.ImageView_Search);
                    btnSearch.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            performSearchSetting();
                        }
                    });
                    break;
                case 3:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_textsize_cell, null);
                    convertView.setTag(TAG_TEXTSIZE);
                    TextView tvTS = (TextView) convertView.findViewById(R.id.TextView_TextSize);
                    tvTS.setTypeface(FeedManager.TYPEFACE_LT);
                    // Each choice carries its size, 1 to 3, as a string tag that onTextSizeClick
                    // parses back into an int. The views are also stored in fields for
                    // setCurrentTextSize.
                    tvTS1 = (TextView) convertView.findViewById(R.id.TextView_TextSize1);
                    tvTS1.setTypeface(FeedManager.TYPEFACE_LT);
                    tvTS1.setTag("1");
                    tvTS1.setOnClickListener(onTextSizeClick());

                    tvTS2 = (TextView) convertView.findViewById(R.id.TextView_TextSize2);
                    tvTS2.setTypeface(FeedManager.TYPEFACE_LT);
                    tvTS2.setTag("2");
                    tvTS2.setOnClickListener(onTextSizeClick());

                    tvTS3 = (TextView) convertView.findViewById(R.id.TextView_TextSize3);
                    tvTS3.setTypeface(FeedManager.TYPEFACE_LT);
                    tvTS3.setTag("3");
                    tvTS3.setOnClickListener(onTextSizeClick());
                    // This call must come after the three assignments above, because
                    // setCurrentTextSize dereferences all three fields.
                    setCurrentTextSize(parent.getContext());
                    break;
                case 4:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_notification_cell, null);
                    convertView.setTag(TAG_NOTIFICATION);
                    TextView textViewNotifi = (TextView) convertView.findViewById(R.id.TextView_Notifi);
                    textViewNotifi.setTypeface(FeedManager.TYPEFACE_LT);

                    TextView textViewNotifiSub = (TextView) convertView.findViewById(R.id.TextView_Notifi_Sub);
                    textViewNotifiSub.setTypeface(FeedManager.TYPEFACE_LT);
                    // The saved notification type is used directly as an index into the resource
                    // array, so it must lie within that array's bounds. For example, type 1 shows
                    // the array's second entry.
                    final String[] notifiArray = getResources().getStringArray(R.array.IDA_NOTIFI_ARRAY);
                    final int type = FeedManager.getInstance().getNotificationType();
                    String text = notifiArray[type];
                    textViewNotifiSub.setText(text);
                    break;
                case 5:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_accounts_cell, null);
                    convertView.setTag(TAG_ACCOUNTS);
                    TextView textViewAccounts = (TextView) convertView.findViewById(R.id.TextView_Accounts);
                    textViewAccounts.setTypeface(FeedManager.TYPEFACE_LT);
                    ImageView btnAccounts = (ImageView) convertView.findViewById(R.id.ImageView_Accounts);
                    btnAccounts.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            performAccountsSetting();
                        }
                    });
                    break;
                case 6:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_about_cell, null);
                    convertView.setTag(TAG_ABOUT);
                    TextView textViewVersionPrompt = (TextView) convertView.findViewById(R.id.TextView_Version_Prompt);
                    textViewVersionPrompt.setTypeface(FeedManager.TYPEFACE_LT);
                    TextView textViewVersion = (TextView) convertView.findViewById(R.id.TextView_Version);
                    textViewVersion.setTypeface(FeedManager.TYPEFACE_LT);
                    // The version text is hidden; only its prompt stays visible.
                    textViewVersion.setVisibility(View.INVISIBLE);

                    // A red prompt is the visible cue that debug mode is on; otherwise the prompt
                    // is black.
                    if (TileManager.isDebugMode()){
                        textViewVersionPrompt.setTextColor(Color.RED);
                    }
                     else{
                         textViewVersionPrompt.setTextColor(Color.BLACK)  ;
                    }
                    break;
                case 7:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_news_debug_cell, null);
                    convertView.setTag(TAG_DEBUG);
                    final Button btnOutputDebug = (Button) convertView.findViewById(R.id.BtnOutputDebug);
                    btnOutputDebug.setTypeface(FeedManager.TYPEFACE_LT);

                    btnOutputDebug.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // This button only checks the lock, writes the log and then releases
                            // it; it does not take the lock before the work as the other debug
                            // buttons do.
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                DebugUtils.outputLog();
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnOutputDb = (Button) convertView.findViewById(R.id.BtnOutputDb);
                    btnOutputDb.setTypeface(FeedManager.TYPEFACE_LT);
                    btnOutputDb.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();

                                // The target is a file named np.db at the root of external
                                // storage; the next line copies the app database of the same name
                                // there.
                                String toDir = Environment.getExternalStorageDirectory().getPath() + "/" + "np.db";

                                FileUtils.copyFile(v.getContext().getDatabasePath("np.db"), toDir);
                                Toast.makeText(v.getContext(), "Output DB", Toast.LENGTH_LONG).show();
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnInputDB = (Button) convertView.findViewById(R.id.BtnInputDb);
                    btnInputDB.setTypeface(FeedManager.TYPEFACE_LT);
                    btnInputDB.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();

                                String fromDir = Environment.getExternalStorageDirectory().getPath() + "/" + "np.db";

                                File fDB = new File(fromDir);
                                // The import runs only when the external copy exists; otherwise
                                // nothing is copied and no toast is shown, but the lock is still
                                // released below.
                                if (fDB.exists())
                                {
                                    FileUtils.copyFile(fDB, v.getContext().getDatabasePath("np.db").getPath());
                                    Toast.makeText(v.getContext(), "Input DB", Toast.LENGTH_LONG).show();
                                }
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnResetFirst = (Button) convertView.findViewById(R.id.BtnResetFirst);
                    btnResetFirst.setTypeface(FeedManager.TYPEFACE_LT);
                    btnResetFirst.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();

                                // Marks the app as in first use again, then deletes each file in
                                // the app's files directory whose name starts with ResourceCenter_
                                // and leaves all other files in place.
                                FeedManager.getInstance().setFirstUse(true);
                                File[] cacheFiles = mContext.getFilesDir().listFiles();
                                for (File file : cacheFiles)
                                {
                                    if (file.getName().startsWith("ResourceCenter_"))
                                    {
                                        file.delete();
                                    }
                                }
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnShowNoti = (Button) convertView.findViewById(R.id.BtnShowNoti);
                    btnShowNoti.setTypeface(FeedManager.TYPEFACE_LT);
                    btnShowNoti.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();
                                // Broadcasts the refresh-done action with Incoming set to true, so
                                // receivers of that action can be exercised without an actual
                                // refresh.
                                Intent endIntent = new Intent("com.dailyaha.refresh.all.feed.done");
                                endIntent.putExtra("Incoming", true);
                                v.getContext().sendBroadcast(endIntent);
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnPreOn = (Button) convertView.findViewById(R.id.BtnPreOn);
                    btnPreOn.setTypeface(FeedManager.TYPEFACE_LT);
                    btnPreOn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();
                                // Each of the three preload buttons stores one PreloadType value:
                                // enable here, disable and auto below.
                                FeedManager.getInstance().setPreload(FeedDef.PreloadType.enable);
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnPreOff = (Button) convertView.findViewById(R.id.BtnPreOff);
                    btnPreOff.setTypeface(FeedManager.TYPEFACE_LT);
                    btnPreOff.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();
                                FeedManager.getInstance().setPreload(FeedDef.PreloadType.disable);
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    Button btnPreAuto = (Button) convertView.findViewById(R.id.BtnPreAuto);
                    btnPreAuto.setTypeface(FeedManager.TYPEFACE_LT);
                    btnPreAuto.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(final View v)
                        {
                            if (!ButtonLock.getInstance().isBtnClicked())
                            {
                                ButtonLock.getInstance().setBtnClicked();
                                FeedManager.getInstance().setPreload(FeedDef.PreloadType.auto);
                                ButtonLock.getInstance().releaseBtnClicked(true);
                            }
                        }
                    });

                    // These views exist only in this cell. Assigning them before the helper calls
                    // below is what lets those helpers fill them.
                    mUsedSpaceText = (TextView) convertView.findViewById(R.id.TxtUsedSpace);
                    mBatteryText = (TextView) convertView.findViewById(R.id.TxtBattery);
                    mHwInfoText = (TextView) convertView.findViewById(R.id.TxtHwInfo);
                    mNetworkInfoText = (TextView) convertView.findViewById(R.id.TxtNetworkInfo);
                    mUUIDText = (TextView) convertView.findViewById(R.id.TxtUUID);
                    mUseCountText = (TextView) convertView.findViewById(R.id.TxtUpdateCount);
                    mScreenInfo = (TextView)convertView.findViewById(R.id.TxtScreenInfo);

                    mUsedSpaceText.setTypeface(FeedManager.TYPEFACE_LT);
                    mBatteryText.setTypeface(FeedManager.TYPEFACE_LT);
                    mHwInfoText.setTypeface(FeedManager.TYPEFACE_LT);
                    mNetworkInfoText.setTypeface(FeedManager.TYPEFACE_LT);
                    mUUIDText.setTypeface(FeedManager.TYPEFACE_LT);
                    mUseCountText.setTypeface(FeedManager.TYPEFACE_LT);
                    mScreenInfo.setTypeface(FeedManager.TYPEFACE_LT);

                    // Used space is computed on a background task and appears later; the other
                    // helpers read their data synchronously on this thread.
                    doCalcUsedSpace();
                    doCheckBatteryStatus();
                    getHwInfo();
                    doCheckNetworkStatus();
                    getUpdaterCheckInfo();
                    getScreenInfo();
                    break;
            }

            return convertView;
        }
    }

    // adapter refresh
    private void setDebugStatus()
    {
        // Makes the list call getCount and getView again, which is how the debug row is added or
        // removed after the mode flag changes.
        mAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener onTextSizeClick()
    {
        // A new listener is created for each text-size view; all three run the same logic and
        // differ only in the tag of the clicked view.
        return new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (!ButtonLock.getInstance().isBtnClicked())
                {
                    ButtonLock.getInstance().setBtnClicked();
                    // The tag is "1", "2" or "3" as set in getView, which gives newSize a value
                    // from 1 to 3.
                    int newSize = Integer.parseInt((String) v.getTag());
                    // only apply when the text size actually changes
                    if (FeedManager.getInstance().getTextSize() != newSize)
                    {
                        // Tiles are told about the font change first; then the new size is stored,
                        // saved and the highlight redrawn. When the size is unchanged none of this
                        // happens, and only the lock is released.
                        TileUpdateMessage message = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_FONT_SIZE);
                        TileManager.getInstance().notifyTile(message);
                        FeedManager.getInstance().setTextSize(newSize);
                        FeedManager.getInstance().saveToPref();
                        setCurrentTextSize(getContext());
                    }
                    ButtonLock.getInstance().releaseBtnClicked(true);
                }
            }
        };
    }

    /**
     * Resets all three choices to black in the LT typeface, then highlights exactly one in the
     * setting colour and RR typeface. Sizes 1 and 3 pick their own view; any other value, such as
     * 2 or an out-of-range 0, highlights the middle one.
     */
    private void setCurrentTextSize(Context context)
    {
        tvTS1.setTextColor(Color.BLACK);
        tvTS2.setTextColor(Color.BLACK);
        tvTS3.setTextColor(Color.BLACK);

        tvTS1.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);
        tvTS2.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);
        tvTS3.setTypeface(FeedManager.TYPEFACE_LT, Typeface.NORMAL);

        int color = context.getResources().getColor(R.color.setting_text_color);
        if (FeedManager.getInstance().getTextSize() == 1)
        {
            tvTS1.setTextColor(color);
            tvTS1.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
        }
        else if (FeedManager.getInstance().getTextSize() == 3)
        {
            tvTS3.setTextColor(color);
            tvTS3.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
        }
        else
        {
            tvTS2.setTextColor(color);
            tvTS2.setTypeface(FeedManager.TYPEFACE_RR, Typeface.NORMAL);
        }
    }

    private void performAutoRefresh()
    {
        if (!ButtonLock.getInstance().isBtnClicked())
        {
            // The lock is set with an argument of 1000 while the sub-screen is pushed into
            // LayoutRoot_newsSetting, and then released; a tap that arrives while the lock is held
            // is dropped. The accounts, search and video methods follow the same pattern.
            ButtonLock.getInstance().setBtnClicked(1000);
            getNavigator().next(new AutoRefreshSetting(), R.id.LayoutRoot_newsSetting);
            ButtonLock.getInstance().releaseBtnClicked();
        }
    }

    private void performNotificationSetting()
    {
        // The dialog opens on the saved type, so the current choice appears preselected.
        mNotifiType = FeedManager.getInstance().getNotificationType();
        showNotifiTypeDialog(mNotifiType);
    }

    /**
     * Pending choice in the notification dialog: written on each radio tap and applied only when
     * OK is pressed.
     */
    private int mNotifiType = 0;

    private void showNotifiTypeDialog(final int startIdx)
    {
        // Reset here so that a choice left over from an earlier cancelled dialog cannot be
        // applied.
        mNotifiType = startIdx;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(R.array.IDA_NOTIFI_ARRAY, startIdx, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                mNotifiType = which;
            }
        });
        builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // OK saves the pending choice and redraws the list so that row 4's subtitle shows
                // the new entry. Cancel has a null listener and only dismisses the dialog, leaving
                // the stored type unchanged.
                FeedManager.getInstance().setNotificationType(mNotifiType);
                FeedManager.getInstance().saveToPref();
                mAdapter.notifyDataSetChanged();
            }
        });
        builder.setTitle(R.string.IDS_SETTING_NOTIFICATION);
        builder.setNegativeButton(R.string.IDS_CANCEL, null);
        builder.show();
    }

    private void performAccountsSetting()
    {
        if (!ButtonLock.getInstance().isBtnClicked())
        {
            ButtonLock.getInstance().setBtnClicked(1000);
            getNavigator().next(new AccountsSetting(), R.id.LayoutRoot_newsSetting);
            ButtonLock.getInstance().releaseBtnClicked();
        }
    }

    private void performSearchSetting()
    {
        if (!ButtonLock.getInstance().isBtnClicked())
        {
            ButtonLock.getInstance().setBtnClicked(1000);
            getNavigator().next(new SearchSetting(), R.id.LayoutRoot_newsSetting);
            ButtonLock.getInstance().releaseBtnClicked();
        }
    }

    private void performVideoSetting()
    {
        if (!ButtonLock.getInstance().isBtnClicked())
        {
            ButtonLock.getInstance().setBtnClicked(1000);
            getNavigator().next(new VideoPlaySetting(), R.id.LayoutRoot_newsSetting);
            ButtonLock.getInstance().releaseBtnClicked();
        }
    }

    private void doCalcUsedSpace()
    {
        // Runs the size calculation off the main thread; the result shows in mUsedSpaceText when
        // the task finishes.
        CalcSizeAsyncTask task = new CalcSizeAsyncTask();
        task.execute();
    }

    private void doCheckBatteryStatus()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing needs to be unregistered later.
        Intent batteryStatus = getContext().registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. A missing status extra falls back to -1 and counts as
        // not charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        String chargingStr = isCharging ? "Charing..." : "UnCharing";
        String charingTypeStr = "none";
        // USB and AC are exclusive equality checks. Any other plug value, such as wireless or the
        // -1 default, leaves the type as none.
        if (usbCharge)
        {
            charingTypeStr = "USB";
        }
        if (acCharge)
        {
            charingTypeStr = "AC";
        }

        // Null until the debug row has been built.
        if (mBatteryText != null)
        {
            mBatteryText.setText(chargingStr + "\n" + charingTypeStr);
        }
    }

    private void doCheckNetworkStatus()
    {
        // A null NetworkInfo is reported as Disconnected with an empty second line. When
        // connected, the type name, for example WIFI or MOBILE, appears on the second line.
        NetworkInfo networkInfo = NetHelper.getNetworkInfo(getContext());
        String connection = "";
        String connectType = "";

        if (networkInfo != null)
        {
            connection = networkInfo.isConnected() ? "Connected" : "Disconnected";
            connectType = networkInfo.isConnected() ? networkInfo.getTypeName() : "";
        }
        else
        {
            connection = "Disconnected";
        }

        if (mNetworkInfoText != null)
        {
            mNetworkInfoText.setText(connection + "\n" + connectType);
        }
    }

    private void getScreenInfo()
    {
        String info_screen_size = getString(R.string.screen_size);
        String info_screen_dpi = getString(R.string.dpi);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // scaledDensity includes the user's font scale, so the divided sizes below equal dp values
        // only when that scale is 1.
        float dpiDensity = dm.scaledDensity;

        Point outSize = new Point();
        display.getSize(outSize);
        int deviceWidth = outSize.x;
        int deviceHeight = outSize.y;

        // Example: a 1080 by 1920 display at 480 dpi with scale 3.0 gives a text ending in
        // (1080-1920), scale=3.0, (360.0-640.0).
        StringBuilder builder = new StringBuilder();
        builder.append(info_screen_size).append(",");
        builder.append(info_screen_dpi).append(",").append(dm.densityDpi).append("dpi");
        builder.append(" \n(").append(deviceWidth).append("-").append(deviceHeight).append(")");
        builder.append(", scale=").append(dpiDensity);
        builder.append(", (").append((float)deviceWidth / dpiDensity).append("-").append((float)deviceHeight / dpiDensity).append(")");
        String screenInfo = builder.toString();
        // mScreenInfo is not null-checked here, so this method may run only after row 7 has
        // assigned it.
        mScreenInfo.setText(screenInfo);
    }

    private void getHwInfo()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        if (mHwInfoText != null)
        {
            // Three lines: manufacturer, model and product name from Build.
            mHwInfoText.setText(manufacturer + "\n" + model + "\n" + product);
        }
    }

    private void getUpdaterCheckInfo()
    {
        String UUID = UpdaterCheck.getUserAccount();
        // The count shown is one less than UpdaterCheck reports; for example, a use count of 5
        // displays 4.
        String UseCount = String.valueOf(UpdaterCheck.getUseCount() - 1);

        // Both views are set together, and only when both exist.
        if (mUUIDText != null && mUseCountText != null)
        {
            mUUIDText.setText(UUID);
            mUseCountText.setText(UseCount);
        }
    }

    /**
     * Holds the formatted strings between doInBackground and onPostExecute. AsyncTask runs
     * onPreExecute and onPostExecute on the main thread, so only those two touch the text view.
     */
    private class CalcSizeAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private String zsizeStr;
        private String tsizeStr;
        private String fsizeStr;
        private String cacheStr;
        private String totalStr;

        @Override
        protected void onPreExecute()
        {
            if (mUsedSpaceText != null)
            {
                mUsedSpaceText.setText("Calculating...");
            }
        }

        protected Void doInBackground(Void... param)
        {
            long tsize = 0;
            long zsize = 0;
            long fsize = 0;
            long total = 0;

            try
            {
                // The three directories are measured in turn; if a path lookup or size call
                // throws, the sizes not yet reached stay 0.
                String zPath = FeedManager.getSavedImgPath(getContext());
                zsize = FileUtils.dirSize(new File(zPath));

                String tPath = FeedManager.getSectionImgPath(getContext());
                tsize = FileUtils.dirSize(new File(tPath));

                String fPath = FeedManager.getFlickrPath(getContext());
                fsize = FileUtils.dirSize(new File(fPath));

                total = zsize + tsize + fsize;
            }
            catch (Exception e)
            {
                // keep the sizes measured so far; total stays 0
            }
            finally
            {
                // finally formats whatever was measured, so the strings are always set before
                // onPostExecute. Example: saved 2 MB, section 1 MB and flickr 3 MB give cache 4 MB
                // and total 6 MB. If the flickr lookup throws, cache shows only the section's 1 MB
                // and total shows 0.
                tsizeStr = FileUtils.sizeFormat(tsize);
                fsizeStr = FileUtils.sizeFormat(fsize);
                zsizeStr = FileUtils.sizeFormat(zsize);
                cacheStr = FileUtils.sizeFormat(fsize + tsize);
                totalStr = FileUtils.sizeFormat(total);
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            if (mUsedSpaceText != null)
            {
                // Shown as saved images, then cache (section plus flickr), then total, separated
                // by slashes.
                mUsedSpaceText.setText(zsizeStr + "/" + cacheStr + "/" + totalStr);
            }
        }
    }
}
