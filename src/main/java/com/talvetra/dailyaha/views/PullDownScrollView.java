/*
 * Turns downward drags, made while a ScrollView is scrolled to its top, into pull-to-refresh
 * states, with page content held in a vertical LinearLayout inside a FrameLayout.
 * onInterceptTouchEvent and onTouchEvent run the same logic. DOWN records the start Y. Each MOVE
 * turns drag distance into a progress of 0 to 100 and moves state between DONE, PULL_To_REFRESH
 * and RELEASE_To_REFRESH. UP either cancels or starts a refresh. Each transition is passed to
 * OverScrollStateChangeListener.onStateChange. A refresh calls OnRefreshListener, and the owner
 * must then call onRefreshComplete to return to DONE.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PullDownScrollView extends ScrollView {
	private static final String TAG = "PulldownScrollView";

	private static final int RATIO = 4;
	
    /**
     * Values held in state. DONE is idle, CANCEL marks a pull released before reaching the
     * threshold, and REFRESHING blocks all pull handling until onRefreshComplete.
     */
    public static final int RELEASE_To_REFRESH = 0;
    public static final int PULL_To_REFRESH = 1;
    public static final int REFRESHING = 2;
    public static final int DONE = 3;
    private static final int LOADING = 4;
    public static final int CANCEL = 9;

    public static final int MAX_PROGRESS = 100;
    
	protected LinearLayout contentLayout;
	private FrameLayout innerLayout;

	private float scaleDensity;
	private int pullDownHeight;
	
	/**
	 * Largest Y reached during the current pull; a retreat of more than 10dp from it cancels the
	 * pull.
	 */
	private int lastY;
	/**
	 * Y at which progress first hit MAX_PROGRESS.
	 */
	private int refreshY;
	/**
	 * True once startY has been captured for the current gesture; reset on UP.
	 */
	private boolean isRecored; 

	/**
	 * Set when the pull is abandoned mid-gesture; later MOVEs are consumed and UP skips the
	 * release handling.
	 */
	private boolean isCancel;
	
	private int startY;
	private int state;
	private boolean isRefreshable;
	/**
	 * Set while pulling or armed so the current MOVE is consumed instead of being passed to the
	 * ScrollView scroll.
	 */
	private boolean canReturn;

    private boolean canPullDown; //是否能下拉

    private OverScrollStateChangeListener mListener = null;
    private OnRefreshListener refreshListener;
	
	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullDownScrollView(Context context) {
		super(context);
		init(context);
	}
	

	private void init(Context context) {
		innerLayout = new FrameLayout(context);
		innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// ScrollView takes a single direct child, so innerLayout is that child and contentLayout
		// sits inside it.
		addView(innerLayout);
		innerLayout.addView(contentLayout);
		
        state = DONE;
        isRefreshable = false;
        canReturn = false;

        DisplayMetrics outMetrics = new DisplayMetrics(); 
    	WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE); 
        wm.getDefaultDisplay().getMetrics(outMetrics); 
        scaleDensity = outMetrics.scaledDensity;
        
        // Drag distance needed for full progress, in the same scaled units as realSpace, about a
        // third of the screen height. Example: 1920px at scaledDensity 3 gives 213.
        pullDownHeight = (int) (outMetrics.heightPixels / scaleDensity / 3);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs even when refresh is off, so canPullDown always reflects whether this gesture began
        // at the top.
        switch (event.getAction()) { 	
			case MotionEvent.ACTION_DOWN:
				canPullDown = (getScrollY() == 0);
				startY = (int)event.getY();
				break;
			case MotionEvent.ACTION_UP:
				break;
        }

		if (isRefreshable) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (getScrollY() == 0 && !isRecored) {
						isRecored = true;
						startY = (int) event.getY();
						lastY  = (int) event.getY();
						isCancel = false;
						canReturn = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Only PULL_To_REFRESH and RELEASE_To_REFRESH change here. Because the second
					// check is a separate if, a CANCEL set just above is never taken as a release.
					if (state != REFRESHING && state != LOADING && !isCancel) {

						if (state == DONE) {
							//什么都不做
						}else if (state == PULL_To_REFRESH) {
				            state = CANCEL;
				            changeHeaderViewByState();
						}
						if (state == RELEASE_To_REFRESH) {
							state = REFRESHING;
							changeHeaderViewByState();
							onRefresh();
						}
					}
					// Clears all per-gesture fields so the next DOWN starts fresh.
					canPullDown = false;
					isCancel   = false;
					isRecored  = false;
					canReturn  = false;
					lastY = 0;
					startY = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (canPullDown) {
						int tempY = (int)event.getY();
						if (!isCancel) {
							// Captures the start on the first MOVE when DOWN did not record it.
							if (!isRecored && getScrollY()==0 && canPullDown) {
								isRecored = true;
								startY = tempY;
							}
							if (state != REFRESHING && isRecored && state != LOADING) {
								// Example with scaledDensity 3 and pullDownHeight 213: a 320px
								// drag gives 106.67 and progress 50, while 640px gives 100.15,
								// capped to 100.
								float realSpace = (tempY - startY)/scaleDensity;
								int progress = (int)(realSpace/(pullDownHeight * 1.0)*MAX_PROGRESS);
								if (progress > MAX_PROGRESS) progress = MAX_PROGRESS;
								
								// 手动使用时
								if(state == RELEASE_To_REFRESH){
									canReturn = true;
									lastY = tempY > lastY ? tempY : lastY;
									if (progress < MAX_PROGRESS && progress > 0 && tempY - startY > 0){
							            state = PULL_To_REFRESH;
							            changeHeaderViewByState();
									}
									else if (tempY - startY<= 0) {	
										state = DONE;
							            changeHeaderViewByState();
									}
									else if (tempY - refreshY <= 0) {	
									}
								}
								// Reaching full progress arms the refresh. This block runs after
								// the armed block, so a drop from armed to pulling in one MOVE is
								// not re-armed in the same event.
								if(state == PULL_To_REFRESH){
									canReturn = true;
									lastY = tempY > lastY ? tempY : lastY;
									if (progress >= MAX_PROGRESS) {	
										state = RELEASE_To_REFRESH;
										refreshY = tempY;
										changeHeaderViewByState();
							        } 
									else if (tempY - startY <= 0) {
										state = DONE;
										changeHeaderViewByState();
									}
								}
								// Checked last, so a fresh pull enters PULL_To_REFRESH and only
								// the next MOVE can arm it.
								if (state == DONE) {
									if (tempY - startY > 0) {
										state = PULL_To_REFRESH;
							            changeHeaderViewByState();
									}
								}
								// 如果之前的滑动距离比现在的滑动距离大超过10dp，这种状态也是取消滑动状态
								if ((lastY - tempY > (int)(10*scaleDensity)) && state == PULL_To_REFRESH) {
									if (mListener != null) mListener.onCancel();
									lastY = 0;
									isCancel = true;
									return true;
								}
								// Progress is reported only while pulling, never once armed.
								if (state == PULL_To_REFRESH && mListener != null) {
									mListener.onPullDown(progress);

								}
								if(state == RELEASE_To_REFRESH ){

								}				
								// Consumes the MOVE so the ScrollView neither intercepts nor
								// scrolls while a pull is shown.
								if(canReturn){
									canReturn = false;
									return true;
								}
							}
						}
						else {
							return true;
						}
					}
					break;
			}
		}

		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * Mirrors the interception logic for events that reach this view directly, such as touches
	 * that no child consumed, so a pull behaves the same either way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isRefreshable) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (getScrollY() == 0 && !isRecored) {
						isRecored = true;
						startY = (int) event.getY();
						lastY  = (int) event.getY();
						isCancel = false;
						canReturn = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (state != REFRESHING && state != LOADING && !isCancel) {

						if (state == DONE) {
							//什么都不做
						}else if (state == PULL_To_REFRESH) {
				            state = CANCEL;
				            changeHeaderViewByState();
						}
						if (state == RELEASE_To_REFRESH) {
				
							state = REFRESHING;
							changeHeaderViewByState();
							onRefresh();
						}
					}
					isCancel   = false;
					isRecored  = false;
					lastY = 0;
					canPullDown = false;
					canReturn = false;
					startY = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (canPullDown) {
						int tempY = (int)event.getY();
						// After a cancel, remaining MOVEs are swallowed until UP resets the
						// gesture.
						if (isCancel) {
							return true;
						}
						if (!isRecored && getScrollY()==0 && canPullDown) {
							isRecored = true;
							startY = tempY;
						}
						// Same progress and state transitions as in onInterceptTouchEvent.
						if (state != REFRESHING && isRecored && state != LOADING) {
							float realSpace = (tempY - startY)/scaleDensity;
							int progress = (int)(realSpace/(pullDownHeight * 1.0)*MAX_PROGRESS);
							if (progress > MAX_PROGRESS) progress = MAX_PROGRESS;
							
							// 手动使用时
							if(state == RELEASE_To_REFRESH){
								canReturn = true;
								lastY = tempY > lastY ? tempY : lastY;
								if (progress < MAX_PROGRESS && progress > 0 && tempY - startY > 0){
						            state = PULL_To_REFRESH;
						            changeHeaderViewByState();
								}
								else if (tempY - startY<= 0) {	
									state = DONE;
						            changeHeaderViewByState();
								}
								else if (tempY - refreshY <= 0) {	
								}
							}
							if(state == PULL_To_REFRESH){
								canReturn = true;
								lastY = tempY > lastY ? tempY : lastY;
								if (progress >= MAX_PROGRESS) {	
									state = RELEASE_To_REFRESH;
									refreshY = tempY;
									changeHeaderViewByState();
						        } 
								else if (tempY - startY <= 0) {
									state = DONE;
									changeHeaderViewByState();
								}
							}
							if (state == DONE) {
								if (canPullDown && tempY - startY > 0) {
									state = PULL_To_REFRESH;
						            changeHeaderViewByState();
								}
							}
							// 如果之前的滑动距离比现在的滑动距离大超过10dp，这种状态也是取消滑动状态
							if ((lastY - tempY > (int)(10*scaleDensity)) && state == PULL_To_REFRESH) {
								if (mListener != null) mListener.onCancel();
								lastY = 0;
								isCancel = true;
								return true;
							}
							if (state == PULL_To_REFRESH && mListener != null) {
								mListener.onPullDown(progress);

							}
							if(state == RELEASE_To_REFRESH ){

							}				
							if(canReturn){
								canReturn = false;
								return true;
							}
						}
					}
					break;
			}
		}

		return super.onTouchEvent(event);
	}

    public interface OverScrollStateChangeListener{
            public void onStateChange(int state);
            public void onPullDown(int progress);
            public void onCancel();
    }
    
    public void setOverScrollStateChangeListener(OverScrollStateChangeListener listener){
            mListener = listener;
    }
	
	/**
	 * Lets the owner force any state and have listeners notified, for example to show REFRESHING
	 * without a gesture.
	 */
	public void changeHeadViewByState(int state){
		this.state = state;
		changeHeaderViewByState();
	}
	
    private void changeHeaderViewByState() {
        if (mListener != null) {
                mListener.onStateChange(state);
        }
    }
    
    /**
     * Height is exact for a positive layout height and unspecified otherwise; width is derived
     * from a parent spec of 0 with no padding.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
	
	/**
	 * A null listener turns off all pull handling, so touches go straight to the ScrollView.
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
        if (refreshListener == null) {
                this.refreshListener = null;
                isRefreshable = false;
        } else {
                this.refreshListener = refreshListener;
                isRefreshable = true;
        }
	}
	
	public boolean isRefreshing() {
        return (state == REFRESHING);
	}
	
	/**
	 * Must be called after a refresh; until then state stays REFRESHING and every MOVE skips the
	 * pull logic.
	 */
	public void onRefreshComplete() {
        state = DONE;
		changeHeaderViewByState();
		invalidate();
	}
	
	private void onRefresh() {
        if (refreshListener != null) {
                refreshListener.onRefresh();
        }
	}
	
	public interface OnRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Adds to the FrameLayout, so the view is layered over contentLayout rather than stacked
	 * inside it. A lower position is drawn beneath later children.
	 */
	public void addChild(View v) {
		innerLayout.addView(v);
	}
	public void addChild(View v, int position) {
		innerLayout.addView(v, position);
	}
	
}
