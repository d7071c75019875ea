package com.lanteza.meter;

/**
 * Map layer for run paths and their icons; tracks which series is highlighted.
 */
final class RunChartSeries extends ItemLayer
 {
  private SeriesDescriptor highlighted;   // SeriesDescriptor
            // The series currently active
  


                    // ################ Components #################
    
      /**
       * Create Best Path Icon
       *
       * @param coordinate The coordinate to place the icon at
       * @return A {@link Place} item with the best path icon
       */
    static Place bestIcon(
                    FloatPoint coordinate)
     {
      Place item = new Place("icon_best",coordinate,false,false);
      // Best, current, median and worst icons are pinned.
      item.setPinned(true);
      return item;
     }

      /**
       * Create Current Path Icon
       *
       * @param coordinate The coordinate to place the icon at
       * @return A {@link Place} item with the current path icon
       */
    static Place currentIcon(
                    FloatPoint coordinate)
     {
      Place item = new Place("icon_current",coordinate,false,false);
      item.setPinned(true);
      return item;
     }

    static Place competitorIcon(
                    int index,
                    FloatPoint coordinte)
     {
      // Unlike the other icons this one is not pinned; it carries the index given.
      Place item = new Place("icon_competitor",coordinte,false,false);
      item.setIndex(index);
      return item;
     }

      /**
       * Create Median Path Icon
       *
       * @param coordinate The coordinate to place the icon at
       * @return A {@link Place} item with the median path icon
       */
    static Place medianIcon(
                    FloatPoint coordinate)
     {
      Place item = new Place("icon_median",coordinate,false,false);
      item.setPinned(true);
      return item;
     }

      /**
       * Create Worst Path Icon
       *
       * @param coordinate The coordinate to place the icon at
       * @return A {@link Place} item with the worst path icon
       */
    static Place worstIcon(
                    FloatPoint coordinate)
     {
      Place item = new Place("icon_worst",coordinate,false,false);
      item.setPinned(true);
      return item;
     }

      /**
       * Create Current Path
       *
       * @param source The series used as a source for drawing the path
       * @return A {@link SeriesDescriptor} for current path,<br>
       *         Width 3, ThemeColors.currentPathColor
       */
    static SeriesDescriptor currentPath(
                    SeriesBase source,
                    String itemID)
     { return new SeriesDescriptor("path_current",source,ThemeColors.currentPathColor,false,3.0f,itemID); }

      /**
       * Create Official Path Descriptor
       *
       * @param source The series used as a source for drawing the path
       * @return A {@link SeriesDescriptor} for official path,<br>
       *         Width 4, ThemeColors.officialPathColor
       */
    static SeriesDescriptor officialPath(
                    SeriesBase source,
                    String itemID)
     { return new SeriesDescriptor("path_official",source,ThemeColors.officialPathColor,true,4.0f,itemID); }


                    // ################# Property Access ################
    
      /**
       * Sets the series currently highlighted
       *
       * @param currentDescriptor The series descriptor highlighted
       */
    void setHighlighted(
                    SeriesDescriptor currentDescriptor)
     { highlighted = currentDescriptor; }

      /**
       * Adds the path for the series, flagged by whether it covers enough of the highlighted series bounds
       *
       * @param newDescriptor The series descriptor to add
       */
    void selectPath(
                    SeriesDescriptor newDescriptor)
     {
      // A path is drawn unless its widened bounds cover less than 80% of the highlighted series'
      // bounds area.
      boolean draw = true;

      if (highlighted != null && 
          highlighted != newDescriptor)
        {
         FloatRect currentbounds = highlighted.getSource().getBounds();
         float area = currentbounds.getWidth() * currentbounds.getHeight();
         // A zero-area highlighted series skips the check, which also avoids dividing by zero
         // below.
         if (area > 0.0)
          {
              // Check how expanded the series will be to fit on the scale
           FloatRect seriesbounds = newDescriptor.getSource().getBounds();
           ViewportUtils.Center seriesCenter = new ViewportUtils.Center();
           ViewportUtils.computeCenter(seriesbounds,seriesCenter);
           // Equals -100 × width / centerX. For example, width 400 and center x 200 give (400 -
           // 800) / 2 = -200.
           float clip = (float)(((double)seriesbounds.getWidth() - ((double)seriesbounds.getWidth() / seriesCenter.getX() * (seriesCenter.getX() + 200.0))) / 2.0);
           float oversizeWidth = clip;
           clip = (float)(((double)seriesbounds.getHeight() - ((double)seriesbounds.getHeight() / seriesCenter.getY() * (seriesCenter.getY() + 200.0))) / 2.0);
           float oversizeHeight = clip;
           FloatRect seriesScale = FloatRect.inset(seriesbounds,oversizeWidth,oversizeHeight);
           float scaledArea = seriesScale.getWidth() * seriesScale.getHeight();
           if (scaledArea > 0.0)
            {
                    // Check clipping by intersection
             FloatRect intersection = FloatRect.intersect(currentbounds,seriesScale);
             float intersected = (intersection == null)? 0.0f: intersection.getWidth() * intersection.getHeight();
             // Example: highlighted bounds of 100 × 100 and an overlap of 90 × 80 give 0.72, so
             // the path is not drawn.
             float clipping = intersected / area;
             draw = (clipping < 0.8f)? false: true;
            }
          }
        }
      // The path is always added; only its draw flag varies.
      addLine(newDescriptor,draw);
     }


  
                    // ################## Bounds #################
    
      /**
       * Build Bounds
       *
       * @param aspect Passed to the fitting of the visible rect
       * @return A {@link FloatRect} fitted from the visible rect
       */
        FloatRect buildBounds(
                    boolean aspect)
         { return ViewportUtils.fitToAspect(getVisibleRect(),aspect); }
   }
