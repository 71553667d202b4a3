/*
 * A ListView with a pull-to-refresh header: an inflated row with arrow, progress bar and tip text
 * is added as the first header, and the view listens to its own scroll events.
 * onScrollStateChanged records the scroll state. While the user drags at the top, onScroll
 * compares the header's bottom with its measured height plus 20 px to move refreshState between
 * UP_TO_PULL and RELEASE_TO_REFRESH, flipping the arrow with 250 ms rotations. Flings that reach
 * the top snap back to the first row, and an outside scroll listener gets every event forwarded.
 */
package com.mibetro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.R;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener{

	/**
	 * flipUp turns the arrow from 0 to -180 degrees about its centre and flipDown turns it back;
	 * fillAfter keeps the end angle once the animation stops.
	 */
	private RotateAnimation flipUpAnimation, flipDownAnimation;
	
	private LinearLayout headerLayout;//列表头部布局
	
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView updatedTipView;
	
	private LayoutInflater inflater;//用来加载头部布局
	
	//滚动状态，用来判断是否在滚动
	private int scrollState;
	
	private AbsListView.OnScrollListener scrollListener;
	
	//四个刷新状态，用于刷新头部样式的切换
	private int refreshState;
	
	/**
	 * refreshState values; LOADING suspends both the drag and the fling handling in onScroll.
	 */
	final static int PULL_TO_REFRESH=0x01;
	final static int UP_TO_PULL=0x02;
	final static int RELEASE_TO_REFRESH=0x03;
	final static int LOADING=0X04;
	
	//列表头部的整体高度，用于判断滚动状况
	private int headerHeight;
	/**
	 * Top padding as inflated, kept so resetHeaderPadding can put back the layout's own value.
	 */
	private int headerPaddingTop;
	
	//刷新图标资源
	static private int arrowResId=R.drawable.ic_pulltorefresh_arrow;
	
	/**
	 * 当在上部触发下滚动时用于重置滚动位置标志
	 */
	private boolean pendingTopScroll;
	
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initHeader(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		initHeader(context);
	}
	
	/**
	 * 恢复头部布局的上边距
	 */
	private void resetHeaderPadding(){
		headerLayout.setPadding(headerLayout.getPaddingLeft(), headerPaddingTop, headerLayout.getPaddingRight(),
				headerLayout.getPaddingBottom());
	}
	
	private void initHeader(Context context){
		//旋转动画配置
		flipUpAnimation=new RotateAnimation(0,-180,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);
		
		flipDownAnimation=new RotateAnimation(-180,0,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(250);
		flipDownAnimation.setFillAfter(true);
		
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this list as parent but attachToRoot false yields list layout params
		// without attaching the row, which addHeaderView does afterwards.
		headerLayout=(LinearLayout)inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		
		arrowImage=(ImageView)headerLayout.findViewById(R.id.pull_to_refresh_image);
		progressBar=(ProgressBar)headerLayout.findViewById(R.id.pull_to_refresh_progress);
		updatedTipView=(TextView)headerLayout.findViewById(R.id.refresh_updated_tip);
		
		arrowImage.setMinimumHeight(50);
		
		headerPaddingTop=headerLayout.getPaddingTop();
		
		refreshState=PULL_TO_REFRESH;
		
		// Set through super because the overridden setOnScrollListener only stores an outside
		// listener.
		this.addHeaderView(headerLayout);
		super.setOnScrollListener(this);
		// The header has not been laid out yet, so it is measured by hand to give onScroll a
		// usable headerHeight from the start.
		measureView(headerLayout);
		headerHeight=headerLayout.getMeasuredHeight();
	}
	
	private void measureView(View view){
		ViewGroup.LayoutParams lp=view.getLayoutParams();
		// A row without layout params is measured as match-parent width and wrap-content height.
		if(lp==null){
			lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With a parent spec of 0 and no padding, a fixed width measures exactly, while
		// match-parent or wrap-content both become an unspecified width.
		int childWidthSpec=ViewGroup.getChildMeasureSpec(0,0,lp.width);
		int lpHeight=lp.height;
		int childHeightSpec;
		// Only a positive fixed height measures exactly; 0, match-parent (-1) or wrap-content (-2)
		// let the header take its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(childWidthSpec,childHeightSpec);
	}
	
	private void resetHeader() {  
        // Acts only when leaving another state, so repeated calls in PULL_TO_REFRESH leave the
        // arrow and its animation alone.
        if (refreshState != PULL_TO_REFRESH) {  
        	refreshState = PULL_TO_REFRESH;  
            
            resetHeaderPadding();  
            
            // 恢复指示箭头图标并停止动画  
            arrowImage.setImageResource(arrowResId);  
            arrowImage.clearAnimation();  
            arrowImage.setVisibility(View.GONE);  
            // 隐藏进度条  
            progressBar.setVisibility(View.GONE);  
        }  
    } 
	@Override
	protected void onAttachedToWindow(){
		 super.onAttachedToWindow();
		 // Selecting row 0 here and in setAdapter starts the list on the header row.
		 setSelection(0);
	 }
	 @Override
	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, 
			 int totalItemCount){
		 // Only a finger drag with no load running drives the header state; flings are handled by
		 // the branches below.
		 if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && refreshState != LOADING) {  
	            if (firstVisibleItem == 0) {  
	                // 使显示指示箭头的ImageView可见  
	                arrowImage.setVisibility(View.VISIBLE);  
	                // With headerHeight 80, a header bottom under 100 px while its top is above
	                // the list edge, or any event while in RELEASE_TO_REFRESH, takes this branch;
	                // once the bottom reaches 100 or the top is at or below the edge, the else
	                // branch switches to RELEASE_TO_REFRESH.
	                if (( headerLayout.getBottom() < headerHeight + 20  
	                                && headerLayout.getTop() < 0 )  
	                        || refreshState == RELEASE_TO_REFRESH) {  
	                	//设置状态为拉动刷新  
	                    if ((headerLayout.getBottom() < headerHeight + 20)  
	                            && refreshState != UP_TO_PULL) {
	                    	// The flip-down plays only when coming back from RELEASE_TO_REFRESH,
	                    	// not on the first move out of PULL_TO_REFRESH.
	                    	if (refreshState != PULL_TO_REFRESH) {  
	                    		arrowImage.clearAnimation();
	                    		arrowImage.startAnimation(flipDownAnimation);  
	                    	}  
	                    	refreshState = UP_TO_PULL;  
	                    }
	                } else {
	                	//设置状态为松开刷新  
	                    arrowImage.clearAnimation();  
	                    // Once the state is RELEASE_TO_REFRESH the first branch is taken, so the
	                    // flip-up starts once per entry rather than on every scroll event.
	                    arrowImage.startAnimation(flipUpAnimation);
	                    refreshState = RELEASE_TO_REFRESH;  
	                }  
	            } else {
	            	//不显示箭头和进度条
	            	arrowImage.setVisibility(View.GONE);  
	                //显示正常列表  
	                resetHeader();  
	            }  
	        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING  
	                && firstVisibleItem == 0 && refreshState != LOADING) {  
	            // A fling that reaches the top jumps back to row 0 and sets pendingTopScroll, so
	            // the rest of that fling keeps pinning the header even after row 0 has left the
	            // view.
	            setSelection(0);  
	            pendingTopScroll = true;  
	        } else if (pendingTopScroll && scrollState==OnScrollListener.SCROLL_STATE_FLING) {
	            // 设置当前显示为头部  
	        	setSelection(0); 
	        } 
		 
		 if (scrollListener != null) {
			//转发给外部设置的监听器
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	 }
	 
	 @Override
	 public void onScrollStateChanged(AbsListView view, int scrollState){
		 this.scrollState = scrollState;
		 if(this.scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			 // Going idle ends the header pinning started by a fling.
			 pendingTopScroll = false;
		 }
		 if (scrollListener != null) {
				//转发给外部设置的监听器
			 scrollListener.onScrollStateChanged(view, scrollState);
		 }
	 }
	 
	 @Override
	 public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		//滚动到第一行
		setSelection(0);
	  }
	 
	 @Override
	  public void setOnScrollListener(
			  AbsListView.OnScrollListener scrollListener) {
	    	// Keeps the caller's listener instead of replacing this view as the list's listener,
	    	// so this class still handles every event first and then forwards it; null turns
	    	// forwarding off.
	    	this.scrollListener = scrollListener;
	    }
	  
}
