/*
 * Base for popups that wraps a PopupWindow and dismisses it on touches outside its bounds.
 * Subclasses set a content view, call show() to configure the window, and then display it
 * themselves at a location. prepare() and onDismiss() are hooks for subclasses to override.
 */
package com.valvorio.easybackup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupBase {

	protected View contentView;
	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected Drawable background = null;

	public PopupBase(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the outside touch after dismissing, while other touches
				// return false and go on to the popup's views.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void prepare() {
	}
	
	protected void onDismiss() {
	}

	protected void show() {
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		prepare();
		// With no background given, an empty BitmapDrawable is set, so the window always has a
		// background drawable.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}else{
			popupWindow.setBackgroundDrawable(background);
		}
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Outside-touchable lets ACTION_OUTSIDE events reach the interceptor set in the
		// constructor.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void setContentView(View root) {
		this.contentView = root;
		popupWindow.setContentView(root);
	}

	/**
	 * Closes the popup.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

}
