/*
 * Builds a bar cell holding, from left to right, a refresh icon, a spinner cell added as GONE, a
 * centered title that takes the spare width, and a settings icon. Taps on the two icons go to one
 * RefreshSettingsListener, which can be set or replaced at any time. Taps do nothing while no
 * listener is set. setText writes the title.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Refresh and settings bar. */
final class RefreshSettingsBar extends TableViewCell {
	private RefreshSettingsListener listener;
	private ThemedTextView textView;
	private ImageView refreshIcon;
	/**
	 * Added as GONE, so it takes no room in the row.
	 */
	private SpinnerCell hiddenView;

	/* getters/setters */
	void setListener(RefreshSettingsListener listener) {
		this.listener = listener;
	}

	@Override
	void setText(CharSequence text) {
		textView.setText(text);
	}

	/* refresh settings listener */
	abstract static class RefreshSettingsListener {
		/**
		 * Both callbacks receive the bar itself, so one listener can serve several bars.
		 */
		abstract void onRefresh(RefreshSettingsBar cell);
		abstract void onSettings(RefreshSettingsBar cell);
	}

	/* constructor */
	RefreshSettingsBar(Context context) {
		super(context);
		init(context);
	}

	/* view */
	private void init(Context context) {
		LinearLayout wrapperView = new LinearLayout(context);
		wrapperView.setOrientation(LinearLayout.HORIZONTAL);
		refreshIcon = new ImageView(context);
		refreshIcon.setVisibility(VISIBLE);
		refreshIcon.setImageDrawable(AppUtils.tintedImage("icon_refresh.png", ThemeColors.barIconColor));
		refreshIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onRefresh(RefreshSettingsBar.this);
				}
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The inherited horizontal inset goes on the refresh icon's left; the settings icon gets
		// the same inset on its right.
		params.setMargins(horizontalInset, 0, 0, 0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		wrapperView.addView(refreshIcon, params);
		hiddenView = new SpinnerCell(context);
		hiddenView.setVisibility(GONE);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(horizontalInset, 0, 0, 0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		wrapperView.addView(hiddenView, params);
		textView = new ThemedTextView(context);
		textView.setStyle(titleFont(CellStyle.Default));
		textView.setGravity(Gravity.CENTER);
		// Weight 1 lets the title take all leftover width, which pushes the settings icon to the
		// far edge.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		wrapperView.addView(textView, params);
		ImageView settingsIcon = new ImageView(context);
		settingsIcon.setImageDrawable(AppUtils.tintedImage("icon_settings.png", ThemeColors.barIconColor));
		settingsIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onSettings(RefreshSettingsBar.this);
				}
			}
		});
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, horizontalInset, 0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		wrapperView.addView(settingsIcon, params);
		// The style is applied before the wrapper is installed as the cell's content.
		setStyle(CellStyle.Default);
		setContentView(wrapperView);
	}
}
