/*
 * Turns vertical drags at the top of the list into a growing header, and calls the listener's
 * onRefresh when the header is released past a threshold; the footer calls onLoadMore when tapped.
 * mRefreshing and mLoading block repeat calls until the caller ends them with stopRefresh or
 * stopLoadMore. Touch handling only resizes the header, then passes every event on to ListView so
 * ordinary scrolling still works.
 */
package edu.renralin.yyl.joke.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down refresh header above the rows and a load-more footer below them.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	// The header opens by the finger's way divided by this.
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListener;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint, mHeaderTime, mFooter;
	private int mRefreshHeight;
	private boolean mRefreshing, mLoading;
	/**
	 * -1 marks that no drag is under way; every action other than down or move resets it.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The release threshold is 60 dp, for example 120 px at density 2, which also gives the
		// header and footer a padding of 30 px.
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		int pad = mRefreshHeight / 4;

		// The content sits in a wrapper so that its height, not the list's measuring, sets how far it is open.
		mHeaderHint = new TextView(context);
		mHeaderTime = new TextView(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mHeaderContent.setPadding(0, 0, 0, pad);
		mHeaderContent.addView(mHeaderHint);
		mHeaderContent.addView(mHeaderTime);
		LinearLayout header = new LinearLayout(context);
		// A height of 0 keeps the header closed until a drag grows it.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		mHeaderHint.setText("下拉刷新");

		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, pad, 0, pad);
		mFooter.setText("查看更多");
		mFooter.setVisibility(View.GONE);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while a load runs are ignored, so a second tap before stopLoadMore does not
				// fetch twice.
				if (!mLoading && mListener != null) {
					mLoading = true;
					mFooter.setText("正在加载...");
					mListener.onLoadMore();
				}
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText("查看更多");
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// The height is clamped at 0, so an upward drag past the closed state can never give a
		// negative height.
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no down before it takes its own point as the base, so its step is zero.
			if (mLastY == -1)
				mLastY = ev.getRawY();
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is resized only when the list is at its top and the header is open or the
			// finger moves down; an upward move with the header closed scrolls the list as usual.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// Example: a 36 px move down opens the header by 20 px at ratio 1.8; the cast
				// truncates, so a step under 1.8 px adds nothing.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
				if (!mRefreshing)
					mHeaderHint.setText(getHeaderHeight() > mRefreshHeight ? "松开刷新" : "下拉刷新");
			}
			break;
		default:
			// Up, cancel and other actions end the drag. A release past the threshold starts a
			// refresh only once, even if the user drags again during it.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
				if (!mRefreshing && getHeaderHeight() > mRefreshHeight) {
					mRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					if (mListener != null)
						mListener.onRefresh();
				}
				// The header rests at the threshold height while refreshing until stopRefresh
				// closes it; otherwise it snaps shut.
				setHeaderHeight(mRefreshing ? mRefreshHeight : 0);
			}
			break;
		}
		// Every event still reaches ListView, so row clicks and scrolling work alongside the
		// header.
		return super.onTouchEvent(ev);
	}
}
