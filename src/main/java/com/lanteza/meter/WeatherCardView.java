/*
 * Shows one weather snapshot as a card: an icon and temperature above the summary and date on the
 * left, and wind, humidity, sunrise and sunset on the right. Child views exist only while the card
 * is attached to a window. Attaching builds them, applies the highlight colors, fills them from
 * the snapshot and notifies the listener; detaching notifies the listener and drops them.
 * setWeather and setHighlighted always store their value but apply it only while attached, so
 * values set earlier show on the next attach.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class WeatherCardView extends ContentLayout {
	/**
	 * Receives the card when it is attached to or detached from a window; the card holds it only
	 * weakly.
	 */
	abstract static class WeatherCardListener {
		abstract void onCardAttached(final WeatherCardView card);

		abstract void onCardDetached(final WeatherCardView card);
	}

	/**
	 * Weak, so the card does not keep its context alive; buildLayout returns without building when
	 * the context is gone.
	 */
	private WeakReference contextRef;
	private WeatherSnapshot weather;
	private boolean highlighted;
	/**
	 * Also weak: the caller must keep its own reference to the listener, or callbacks stop once it
	 * is collected.
	 */
	private WeakReference listenerRef;
	/**
	 * True from onAttachedToWindow to onDetachedFromWindow, the only span in which the label and
	 * icon fields are non-null.
	 */
	private boolean attached;
	private ThemedTextView temperatureLabel;
	private ThemedTextView summaryLabel;
	private ThemedTextView dateLabel;
	private ThemedTextView windLabel;
	private ThemedTextView humidityLabel;
	private ThemedTextView sunriseLabel;
	private ThemedTextView sunsetLabel;
	private ImageView iconView;

	WeatherCardView(final Context context) {
		super(context);
		setContext(context);
	}

	private void bindWeather() {
		// A null or empty snapshot clears every label and the icon rather than hiding them.
		WeatherSnapshot snapshot = weather;
		if (snapshot != null && !snapshot.isEmpty()) {
			String summary = weather.getSummary();
			// With no summary text the label is set to GONE, so in the vertical column the date
			// moves up under the temperature row.
			if (AppUtils.hasText(summary)) {
				summaryLabel.setText(summary);
				summaryLabel.setVisibility(VISIBLE);
			}
			else {
				summaryLabel.setVisibility(GONE);
			}
			int temperature;
			if (AppUtils.useCelsius) {
				temperature = weather.getTempC();
			}
			else {
				temperature = weather.getTempF();
			}
			// An invalid reading shows no text; a valid one gets a degree sign, so 21 becomes
			// "21°" in the unit chosen by useCelsius.
			temperatureLabel.setText(AppUtils.isValidTemperature(temperature) ? AppUtils.format("%d%s", Integer.valueOf(temperature), "\u00b0") : null);
			dateLabel.setText(weather.getDateText());

			int windSpeed;
			String windSpeedText;
			// Wind uses the unit that matches the distance unit: km/h for kilometers, knots for
			// nautical miles, mph for anything else. An invalid speed leaves the speed text empty.
			if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
				windSpeed = weather.getWindSpeedKmh();
				if (AppUtils.isValidSpeed(windSpeed)) {
					windSpeedText = AppUtils.format(AppUtils.localized("majorSpeedMeasureKilometersWithValue"), AppUtils.format("%d", windSpeed));
				}
				else {
					windSpeedText = "";
				}
			}
			else if (AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
				windSpeed = weather.getWindSpeedKts();
				if (AppUtils.isValidSpeed(windSpeed)) {
					windSpeedText = AppUtils.format(AppUtils.localized("majorSpeedMeasureNauticalMilesWithValue"), AppUtils.format("%d", windSpeed));
				}
				else {
					windSpeedText = "";
				}
			}
			else {
				windSpeed = weather.getWindSpeedMph();
				if (AppUtils.isValidSpeed(windSpeed)) {
					windSpeedText = AppUtils.format(AppUtils.localized("majorSpeedMeasureMilesWithValue"), AppUtils.format("%d", windSpeed));
				}
				else {
					windSpeedText = "";
				}
			}
			// Direction is appended only for a positive speed, so calm air shows no direction, and
			// a null name becomes empty. Example: 12 with direction NW gives the formatted speed
			// followed by " NW".
			if (windSpeed > 0) {
				windSpeedText = windSpeedText.concat(AppUtils.format(" %s", nonNull(weather.getWindDirectionName())));
			}
			windLabel.setText(AppUtils.format(AppUtils.localized("WeatherWindFmt"), windSpeedText));

			// 65 becomes "65%"; for an invalid humidity the format is still applied, to an empty
			// string.
			String humidityText = AppUtils.isValidHumidity(weather.getHumidity()) ? AppUtils.format("%d%%", Integer.valueOf(weather.getHumidity())) : "";
			humidityLabel.setText(AppUtils.format(AppUtils.localized("WeatherHumidityFmt"), humidityText));
			sunriseLabel.setText(AppUtils.format(AppUtils.localized("WeatherSunriseFmt"), nonNull(weather.formatSunrise())));
			sunsetLabel.setText(AppUtils.format(AppUtils.localized("WeatherSunsetFmt"), nonNull(weather.formatSunset())));

			String iconName = weather.getConditionIcon();
			// The icon is replaced only when the name resolves to a drawable; otherwise the
			// previous image stays.
			if (iconName != null) {
				Drawable icon = AppUtils.drawableNamed(iconName);
				if (icon != null) {
					iconView.setImageDrawable(icon);
				}
			}
		}
		else {
			summaryLabel.setText(null);
			temperatureLabel.setText(null);
			dateLabel.setText(null);
			windLabel.setText(null);
			humidityLabel.setText(null);
			sunriseLabel.setText(null);
			sunsetLabel.setText(null);
			iconView.setImageDrawable(null);
		}
	}

	/**
	 * Colors are read from ThemeColors at each call, so a theme change shows on the next attach or
	 * setHighlighted. The icon is not recolored.
	 */
	private void applyTheme() {
		int highlightedBackgroundColor = ThemeColors.highlightedBackgroundColor;
		int backgroundColor = ThemeColors.backgroundColor;
		int textColor = ThemeColors.textColor;
		int highlightedTextColor = ThemeColors.highlightedTextColor;
		if (highlighted) {
			setBackgroundColor(highlightedBackgroundColor);
			temperatureLabel.setTextColor(highlightedTextColor);
			summaryLabel.setTextColor(highlightedTextColor);
			dateLabel.setTextColor(highlightedTextColor);
			windLabel.setTextColor(highlightedTextColor);
			humidityLabel.setTextColor(highlightedTextColor);
			sunriseLabel.setTextColor(highlightedTextColor);
			sunsetLabel.setTextColor(highlightedTextColor);
		}
		else {
			setBackgroundColor(backgroundColor);
			temperatureLabel.setTextColor(textColor);
			summaryLabel.setTextColor(textColor);
			dateLabel.setTextColor(textColor);
			windLabel.setTextColor(textColor);
			humidityLabel.setTextColor(textColor);
			sunriseLabel.setTextColor(textColor);
			sunsetLabel.setTextColor(textColor);
		}
	}

	private Context contextOrNull() {
		return contextRef != null ? (Context) contextRef.get() : null;
	}

	private ThemedTextView createLabel(final Context context) {
		ThemedTextView label = new ThemedTextView(context);
		// Every label starts with a size 14 style; the temperature label replaces it with size 32.
		label.setStyle(AppUtils.textStyle(14.0F, true));
		return label;
	}

	private String nonNull(final String value) {
		return value == null ? "" : value;
	}

	/**
	 * Each call adds a fresh view tree, which is why onDetachedFromWindow removes all views first.
	 * The row is centered with a 4 dp bottom margin, the right column sits 14 dp from the left
	 * one, and both columns align to the bottom.
	 */
	private void buildLayout() {
		Context context = contextOrNull();
		if (context == null) {
			return;
		}

		LinearLayout horizontalPanel = new LinearLayout(context);
		horizontalPanel.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(0, 0, 0, AppUtils.dpToPx(4.0F));
		addView(horizontalPanel, layoutParams);

		LinearLayout leftColumn = new LinearLayout(context);
		leftColumn.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams leftColumnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftColumnParams.gravity = Gravity.BOTTOM;
		horizontalPanel.addView(leftColumn, leftColumnParams);

		LinearLayout temperaturePanel = new LinearLayout(context);
		temperaturePanel.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams temperatureLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftColumn.addView(temperaturePanel, temperatureLayoutParams);

		iconView = new ImageView(context);
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		temperaturePanel.addView(iconView, imageViewLayoutParams);

		temperatureLabel = createLabel(context);
		temperatureLabel.setStyle(AppUtils.textStyle(32.0F, true));
		LinearLayout.LayoutParams temperatureLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		temperatureLabelParams.gravity = Gravity.CENTER_VERTICAL;
		temperaturePanel.addView(temperatureLabel, temperatureLabelParams);

		summaryLabel = createLabel(context);
		LinearLayout.LayoutParams summaryLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftColumn.addView(summaryLabel, summaryLabelParams);

		dateLabel = createLabel(context);
		LinearLayout.LayoutParams dateLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftColumn.addView(dateLabel, dateLabelParams);

		LinearLayout rightColumn = new LinearLayout(context);
		rightColumn.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rightColumnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightColumnParams.gravity = Gravity.BOTTOM;
		rightColumnParams.setMargins(AppUtils.dpToPx(14.0F), 0, 0, 0);
		horizontalPanel.addView(rightColumn, rightColumnParams);

		windLabel = createLabel(context);
		LinearLayout.LayoutParams windLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightColumn.addView(windLabel, windLabelParams);

		humidityLabel = createLabel(context);
		LinearLayout.LayoutParams humidityLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightColumn.addView(humidityLabel, humidityLabelParams);

		sunriseLabel = createLabel(context);
		LinearLayout.LayoutParams sunriseLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightColumn.addView(sunriseLabel, sunriseLabelParams);

		sunsetLabel = createLabel(context);
		LinearLayout.LayoutParams sunsetLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightColumn.addView(sunsetLabel, sunsetLabelParams);
	}

	private void setContext(final Context context) {
		contextRef = new WeakReference(context);
	}

	WeatherSnapshot getWeather() {
		return weather;
	}

	void setListener(final WeatherCardListener listener) {
		listenerRef = new WeakReference(listener);
	}

	/**
	 * While detached, the snapshot is only stored and is bound at the next attach.
	 */
	void setWeather(final WeatherSnapshot snapshot) {
		weather = snapshot;
		if (attached) {
			bindWeather();
		}
	}

	void setHighlighted(final boolean isHighlighted) {
		highlighted = isHighlighted;
		if (attached) {
			applyTheme();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Building must come first, because applyTheme and bindWeather write to the label fields
		// it creates. The listener is told last, when the card already shows its data.
		buildLayout();
		applyTheme();
		bindWeather();
		if (listenerRef != null) {
			WeatherCardListener listener = (WeatherCardListener) listenerRef.get();
			if (listener != null) {
				listener.onCardAttached(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The listener is told before the views go, so it still sees the card as attached.
		if (listenerRef != null) {
			WeatherCardListener listener = (WeatherCardListener) listenerRef.get();
			if (listener != null) {
				listener.onCardDetached(this);
			}
		}

		// Removing the children and clearing the fields lets the next attach rebuild without
		// duplicates and lets the old views be collected. The weather and highlight state are
		// kept.
		removeAllViews();
		temperatureLabel = null;
		summaryLabel = null;
		dateLabel = null;
		windLabel = null;
		humidityLabel = null;
		sunriseLabel = null;
		sunsetLabel = null;
		iconView = null;
		attached = false;
		super.onDetachedFromWindow();
	}
}
