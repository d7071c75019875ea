package com.lanteza.meter;

import android.content.Context;

/**
 * Power balance graph plotted against distance; the source unit drives its scales and bounds.
 */
final class PowerBalanceGraph extends MetricGraphView
 {
  private DistanceUnit source;  // DistanceUnit


  /**
   * Create
   * 
   * @param context
   */
  PowerBalanceGraph(
                    Context context)
   {
    super(context);
   }

     /**
      * Layout Content
      *
      * Sets the header and footer decorations when there is a data set, clears them otherwise.
      *
      */
    @Override
    void layoutContent()
     {
      // Decorations are rebuilt on each layout so they follow the current data set and dark mode.
      if (getDataSet() != null)
        {
         LineChartRenderer stats = new UnitScaledStat(getValueRange(),5,source,false);
         stats.setSelected(isDark());
         setHeaderDecoration(stats);
           // Add axis indication
         NonScaledGraph scale = new NonScaledGraph(getValueRange(),3,source,false);
         scale.setSelected(isDark());
         scale.setTicksHighlighted(getDataSet().isHighlighted());
         setFooterDecoration(scale);
        }
      else
       {
        setHeaderDecoration(null);
        setFooterDecoration(null);
       }
     }

   
                    // ################### Properties ###################
  
      /**
       * Set Source
       *
       * @param source The units the streams use internally
       */
    void setUnits(

                    DistanceUnit source)
     { this.source = source; }
      
      
     /**
      * Get Type
      *
      * @return The {@link GraphType} represented
      */
    @Override
    GraphType getType()
     { return GraphType.PowerBalanceByDistance; }

     /**
      * Get Series Type
      *
      * @return The {@link MetricType} represented
      */
    @Override
    MetricType getSeriesType()
     { return MetricType.PowerBalance; }


   /**
    * Reset
    *
    */
   @Override
   void reset()
    {
     super.reset();
     // The bounds come from source, so setUnits must be called before reset for them to use it.
     setMinWidth(getOriginX());

     setLeftBound(getOriginX());
     setRightBound(getPaceScale(source));
     setTopPad(getFullScale());
     setBottomPad(getZeroPad());
     // Max height is set equal to min height.
     setMaxHeight(getFullScale());
     setTitle(AppUtils.localizedString("GraphViewLabelPowerBalance"));
     setSubtitle(AppUtils.localizedString("%"));
    }
   }
