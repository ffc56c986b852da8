/*
 * Shows a popup menu of tappable action rows, each inflated from an ActionItem and added to a
 * track view inside the popup's layout. addAction appends a row and remembers its position, and
 * showAt centers the popup horizontally below the target view and plays an entry animation on the
 * track. A click reports position and action id to the listener, then dismisses the popup unless
 * the item is sticky. The dismiss callback fires only when the popup closes some other way.
 */
package com.valvorio.easybackup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupBase implements PopupWindow.OnDismissListener {

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private LayoutInflater inflater;
	private ViewGroup trackView;
	/**
	 * Number of rows added so far, which is also the position handed to the next action and
	 * matches its index in actionItems.
	 */
	private int itemCount;
	private boolean animateTracks;
	private OnItemClickListener itemClickListener;
	private DismissCallback dismissCallback;
	/**
	 * Set by a non-sticky click and cleared in showAt, so onDismiss can tell click dismissals from
	 * other ones.
	 */
	private boolean dismissedByAction;
	private Animation insertAnimation;

	public QuickAction(Context context) {
		super(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		insertAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);
		// Curve 1.2 - (1.55t - 1.1)²: at t=0 it gives -0.01, it peaks at 1.2 near t=0.71, and at
		// t=1 it gives about 0.9975, so the tracks overshoot and settle back.
		insertAnimation.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				float x = t * 1.55f - 1.1f;
				return (1.2f - x * x);
			}
		});
		setTrackLayout(R.layout.quickaction);
		animateTracks = true;
		itemCount = 0;
	}

	public ActionItem getAction(int position) {
		return actionItems.get(position);
	}

	/**
	 * Replaces the content and track views without resetting itemCount or actionItems, so it
	 * belongs before any addAction call.
	 */
	public void setTrackLayout(int resource) {
		contentView = (ViewGroup) inflater.inflate(resource, null);
		trackView = (ViewGroup) contentView.findViewById(R.id.tracks);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(contentView);
	}

	@SuppressWarnings("deprecation")
	public void addAction(ActionItem action) {
		actionItems.add(action);
		String title = action.getTitle();
		Drawable icon = action.getIcon();
		final int position = itemCount;
		final int actionId = action.getActionId();
		View container = inflater.inflate(R.layout.action_item, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, position,
							actionId);
				}
				if (!getAction(position).isSticky()) {
					dismissedByAction = true;
					// Dismissal is posted so it runs after the click has been handled rather than
					// inside it.
					v.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			}
		});
		container.setFocusable(true);
		container.setClickable(true);
		// Inserting at itemCount + 1 keeps the track's first child in front and the rows in add
		// order; the track layout must already hold at least one child, or addView rejects index
		// 1.
		trackView.addView(container, itemCount + 1);
		itemCount++;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setDismissCallback(DismissCallback callback) {
		dismissCallback = callback;
	}

	public void showAt(View targetView) {
		show();
		int xpos, ypos;
		int[] location = new int[2];
		dismissedByAction = false;
		targetView.getLocationOnScreen(location);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Unspecified measure specs give the content's natural width, which the centering below
		// needs before the window is shown.
		contentView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = contentView.getMeasuredWidth();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int offsetX;
		// Example: a screen width of 1080 and a popup width of 600 give x = 240, and y is the
		// target's top plus 1080 / 9 = 120 pixels.
		xpos = (screenWidth - rootWidth) / 2;
		offsetX = screenWidth / 9;
		ypos = location[1] + offsetX;
		popupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
		popupWindow.setOnDismissListener(this);
		popupWindow.showAtLocation(targetView, Gravity.NO_GRAVITY, xpos, ypos);
		if (animateTracks) {
			trackView.startAnimation(insertAnimation);
		}
	}

	@Override
	public void onDismiss() {
		if (!dismissedByAction && dismissCallback != null) {
			dismissCallback.onDismissed();
		}
	}

	public static interface OnItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos,
				int actionId);
	}

	public static interface DismissCallback {
		public abstract void onDismissed();
	}
}
