/*
 * Shows one photo article from the selected feed as a full-size layout. The constructor fills
 * title, author and date from the NewsNode at the given position, then doLayout wires the image
 * click, sets the info panel by orientation and starts ImageProcessAsyncTask on the tile manager's
 * image executor. The task fills a missing image path off the UI thread, and onPostExecute picks
 * the image source: a PNG saved on disk for feed type 6, the stored path when offline, a Flickr
 * URL rewritten to its _b size, or the stored path otherwise. The host Activity is held weakly,
 * and onRelease cancels image work and clears that reference.
 */
package com.talvetra.dailyaha.tile.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoArticleView extends LinearLayout implements ArticleView {

    private boolean mSetImage = false;
    private ImageView mImage;
    private LinearLayout baseLayout;
    private TextView mTitle;
    private TextView mAuthor;
    private TextView mDate;
    private View mInfoLayout;
    private ProgressBar mProgressBar;
    /**
     * First underscore-separated part of a Flickr file name, e.g. "456" for ".../456_abc_m.jpg";
     * set only when the image path matches the Flickr pattern.
     */
    private String mPhotoID;
    private ImageFetcher mImageFetcher;

    /**
     * Tag stored on the image view under R.id.type; YoutubeArticleView tags its image with the
     * same value.
     */
    public static final int VIEW = 0x0A01;

    private NewsNode mNode = null;
    /**
     * Weak so this view does not keep a finished Activity alive; after onRelease clears it, get()
     * returns null and the async task cancels itself.
     */
    private WeakReference<Activity> mCallbackRef = null;

    public PhotoArticleView(Context context, int position) {
        super(context);
        // The cast requires the context to be an Activity, otherwise the constructor throws
        // ClassCastException.
        mCallbackRef = new WeakReference<Activity>((Activity) context);

        View view = LayoutInflater.from(context).inflate(R.layout.article_photo, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The position indexes the feed list currently selected in FeedManager and must be in
        // range for it.
        mNode = FeedManager.getInstance().getSelectedFeedNews().get(position);
        baseLayout = (LinearLayout) findViewById(R.id.layout);
        mInfoLayout = findViewById(R.id.InfoLayout);

        mTitle = (TextView) findViewById(R.id.photo_title);
        mTitle.setTypeface(FeedManager.TYPEFACE_CD);
        mTitle.setText(mNode.getTitle());
        mAuthor = (TextView) findViewById(R.id.photo_author);
        mAuthor.setTypeface(FeedManager.TYPEFACE_IC);
        mAuthor.setText(mNode.getAuthor());
        mDate = (TextView) findViewById(R.id.photo_date);
        mDate.setTypeface(FeedManager.TYPEFACE_IC);
        mDate.setText(DateUtils.getNewsSurvivalDate(mCallbackRef.get(), mNode.getUpdateDate()));

        String url = mNode.getImgPath();
        if (!TextUtils.isEmpty(url)) {
            // Matches a host containing "staticflickr" or "static.flickr", one path segment, then
            // "id_secret" with an optional one-letter size suffix before the dot.
            String patternStr = "^https?://[^/]*static\\.?flickr[^/]*/[^/]*/[^_]*_[^_]*(_[stmzbn])?\\.";

            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(url);
            if (matcher != null && matcher.find()) {
                // this is a flickr image!
                String photoName = url.replaceFirst("https?://([^/]*/){1,}", "").replaceFirst("(_[stmzbn])?\\.[^/]*",
                        "");
                String flickrnewUrl = url.replaceFirst(photoName + "(_[stmzbn])?\\.", photoName + "_b.");
                mPhotoID = photoName.split("_")[0];
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        mCallbackRef.get().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Caps the author text at half the screen width, e.g. 540 px on a 1080 px wide display, so
        // the date keeps room on the same row.
        mAuthor.setMaxWidth(dm.widthPixels / 2);
        doLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change reruns doLayout, which starts another image task, so the image
        // is reloaded after rotation.
        doLayout();
    }

    /**
     * Looks up the image and progress views again, registers the click handler, applies the
     * orientation rule and starts the image task; it runs once from the constructor and again on
     * every configuration change.
     */
    private void doLayout() {
        mImage = (ImageView) findViewById(R.id.photo_image);
        mImage.setTag(R.id.type, VIEW);
        mImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ArticleActivity act = ((ArticleActivity) mCallbackRef.get());

                // The Activity may already be gone, in which case the click does nothing.
                if (act != null)
                    act.showArticleGallery(mNode.getImgPath());
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // In landscape the title, author and date panel is hidden so the photo gets the whole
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
        // Cancels pending fetcher work for this image and clears the Activity reference; tasks
        // that start after this see a null host.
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
                // Runs on this worker thread (run, not start), so it finishes before the node is
                // handed to onPostExecute.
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
            if (result != null && !isCancelled()) {
                // feed type 6: load the image copy saved on disk
                if (result.getParent().getType() == 6) {
                    mSetImage = true;
                    // The file name is the MD5 of the image URL plus ".png" inside FeedManager's
                    // saved-image directory.
                    String path = FeedManager.getSavedImgPath(getContext()) + File.separator
                            + MD5Utils.ConvertToMD5(mNode.getImgPath()) + ".png";
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    // A missing or unreadable file leaves the image view unchanged.
                    if (bm != null) {
                        mImage.setImageBitmap(bm);
                    }
                } else if (!NetHelper.hasNetworkConnection(getContext())) {
                    // With no network, the original path is requested rather than the _b variant.
                    // As in the other branches, the image is requested only while the host is an
                    // ArticleActivity.
                    if (ArticleActivity.class.isInstance(mCallbackRef.get())) {
                        // With no connection the path is passed to the fetcher unchanged, without
                        // the Flickr size rewrite.
                        mSetImage = true;
                        mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                        mImageFetcher.loadImage(mNode.getImgPath(), mImage, false);
                    }
                } else {
                    // Same pattern as in the constructor, applied to the node's path after the
                    // background step may have filled it.
                    String patternStr = "^https?://[^/]*static\\.?flickr[^/]*/[^/]*/[^_]*_[^_]*(_[stmzbn])?\\.";

                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(result.getImgPath());
                    if (matcher != null && matcher.find()) {
                        // this is a flickr image!
                        String photoName = result.getImgPath().replaceFirst("https?://([^/]*/){1,}", "")
                                .replaceFirst("(_[stmzbn])?\\.[^/]*", "");
                        // Requests the _b size of the same Flickr photo, as traced in the
                        // constructor.
                        String flickrnewUrl = result.getImgPath().replaceFirst(photoName + "(_[stmzbn])?\\.",
                                photoName + "_b.");

                        if (ArticleActivity.class.isInstance(mCallbackRef.get())) {
                            mSetImage = true;
                            mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                            mImageFetcher.loadImage(flickrnewUrl, mImage, false);
                        }

                        // Stored even when the host is not an ArticleActivity and nothing is
                        // loaded.
                        mPhotoID = photoName.split("_")[0];
                    } else if (ArticleActivity.class.isInstance(mCallbackRef.get())) {
                        mSetImage = true;
                        mImageFetcher = ((ArticleActivity) mCallbackRef.get()).getImageFetcher();
                        mImageFetcher.loadImage(result.getImgPath(), mImage, false);
                    }
                }

            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
