/*
 * Horizontal strip of status icons rebuilt from the enabled items in StatusItemStore. While
 * attached to a window, it subscribes to a fixed set of EventHub notifications that trigger
 * layoutItems, plus a background-change notification that triggers a full refresh; it unsubscribes
 * on detach. layoutItems caps the icon count from the current width, skips rebuilding when the
 * item types are unchanged, and reuses icon views cached by item type. onSizeChanged re-runs the
 * layout because the cap depends on width.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class MetricStripView extends LinearLayout {
  /**
   * Held weakly so the strip does not keep its context alive; icons are created only while the
   * context is still reachable.
   */
  private WeakReference contextRef;
  private NotificationListener listener;
  private ArrayList items;
  private Map viewCache;

  /**
   * Any of these notifications only re-checks the item list. The background notification is
   * subscribed separately because it needs a refresh instead.
   */
  private final Set notificationNames = new HashSet(Arrays.asList("StopwatchStatusChangedNotification",
      "DeviceSubsystemStateChangedNotification", "DeviceConnectionStateChangedNotification", "DeviceAddedNotification",
      "StravaLoggedInNotification", "SettingsOfflineChangedNotification", "SettingsStopDetectionChangedNotification",
      "SettingsUseIndoorsChangedNotification", "SettingsUseStepsChangedNotification", "SettingsUseStepDistanceChangedNotification"));

  /**
   * Minimum width per icon, in the same pixel units that getWidth returns.
   */
  private final double minCellWidth = 20;

  MetricStripView(Context context) {
    super(context);
    init(context);
  }

  private Context getOwnerContext() {
    return contextRef != null ? (Context)contextRef.get() : null;
  }

  private void init(Context context) {
    contextRef = new WeakReference(context);
    setOrientation(LinearLayout.HORIZONTAL);
    viewCache = new HashMap();
    addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        // A new listener is made on each attach and removed on detach, so subscriptions exist only
        // while the view is attached.
        listener = new NotificationListener() {
          @Override
          public void onNotification(String type, Object sender) {
            if (notificationNames.contains(type)) {
              layoutItems();
            } else if (type.equals("StopwatchSettingsStopwatchBackgroundChangedNotification")) {
              // Background color change, so do a more robust layout
              refresh();
            }
          }
        };
        for (String notificationName : (Set<String>)notificationNames) {
          EventHub.subscribe(notificationName, listener);
        }
        EventHub.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", listener);
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
        if (listener != null) {
          EventHub.unsubscribeAll(listener);
          listener = null;
        }
      }
    });
    // The first layout runs before the view has a width, so the icon count is unlimited until
    // onSizeChanged lays out again.
    layoutItems();
  }

  private void refresh() {
    removeAllViews();
    viewCache.clear();
    items = null;
    layoutItems();
  }

  private View createItemView(StatusItem item) {
    View view;
    // Cached views keep the tint chosen when they were created, which is why refresh clears the
    // cache after a background change.
    view = (View)viewCache.get(item.getType());
    if (view != null) {
      return view;
    }
    String iconName = item.getIconName();
    // Returns null when there is no icon name, no drawable or no live context; such items are
    // simply left out of the strip.
    if (iconName != null) {
      Drawable drawable = AppUtils.getDrawable(iconName);
      if (drawable != null) {
        Context context = getOwnerContext();
        if (context != null) {
          ImageView imageView = new ImageView(context);
          view = imageView;
          imageView.setImageDrawable(drawable);
          if (StopwatchSettings.isBlackBackground()) {
            imageView.setColorFilter(ThemeColors.darkBackgroundIconColor);
          } else {
            imageView.setColorFilter(ThemeColors.lightBackgroundIconColor);
          }
          viewCache.put(item.getType(), view);
        }
      }
    }
    return view;
  }

  boolean hasChildren() {
    return getChildCount() > 0;
  }

  void layoutItems() {
    if (items == null) {
      items = new ArrayList();
    }
    // Figure out how many icons can fit
    double viewWidth = getWidth();
    int maxItems = Integer.MAX_VALUE;
    // For example, a width of 130 allows floor(6.5) = 6 icons; a width of 20 or less, including 0,
    // leaves the count unlimited.
    if (viewWidth > 0 && viewWidth > minCellWidth) {
      maxItems = (int)Math.floor(viewWidth / minCellWidth);
    }
    ArrayList items = StatusItemStore.getEnabledIcons(maxItems);
    int oldCount = this.items.size();
    // Compares item types position by position; the same count and the same type at every index
    // means nothing is redrawn.
    if (oldCount == items.size()) {
      int sames = 0;
      for (int i = 0; i < oldCount; ++i) {
        StatusItem oldItem = (StatusItem)this.items.get(i);
        StatusItem newItem = (StatusItem)items.get(i);
        if (oldItem.getType() == newItem.getType()) {
          ++sames;
        }
      }
      if (sames == oldCount) {
        // There was no change
        return;
      }
    }
    // Changes detected, so set the items and redraw too
    removeAllViews();
    this.items = items;

    // Right-align the layout
    for (int i = items.size() - 1; i >= 0; --i) {
      StatusItem item = (StatusItem)this.items.get(i);
      View view = createItemView(item);
      if (view != null) {
        ViewParent parent = view.getParent();
        // A view can have only one parent, and addView throws if it already has one, so a cached
        // view is detached first.
        if (parent != null) {
          ((ViewGroup)parent).removeView(view);
        }
        addView(view);
      }
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    layoutItems();
  }
}
