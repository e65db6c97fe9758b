/*
 * Extracts details for a news item that has no image (YouTube links excepted) and then refreshes
 * that item's row view. doInBackground runs ExtractNewsThread synchronously on the worker thread
 * and records the node and an isExtracted flag. onPostExecute acts only when that flag is set and
 * both weak references are still alive. It shows or hides the image and its frame, starts the
 * image load and fills in the description.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.threads.ExtractNewsThread;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;

/**
 * 取出新闻，交Extract线程处理
 */
public class ExtractNewsTaskItem extends AsyncTask< NewsNode, Void, Void>{

    /**
     * Weak, so a recycled or destroyed row view is not kept alive; mNodeRef is set only once the
     * view is known to exist.
     */
    protected WeakReference<View> mViewRef = null;
    protected WeakReference<NewsNode> mNodeRef = null;

    /**
     * Set only after extraction ran; without it onPostExecute leaves the view untouched.
     */
    private boolean isExtracted = false;

    public ExtractNewsTaskItem(View view ) {
        mViewRef = new WeakReference<View>(view);
    }

    @Override
    protected Void doInBackground(NewsNode... params) {
        // Only the first node is processed; a null node or a collected view ends the task with no
        // UI change.
        NewsNode node = params[0];
        if(node != null){
            View view = mViewRef.get();
            if(view == null){
                return null;
            }

            mNodeRef = new WeakReference<NewsNode>(node);
            // Items that already have an image, or whose html URL is a YouTube link, are not
            // extracted.
            if(TextUtils.isEmpty(node.getImgPath()) && !NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl())){
                ExtractNewsThread processing = new ExtractNewsThread(view.getContext(), node , true);
                // run() is called directly, so extraction finishes on this worker thread before
                // isExtracted is set.
                processing.run();
                isExtracted = true;
            }

        }

        return null;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Void result) {
        if(mNodeRef != null && mNodeRef.get() != null && isExtracted){
            NewsNode node = mNodeRef.get();
            View view = mViewRef.get();

            if(view != null){
                final ImageView imageView = (ImageView) view.findViewById(R.id.news_item_img);
                final View mImgFrame = view.findViewById(R.id.news_item_img_frame);

                /**
                 * 是否是 top-news
                 */
                boolean isTopImage = false;
                // A view tagged "top" belongs to a top-news cell, whose image stays visible even
                // when no image was found.
                if(imageView.getTag() != null){
                    String tag = imageView.getTag().toString();
                    if(tag.equals("top")){
                        isTopImage = true;
                    }
                }

                // Extraction found no image, so the row collapses its image and frame unless it is
                // a top cell.
                if(TextUtils.isEmpty(node.getImgPath())){
                    if(!isTopImage){
                        imageView.setVisibility(View.GONE);
                        mImgFrame.setVisibility(View.GONE);
                    }

                }else{

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.icon_default_channel);
                    int alpha = 0x4D;
                    int Rgb = Color.argb(alpha, 0x00, 0x00, 0x00);
                    // The frame colour comes from getImgBgColor for this node.
                    Rgb = NewsLayoutHelper.getImgBgColor(view.getContext(), node);
                    if(mImgFrame != null){
                        mImgFrame.setBackgroundColor(Rgb);
                        mImgFrame.setVisibility(View.VISIBLE);
                    }

                    /**
                     * 启动下载线程
                     */
                    final DailyahaApp app = (DailyahaApp)view.getContext().getApplicationContext();
                    final ImageFetcher imgFeacher = app.getImageFetcher();
                    if(view != null){
                        if(imgFeacher != null){
                            // The fetcher is called with the view itself, so the image goes into
                            // the row's own ImageView.
                            imgFeacher.loadImage(node.getImgPath(), imageView, true);
                        }
                    }


                }

                final TextView titleView = (TextView) view.findViewById(R.id.news_item_title);
                if(titleView != null){
                    // The title view must be a MyTextView, since it is cast to register as its own
                    // layout listener.
                    titleView.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView)titleView);
                }

                final TextView descView = (TextView) view.findViewById(R.id.news_item_desc);
                if(descView != null){
                    String extraDesc =node.getExtraDesc();
                    // A null or empty description falls back to the no-description string
                    // resource.
                    if(extraDesc == null || extraDesc.length() == 0){
                        extraDesc = view.getContext().getResources().getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
                    }
                    // The length filter equals this text's length, so the full text passes; a
                    // later, longer setText on this view would be cut to that length.
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(extraDesc.length());
                    descView.setFilters(FilterArray);
                    descView.setText(extraDesc);
                    descView.setVisibility(View.VISIBLE);
                    descView.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView)descView);
                }
            }
        }
    }
}
