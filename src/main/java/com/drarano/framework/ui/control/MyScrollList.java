/*
 * A ListView with three added behaviours: a pull-down refresh header, drag-and-drop reordering of
 * rows, and a notice when scrolling stops at the last item. The header is measured up front and
 * hidden by a negative top padding equal to its height. A downward pull reveals it by a third of
 * the pull distance, moving refreshState from DONE to PULL_TO_REFRESH to RELEASE_TO_REFRESH;
 * releasing in the last state enters REFRESHING and calls RefreshListener, and only resetHeader
 * leaves REFRESHING. With drag-drop mode on, onInterceptTouchEvent starts a drag on touch-down by
 * floating a bitmap copy of the row in its own window, and onTouchEvent moves it and auto-scrolls
 * near the edges. Edit mode bypasses both behaviours.
 */
package com.drarano.framework.ui.control;


import com.drarano.mydlinkbaby.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyScrollList extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Static, so these three header texts are shared by every instance and set through the static
	 * setters below.
	 */
	private static String releaseToRefreshText = "";
	private static String pullRefreshText = "";
	private static String refreshingText = "";
	private static final int REFRESHING = 2;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int DONE = 3;
	private static final int LOADING = 4;
	/**
	 * The header padding follows the finger at one third of the pull distance, and the refresh
	 * threshold is a pull of three header heights.
	 */
	private static final int RATIO = 3;

	private LayoutInflater inflater;								// 布局
	private LinearLayout headerView;								// 头部
	private TextView headerText;									// 头部文字
	private Animation fadeAnimation;								// 淡入
	private float pullRotation;										// 拉动旋转角度
	private float pullStartY;										// 拉动起始位置坐标
	private int headerHeight;										// 头部高度
	/**
	 * Kept current by onScroll; a pull is only armed while this is 0, the header's position.
	 */
	private int firstVisibleItem = 0;
	private int refreshState;										// 当前状态
	/**
	 * Turned on only by setOnRefreshListener, so lists without a refresh listener skip the whole
	 * pull handling.
	 */
	private boolean refreshEnabled = false;
	private boolean pullInProgress = false;
	/**
	 * Set on entering RELEASE_TO_REFRESH and cleared on touch-up, cancel, or when the header drops
	 * back to PULL_TO_REFRESH.
	 */
	private boolean refreshTriggered = false;
	/**
	 * Captured on each touch-down and used as the divisor that turns pull distance into header
	 * text rotation.
	 */
	private int listHeight;
	private RefreshListener refreshListener;
	private ScrollToBottomListener scrollToBottomListener;
	private Boolean editMode = false;

	private DragDropListener dragDropListener;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;
	private ImageView dragImage;
	/**
	 * Finger positions above upperDragLimit or below lowerDragLimit make the list auto-scroll
	 * during a drag.
	 */
	private int upperDragLimit;
	private int lowerDragLimit;
	private boolean dragDropMode = false;							// 是否使用 Drag & Drop 视图
	/**
	 * Adapter position of the row currently hidden under the floating image; moveDrag advances it
	 * as the finger passes other rows.
	 */
	private int dragSourcePosition;
	private int touchedPosition;
	private int dropPosition;
	/**
	 * 0 means the whole row is the grab area; otherwise only the horizontal span of this child
	 * view starts a drag.
	 */
	private int dragSelectRectId = 0;
	/**
	 * Reused by positionAtY so hit-testing on every move event allocates nothing.
	 */
	private Rect hitRect;
	private boolean dragging = false;
	/**
	 * Chosen so that y - dragOffset is the row's top in screen coordinates, which is where the
	 * floating image is drawn.
	 */
	private int dragOffset;
	/**
	 * Inclusive adapter-position bounds for dragging and dropping; both start at 0, so until
	 * setDragRange is called only position 0 passes.
	 */
	private int dragRangeStart;
	private int dragRangeEnd;
	private int touchSlop;

	/**
	 * Remembers the last item reported to ScrollToBottomListener so a stop at the same bottom item
	 * does not report twice in a row.
	 */
	int lastVisibleItem = 0;
	int lastVisibleY = 0;

	public interface RefreshListener {
		void onRefresh();
	}

	public interface ScrollToBottomListener {
		void onScrollToBottom();
	}

	public MyScrollList(Context context) {
		super(context);
		hitRect = new Rect();
		initHeader(context);
	}

	public MyScrollList(Context context, AttributeSet attrs) {
		super(context, attrs);
		hitRect = new Rect();
		initHeader(context);
	}

	public static void setReleaseToRefreshText(String text) {
		releaseToRefreshText = text;
	}

	public static void setPullRefreshText(String text) {
		pullRefreshText = text;
	}

	public static void setRefreshingText(String text) {
		refreshingText = text;
	}

	/**
	 * Must run from every constructor: the header is added and the scroll listener installed
	 * before any adapter is set.
	 */
	private void initHeader(Context context) {
		inflater = LayoutInflater.from(context);
		headerView = (LinearLayout) inflater.inflate(R.layout.listview_header, null);
		headerText = (TextView) headerView.findViewById(R.id.txtHeader);
		// The header is not laid out yet, so it is measured by hand to learn its height.
		measureView(headerView);

		headerHeight = headerView.getMeasuredHeight();
		// Negative top padding equal to the height pushes the header entirely above the list's top
		// edge.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		// The header is added as a non-selectable item, so position 0 is always the header.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		refreshState = DONE;
		refreshEnabled = false;
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_alpha);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a stop that ends with the adapter's last item visible can report; for example with
		// 20 items, stopping with item 19 visible while lastVisibleItem is 0 fires the listener
		// and stores 19.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				View v = view.getChildAt(view.getChildCount() - 1);
				int xy[] = new int[2];
				v.getLocationOnScreen(xy);
				int x = xy[0];
				int y = xy[1];
				Log.e("x" + x, "y" + y);
				if (view.getLastVisiblePosition() != lastVisibleItem) {
					lastVisibleItem = view.getLastVisiblePosition();
					lastVisibleY = y;
					Log.i("Last", "end line");
					if (scrollToBottomListener != null)
						scrollToBottomListener.onScrollToBottom();
					return;
				}
			}
			// Reached when the list stopped away from the bottom, or at the same bottom item as
			// last time; the record is cleared, so the next stop at the bottom fires again.
			lastVisibleItem = 0;
			lastVisibleY = 0;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	/**
	 * Width spec comes from an unspecified parent of size 0; height is exact when the layout
	 * params give a positive height, otherwise unspecified so the view reports its natural height.
	 */
	private void measureView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int width = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int height;
		int tempHeight = params.height;
		if (tempHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only touch-down starts a drag; the method still returns the ListView's own result, so
		// interception is left to the superclass.
		if (dragDropMode && !editMode) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				touchedPosition = pointToPosition(x, y);
				if (touchedPosition != INVALID_POSITION) {
					boolean inDragRect = true;
					// Converts adapter position to child index, since getChildAt counts only
					// visible rows.
					int itemNum = touchedPosition - getFirstVisiblePosition();
					if (dragSelectRectId != 0) {
						int[] location = new int[2];
						View v = getChildAt(itemNum);
						View itemView = v.findViewById(dragSelectRectId);
						if (itemView != null) {
							itemView.getLocationOnScreen(location);
							int[] listLocation = new int[2];
							getLocationOnScreen(listLocation);
							// The grab view's left edge is converted to list coordinates; the
							// rectangle spans the row's full height, so only the horizontal span
							// limits the grab.
							int left = location[0] - listLocation[0];
							Rect rect = new Rect(left, v.getTop(), left + itemView.getWidth(), v.getTop()
									+ v.getHeight());
							inDragRect = rect.contains(x, y);
						}
					}
					if (inDragRect && (touchedPosition >= dragRangeStart) && (touchedPosition <= dragRangeEnd)) {
						// Limits start at the list's thirds but are widened to the touch point
						// plus or minus touch slop, so a drag beginning near an edge does not
						// scroll at once; for height 900, y 200 and slop 16, upper is min(184,
						// 300) = 184 and lower is max(216, 600) = 600.
						upperDragLimit = Math.min(y - touchSlop, getHeight() / 3);
						lowerDragLimit = Math.max(y + touchSlop, getHeight() * 2 / 3);
						// Save the position of the item being dragged
						dragSourcePosition = this.pointToPosition(x, y);
						// Determine visual offset into the selected view (from the top of the ListView)
						dragOffset = y - getChildAt(itemNum).getTop();
						// Correct the offset by the distance between screen and list coordinates
						int screenY = (int) ev.getRawY();
						// Example: row top 100, touch y 130, raw y 330 gives 30 - 200 = -170, and
						// y - dragOffset = 300, the row's top on screen.
						dragOffset -= (screenY - y);
						startDrag(itemNum, y);
						moveDrag(y);
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("tag", "ACTION_DOWN");
		}
		// Edit mode hands every event straight to ListView, skipping drag and refresh handling.
		if (editMode)
			return super.onTouchEvent(event);
		if (dragDropMode) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						moveDrag(y);
						// The slot test uses the point half a row above the finger; when it hits
						// no row the image is not repositioned and no scrolling happens.
						int halfChildHeight = dragImage.getHeight() / 2;
						int newSlot = positionAtY(y - halfChildHeight);
						if (newSlot >= 0) {
							// This places the floating image with its bottom at the finger's raw
							// screen Y, after moveDrag already placed it by dragOffset.
							moveDragView((int) event.getRawY() - dragImage.getHeight());

							updateDragLimits(y);
							int position = 0;
							// Scroll steps in pixels: below the lower limit with more rows below,
							// 20 when past the midpoint between the limit and the bottom, else 8;
							// at the end, 1. Above the upper limit, -20 above half the limit, else
							// -8, and 0 when already at the top. Example: height 900, lower 600, y
							// 800 is past 750, so 20.
							if (y > lowerDragLimit) {
								if (getLastVisiblePosition() < getCount() - 1) {
									position = (y > (getHeight() + lowerDragLimit) / 2) ? 16 : 4;
									position = position + 4;
								} else
									position = 1;
							} else if (y < upperDragLimit) {
								position = (y < upperDragLimit / 2) ? -16 : -4;
								position = position - 4;
								if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop())
									position = 0;
							} else
								position = 0;
							if (position != 0) smoothScrollBy(position, 30);
						}
						// Move events are consumed while dragging so ListView does not scroll the
						// list itself.
						return true;
					}
					break;
				// Touch-up, cancel and any other non-move action end the drag here.
				default:
					if (dragging) {
						dropPosition = pointToPosition(x, y);
						stopDrag(touchedPosition - getFirstVisiblePosition());
						// The drop is reported only when both positions are valid, differ, and the
						// drop lies inside the drag range.
						if (dragDropListener != null)
							if ((dragSourcePosition != INVALID_POSITION) && (dropPosition != INVALID_POSITION)
									&& (dropPosition != dragSourcePosition)
									&& (dropPosition >= dragRangeStart) && (dropPosition <= dragRangeEnd))
								dragDropListener.onRangeChanged(dragSourcePosition, dropPosition);

						// Restores the row hidden while it was the drag source.
						View source = getChildAt(dragSourcePosition - getFirstVisiblePosition());
						if (dragSourcePosition != -1 && source != null) source.setVisibility(View.VISIBLE);
					}
					break;
			}
		} else {
			if (refreshEnabled) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						listHeight = this.getMeasuredHeight();
						// A pull is armed on touch-down only if the header position is the first
						// visible item.
						if (firstVisibleItem == 0) {
							if (!pullInProgress) {
								pullInProgress = true;
								pullStartY = (int) event.getY();
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						int y = (int) event.getY();

						// Covers a touch that began lower in the list and scrolled up to the top;
						// the pull measures from where it became armed.
						if (!pullInProgress) {
							if (firstVisibleItem == 0) {
								pullInProgress = true;
								pullStartY = y;
							}
						}

						if (refreshState != REFRESHING && pullInProgress && refreshState != LOADING) {
							// Text tilts 120 degrees minus 240 times the pull's share of the list
							// height, floored at 0; with a 1000 px list a 250 px pull gives 60,
							// and 500 px or more gives 0.
							pullRotation = ((y - pullStartY) / listHeight) * 120 * 2;
							pullRotation = 120 - pullRotation;
							if (pullRotation <= 0)
								pullRotation = 0;

							headerText.setRotationX(pullRotation);
							if (refreshState == RELEASE_TO_REFRESH) {
								// Keeps the list pinned at the top while the header is being
								// pulled.
								this.setSelection(0);
								// With a 60 px header the threshold is 180 px of pull; pulling
								// back under it returns to PULL_TO_REFRESH, and back to or above
								// the start hides the header.
								if (((y - pullStartY) / RATIO < headerHeight) && (y - pullStartY) > 0) {
									refreshState = PULL_TO_REFRESH;
									updateHeaderView();
								} else if (y - pullStartY <= 0) {
									refreshState = DONE;
									updateHeaderView();
								}
							}
							if (refreshState == PULL_TO_REFRESH) {
								this.setSelection(0);
								if (((y - pullStartY) / RATIO) >= headerHeight) {
									refreshState = RELEASE_TO_REFRESH;
									refreshTriggered = true;
									updateHeaderView();
								} else if (y - pullStartY <= 0) {
									refreshState = DONE;
									updateHeaderView();
								}
							}
							// Checked after the PULL_TO_REFRESH test, so a pull that starts from
							// DONE is compared with the threshold from the next move event on.
							if (refreshState == DONE && y - pullStartY > 0) {
								refreshState = PULL_TO_REFRESH;
								updateHeaderView();
							}
							if (refreshState == PULL_TO_REFRESH) {
								// Example: 60 px header and 90 px pull give padding -60 + 30 =
								// -30, half the header visible.
								headerView.setPadding(0, (-1 * headerHeight) + (int) (y - pullStartY) / RATIO, 0, 0);
							}
							if (refreshState == RELEASE_TO_REFRESH) {
								headerView.setPadding(0, (int) (y - pullStartY) / RATIO - headerHeight, 0, 0);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						// Only PULL_TO_REFRESH and RELEASE_TO_REFRESH change on release: the first
						// snaps the header closed, the second pins it open and calls the listener.
						headerText.setRotationX(0);
						if (refreshState != REFRESHING && refreshState != LOADING) {
							if (refreshState == DONE) {

							}
							if (refreshState == PULL_TO_REFRESH) {
								refreshState = DONE;
								updateHeaderView();
							}
							if (refreshState == RELEASE_TO_REFRESH) {
								refreshState = REFRESHING;
								updateHeaderView();
								notifyRefresh();
							}
						}
						pullInProgress = false;
						refreshTriggered = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						headerText.setRotationX(0);
						// A cancelled gesture closes the header but leaves a REFRESHING state in
						// place.
						if (refreshState == PULL_TO_REFRESH || refreshState == RELEASE_TO_REFRESH) {
							refreshState = DONE;
							updateHeaderView();
						}
						pullInProgress = false;
						refreshTriggered = false;
						break;
				}
			}
		}
		// Every event apart from a consumed drag move also reaches ListView.
		return super.onTouchEvent(event);
	}

	/**
	 * Hit-tests child rectangles at x = 0 in list coordinates and returns an adapter position, or
	 * INVALID_POSITION when y falls between or outside rows.
	 */
	private int positionAtY(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).getHitRect(hitRect);
			if (hitRect.contains(0, y)) return i + getFirstVisiblePosition();
		}
		return INVALID_POSITION;
	}

	/**
	 * Only reached while dragging, after startDrag has set dragLayoutParams and windowManager.
	 */
	private void moveDragView(int y) {
		dragLayoutParams.y = y;
		windowManager.updateViewLayout(dragImage, dragLayoutParams);
	}

	/**
	 * Once the finger moves back into the middle band, limits widened at drag start return to the
	 * thirds; with height 900 and an upper limit of 184, reaching y 300 resets it to 300.
	 */
	private void updateDragLimits(int y) {
		if (y >= getHeight() / 3) upperDragLimit = getHeight() / 3;
		if (y <= getHeight() * 2 / 3) lowerDragLimit = getHeight() * 2 / 3;
	}

	/**
	 * Renders refreshState onto the header; REFRESHING pins it fully visible and starts the fade,
	 * DONE hides it again with negative padding.
	 */
	private void updateHeaderView() {
		switch (refreshState) {
			case RELEASE_TO_REFRESH:
				headerText.clearAnimation();
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(releaseToRefreshText);
				break;
			case PULL_TO_REFRESH:
				headerText.clearAnimation();
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(pullRefreshText);
				if (refreshTriggered) {
					refreshTriggered = false;
				}
				break;
			case REFRESHING:
				headerView.setPadding(0, 0, 0, 0);
				headerText.setText(refreshingText);
				headerText.startAnimation(fadeAnimation);
				break;
			case DONE:
				headerView.setPadding(0, -1 * headerHeight, 0, 0);
				headerText.setText(pullRefreshText);
				headerText.clearAnimation();
				break;
			default:
				break;
		}
	}

	/**
	 * Setting any listener, even null, turns pull-to-refresh on.
	 */
	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshEnabled = true;
	}

	public void setOnScrollToBottomListener(ScrollToBottomListener scrollToBottomListener) {
		this.scrollToBottomListener = scrollToBottomListener;
	}

	/**
	 * Callers run this when a refresh finishes; the touch handlers never leave REFRESHING.
	 */
	public void resetHeader() {
		refreshState = DONE;
		updateHeaderView();
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void setEditMode(Boolean flag) {
		editMode = flag;
	}

	public void setDragDropListener(DragDropListener dragDropListener) {
		this.dragDropListener = dragDropListener;
	}

	public void setDragDropMode(boolean dragDropMode) {
		this.dragDropMode = dragDropMode;
	}

	public void setDragRange(int start, int end) {
		this.dragRangeStart = start;
		this.dragRangeEnd = end;
	}

	public void setDragDropSelectRectbyId(int id) {
		this.dragSelectRectId = id;
	}

	/**
	 * Any leftover floating image is removed first, so at most one drag window exists.
	 */
	private void startDrag(int itemIndex, int y) {
		stopDrag(itemIndex);
		View item = getChildAt(itemIndex);
		if (item != null) {
			item.setDrawingCacheEnabled(true);

			if (dragDropListener != null) {
				dragDropListener.onViewShown(item);
			}

			// Copy the drawing cache before it is disabled
			Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
			dragLayoutParams = new WindowManager.LayoutParams();
			dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			dragLayoutParams.x = 0;
			dragLayoutParams.y = y - dragOffset;
			dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not touchable and not focusable, so touches keep reaching the list under the
			// floating image.
			dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			dragLayoutParams.format = PixelFormat.TRANSLUCENT;
			dragLayoutParams.windowAnimations = 0;

			Context context = getContext();
			ImageView v = new ImageView(context);
			v.setImageBitmap(bitmap);

			windowManager = (WindowManager) context.getSystemService("window");
			windowManager.addView(v, dragLayoutParams);
			dragImage = v;

			item.setDrawingCacheEnabled(false);
			// Hiding the real row makes the floating copy look like the row itself; if the child
			// is missing, dragging stays false.
			item.setVisibility(View.INVISIBLE);
			dragging = true;
		}
	}

	/**
	 * Safe to call with no drag in progress: it then only clears dragging.
	 */
	private void stopDrag(int itemIndex) {
		if (dragImage != null) {
			if (dragDropListener != null) {
				View item = getChildAt(itemIndex);
				dragDropListener.onViewHidden(item);
			}
			dragImage.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService("window");
			wm.removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
		dragging = false;
	}

	private void moveDrag(int y) {
		if (dragImage != null) {
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragImage.getLayoutParams();
			layoutParams.x = 0;
			layoutParams.y = y - dragOffset;
			WindowManager wm = (WindowManager) getContext().getSystemService("window");
			wm.updateViewLayout(dragImage, layoutParams);
		}

		// Each row crossed is reported at once, so dragging from 3 to 5 gives onRangeChanged(3, 4)
		// then (4, 5), and the hidden row moves along with the finger.
		if (dragging) {
			final int position = pointToPosition(0, y);
			if (position != INVALID_POSITION) {
				if ((position < dragRangeStart) || (position > dragRangeEnd)) return;
				final int firstItem = getFirstVisiblePosition();
				if (dragSourcePosition != position) {
					dragDropListener.onRangeChanged(dragSourcePosition, position);
					View source = getChildAt(dragSourcePosition - firstItem);
					if (source != null) source.setVisibility(View.VISIBLE);
					getChildAt(position - firstItem).setVisibility(View.INVISIBLE);
				}
				dragSourcePosition = position;
			}
		}
	}
}
