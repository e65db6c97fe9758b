/*
 * Shows one video article from the selected feed. The constructor reads the NewsNode at the given
 * position, pulls a video ID from its HTML URL and fills title, author and date, then doLayout
 * wires the play button, sets the info panel by orientation and starts ImageProcessAsyncTask on
 * the tile manager's image executor. That task fills a missing image path off the UI thread, and
 * onPostExecute loads a preview image (saved PNG for feed type 6, stored path offline, Flickr _b
 * rewrite, otherwise stored path) and then shows the play button. The host Activity is held weakly
 * and its reference is cleared by onRelease.
 */
package com.talvetra.dailyaha.tile.news.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.threads.ExtractNewsThread;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.DateUtils;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeArticleView extends LinearLayout implements ArticleView {

    private boolean mSetImage = false;
    private ImageView mImage;
    private ImageView mPlayBtn;
    private LinearLayout baseLayout;
    private TextView mTitle;
    private TextView mAuthor;
    private TextView mDate;
    private View mInfoLayout;
    private ProgressBar mProgressBar;
    private ImageFetcher mImageFetcher;
    public static final int VIEW = 0x0A01;

    private NewsNode mNode = null;
    private WeakReference<Activity> mCallbackRef = null;
    /**
     * Computed once in the constructor and used by the play button to build the launch URI.
     */
    private String mVideoID;

    public YoutubeArticleView(Context context, int position) {
        super(context);

        // The cast requires the context to be an Activity; the weak reference keeps this view from
        // holding a finished Activity.
        mCallbackRef = new WeakReference<Activity>((Activity) context);

        View view = LayoutInflater.from(context).inflate(R.layout.article_youtube, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mNode = FeedManager.getInstance().getSelectedFeedNews().get(position);
        // The ID comes from the article's HTML URL, not from the image path.
        String videoID = NewsLayoutHelper.extractYoutubeID(mNode.getHtmlUrl());
        mVideoID = videoID;
        baseLayout = (LinearLayout) findViewById(R.id.layout);
        mInfoLayout = findViewById(R.id.InfoLayout);

        mTitle = (TextView) findViewById(R.id.video_title);
        mTitle.setTypeface(FeedManager.TYPEFACE_CD);
        mTitle.setText(mNode.getTitle());
        mAuthor = (TextView) findViewById(R.id.video_author);
        mAuthor.setTypeface(FeedManager.TYPEFACE_IC);
        mAuthor.setText(mNode.getAuthor());
        mDate = (TextView) findViewById(R.id.video_date);
        mDate.setTypeface(FeedManager.TYPEFACE_IC);
        mDate.setText(DateUtils.getNewsSurvivalDate(mCallbackRef.get(), mNode.getUpdateDate()));
        mPlayBtn = (ImageView) findViewById(R.id.playBtn);

        DisplayMetrics dm = new DisplayMetrics();
        mCallbackRef.get().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Caps the author text at half the screen width, e.g. 540 px on a 1080 px wide display.
        mAuthor.setMaxWidth(dm.widthPixels / 2);

        doLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doLayout();
    }

    /**
     * Looks up the image and progress views again, registers the play handler, applies the
     * orientation rule and starts the image task; it runs from the constructor and on every
     * configuration change, so each rotation starts another task.
     */
    private void doLayout() {
        mImage = (ImageView) findViewById(R.id.video_image);
        mImage.setTag(R.id.type, VIEW);

        mPlayBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String sParam = "com.google.android.youtube";
                try {

                    mCallbackRef.get().startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("aha.youtube://" + mVideoID + "/?node=" + mNode.getId() + "&parent="
                                    + mNode.getParent().getId())));
                } catch (Exception localException) {
                    // Any exception from the first launch falls through to the store listing for
                    // the YouTube app package.
                    try {
                        Intent localIntent = new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=" + sParam));
                        mCallbackRef.get().startActivity(localIntent);
                    } catch (ActivityNotFoundException localActivityNotFoundException) {
                        // Used only when no activity handles market: URIs; it opens the same
                        // listing as a web page.
                        Intent localIntent2 = new Intent("android.intent.action.VIEW",
                                Uri.parse("http://play.google.com/store/apps/details?id=" + sParam));
                        mCallbackRef.get().startActivity(localIntent2);

                    }
                }
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // In landscape the title, author and date panel is hidden so the preview gets the whole
        // screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.mInfoLayout.setVisibility(View.GONE);
        } else {
            this.mInfoLayout.setVisibility(View.VISIBLE);
        }

        ImageProcessAsyncTask mTask = new ImageProcessAsyncTask();
        mTask.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXECUTOR_SHOW_IMAGE), mNode);
    }

    @Override
    public void onRelease() {
        // Cancels pending fetcher work for this image and clears the Activity reference, so later
        // task steps find no host.
        ImageFetcher.cancelWork(mImage);
        mCallbackRef.clear();
    }

    protected class ImageProcessAsyncTask extends AsyncTask<NewsNode, Void, NewsNode> {

        @Override
        protected NewsNode doInBackground(NewsNode... params) {
            Context context = mCallbackRef.get();
            // With the host gone the task cancels itself, so onCancelled runs instead of
            // onPostExecute.
            if (context == null) {
                cancel(true);
                return null;
            }
            
            NewsNode node = params[0];
            if (TextUtils.isEmpty(node.getImgPath())) {
                // Runs on this worker thread (run, not start), so it finishes before the node
                // reaches onPostExecute.
                ExtractNewsThread thread = new ExtractNewsThread(context, node, true);
                thread.run();
            }
            
            return node;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(NewsNode result) {
            // Unlike the photo view, this also requires the host Activity to still exist, since
            // later branches call it directly.
            if (result != null && !isCancelled() && mCallbackRef.get() != null) {
                // feed type 6: load the image copy saved on disk
                if (result.getParent().getType() == 6) {
                    mSetImage = true;
                    String path = FeedManager.getSavedImgPath(getContext()) + File.separator
                            + MD5Utils.ConvertToMD5(mNode.getImgPath()) + ".png";
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    if (bm != null) {
                        mImage.setImageBitmap(bm);

                    }
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    mCallbackRef.get().getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Offline, the stored path is loaded without the Flickr rewrite, and the play
                    // button is shown here because the early return skips the line after this
                    // branch.
                    if (!NetHelper.hasNetworkConnection(getContext())) {
                        mSetImage = true;
                        mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                        mImageFetcher.loadImage(mNode.getImgPath(), mImage, false);
                        mPlayBtn.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Matches a host containing "staticflickr" or "static.flickr", one path
                    // segment, then "id_secret" with an optional one-letter size suffix before the
                    // dot.
                    String patternStr = "^https?://[^/]*static\\.?flickr[^/]*/[^/]*/[^_]*_[^_]*(_[stmzbn])?\\.";

                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(result.getImgPath());
                    if (matcher != null && matcher.find()) {
                        // this is a flickr image!
                        String photoName = result.getImgPath().replaceFirst("https?://([^/]*/){1,}", "")
                                .replaceFirst("(_[stmzbn])?\\.[^/]*", "");
                        // For ".../123/456_abc_m.jpg" the name becomes "456_abc" and this yields
                        // ".../123/456_abc_b.jpg"; a path without a size suffix also gains "_b".
                        String flickrnewUrl = result.getImgPath().replaceFirst(photoName + "(_[stmzbn])?\\.",
                                photoName + "_b.");

                        if (ArticleActivity.class.isInstance(mCallbackRef.get())) {
                            mSetImage = true;
                            mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                            mImageFetcher.loadImage(flickrnewUrl, mImage, false);
                        }
                    } else if (ArticleActivity.class.isInstance(mCallbackRef.get())) {
                        mSetImage = true;

                        mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                        mImageFetcher.loadImage(result.getImgPath(), mImage, false);
                    }
                }
                // Reached after the type 6 branch and both online branches, so the play button
                // appears even when no image was loaded.
                mPlayBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}
