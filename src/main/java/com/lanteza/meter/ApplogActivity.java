/*
 * Shows the text returned by ApplicationLog.readLog(1000) in a scrolling text view inside a
 * ContentLayout, and titles the screen in onContentReady. ApplogShortcut is the intent wrapper
 * that opens this screen.
 */
package com.lanteza.meter;

import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public final class ApplogActivity extends MeterActivity {

	@Override
	View createContentView() {
		ContentLayout layout = new ContentLayout(getThisContext());
		StyledTextView view = new StyledTextView(getThisContext());
		view.setText(ApplicationLog.readLog(1000));
		// With no line limit and ScrollingMovementMethod, the whole text scrolls inside the view,
		// and bottom gravity lays the lines against the view's lower edge.
		view.setMaxLines(Integer.MAX_VALUE);
		view.setVerticalScrollBarEnabled(true);
		view.setMovementMethod(new ScrollingMovementMethod());
		view.setGravity(Gravity.BOTTOM);
		layout.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return layout;	
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localized("SupportApplogSection"));		
	}
	
	static final class ApplogShortcut extends ActivityIntent {		
		ApplogShortcut() { super(ApplogActivity.class); }
	}

}
