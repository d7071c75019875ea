/*
 * Hosts a PlanItemView. It holds the data and selection listener given before the view exists and
 * applies them when onCreateView builds the view, while later setData and setListener calls also
 * go straight to the live view.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class GraphFragment extends LifecycleFragment
{
  private PlanItemView graphView;
  private PlanItemView.PlanPaneListener selectionListener;
  private UserActivity pendingData;

  void setEnabled(final boolean isEnabled)
  {
    final var view = this.graphView;
    if (view != null)
      view.setCheckmarkVisible(isEnabled);
  }

  void setData(final UserActivity data)
  {
    // Kept so that onCreateView can bind it if the view is created after this call.
    this.pendingData = data;
    final var view = this.graphView;
    if (view != null)
      view.bind(data);
  }

  void setListener(final PlanItemView.PlanPaneListener listener)
  {
    this.selectionListener = listener;
    final var view = this.graphView;
    if (view != null)
      view.setListener(listener);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    final var view = graphView = new PlanItemView(getContext());
    final var waitingData = this.pendingData;
    // The listener is reapplied with or without pending data, and always before bind.
    final var listener = this.selectionListener;
    if (listener != null)
      view.setListener(listener);
    if (waitingData != null)
      view.bind(waitingData);
    return view;
  }
}
