/*
 * A settings pane holding statistic slots laid out in a grid whose rows and columns depend on
 * screen shape, pane proportions and text size. computeGridSize derives the grid, and cellFor and
 * toIndex convert between slot index and row/column with it; statAtCell, getTitle and drawGrid
 * build on those conversions. Slots and text size are written to JSON and restored from it, and a
 * restored list is padded back to at least twelve entries. createView passes each slot's metric
 * and unit to a RunDataGrid, while drawGrid renders a small thumbnail with one slot's cell filled.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatsPane extends SettingsPane implements JsonWritable {

   /**
    * Refreshed again in readFrom.
    */
   private boolean usesMetric = MeterApplication.isSupported();

   private ScaleSize textSize = ScaleSize.Small;

   /**
    * StatField slots, whose list position is the slot index used by the grid; the constructor
    * fills twelve.
    */
   private ArrayList stats = new ArrayList();

   StatsPane() {
      for (int i = 0; i < 12; ++i) {
         StatField field = new StatField();
         stats.add(field);
      }
   }

    /* package */ void setTextSize(ScaleSize size) {
      textSize = size;
   }

   /* package */ GridCell cellFor(int index) {
     // Row-major with no range check: with 2 columns, index 5 gives row 2, column 1.
     GridSize grid = computeGridSize();
     int row = index / grid.getCols();
     int col = index % grid.getCols();
     return new GridCell(row, col);
   }

    /* package */ int indexOfStat(StatField stats) {
      // Compares by identity, so only the exact object held in the list matches; the result is -1
      // when it is absent.
      int count  = statCount();
      for (int i = 0; i < count; ++i) {
         if (statAt(i) == stats) {
            return i;
         }
      }
      return -1;
   }

   StatField statAt(int index) {
      if (index >= 0 && index < stats.size()) {
         return (StatField)stats.get(index);
      }
      return null;
   }

    /* package */ StatField statAtCell(int row, int col) {
      // Cells outside the current grid give null even when the list has a slot at that index.
      int index = toIndex(row, col);
      return index >= 0 ? statAt(index) : null;
   }

    /* package */ int statCount() {
      return stats.size();
   }

   GridSize computeGridSize() {
      final double factor = 1.05;
      double size = (double)getPaneSize();
      double width = (double)getPaneWidth();
      double ratio = size / width;
      GridSize gridSize = gridSizeFor(textSize);
      // Rows scale the base row count by the pane's size-to-width ratio plus 5%, with a minimum of
      // 1. Base 6 and ratio 0.5 give floor(6 × 0.5 × 1.05) = floor(3.15) = 3.
      int rows = (int)Math.floor((double)gridSize.getRows() * ratio * factor);
      if (rows <= 0) {
         rows = 1;
      }
      int cols = gridSize.getCols();
      // The returned size is the one in effect before rounding down
      ScaleSize scale = textSize;
      // Steps down through scale codes from the current text size until one whose base rows,
      // divided into the computed rows, give no more than the ratio. That scale becomes textSize
      // for later calls, while this call still returns the original scale. With 3 rows, base 6 and
      // ratio 0.5 the limit is 0.5, so the scale is kept.
      int roundDown = scale.getCode();
      while (ScaleSize.fromCode(roundDown) != ScaleSize.None) {
         double limit = (double)rows / gridSizeFor(ScaleSize.fromCode(roundDown)).rows;
         if (limit <= ratio) {
           textSize = ScaleSize.fromCode(roundDown);
           break;
         }
         --roundDown;
      }
      // A None scale is returned as Small with a single row.
      if (scale == ScaleSize.None) {
        scale = ScaleSize.Small;
        rows = 1;
      }
      return new GridSize(rows, cols, scale);
   }

   static GridSize gridSizeFor(ScaleSize scale) {
      int cols, rows;
      // The base grid depends only on screen shape and scale. Portrait uses one column (two for
      // Small) with rows set by scale and a height threshold of 480; landscape splits on a width
      // of 480. For example, portrait 1080×1920 with Small gives 6 rows by 2 columns.
      Point screen = AppUtils.getScreenSize();
      int width = screen.x;
      int height = screen.y;
      boolean portrait = height > width;
      if (portrait) {
         cols = 1;
         if (height > 480) {
            if (scale == ScaleSize.Small) {
               cols = 2;
               rows = 6;
            } else {
               if (scale == ScaleSize.Large) {
                  rows = 3;
               } else {
                  rows = 4;
               }
            }
         } else {
            if (scale == ScaleSize.Small) {
               cols = 2;
               rows = 4;
            } else {
               if (scale == ScaleSize.Large) {
                  rows = 2;
               } else {
                  rows = 3;
               }
            }
         }
      } else {
         if (width <= 480) {
            if (scale == ScaleSize.Small) {
               cols = 3;
               rows = 3;
            } else {
               cols = 2;
               rows = 2;
            }
         } else {
            if (scale == ScaleSize.Small) {
               cols = 4;
               rows = 3;
            } else {
               cols = 3;
               rows = 2;
            }
         }
      }
      GridSize gridSize = new GridSize(rows, cols, scale);
      return gridSize;
   }

    int toIndex(int row, int col) {
      GridSize gridSize = computeGridSize();
      int rows = gridSize.getRows();
      int cols = gridSize.getCols();
      // Out-of-grid positions give -1, which statAtCell turns into null.
      if (row < 0 || row >= rows) {
         return -1;
      }
      if (col < 0 || col >= cols) {
         return -1;
      }
      // Row-major and the inverse of cellFor: row 2, column 1 with 2 columns gives 5.
      return (row * cols) + col;
   }

    /* package */ ScaleSize getTextSize() {
      return textSize;
   }

    /*
     * JsonWritable
     */

    @Override
   public void writeTo(JsonWriter writer) {
      super.writeTo(writer);
      // The pane type code is stored alongside the text size and the slot list.
      writer.putInt(ScreenTab.Stats.getCode(), "kStopwatchPaneID");
      writer.putInt(textSize.getCode(), "kTextSize");
      writer.putList(stats, "kStatsArray");
   }

   @Override
   public void readFrom(JsonValueReader reader) {
      super.readFrom(reader);

      usesMetric = MeterApplication.isSupported();

      textSize = ScaleSize.fromCode(reader.getInt("kTextSize"));
      // A missing or unknown text size falls back to Small.
      if (textSize == ScaleSize.None) {
         textSize = ScaleSize.Small;
      }

      stats = new ArrayList();
      JSONArray array = reader.getJsonArray("kStatsArray");
      int length = array.length();
      for (int i = 0; i < length; ++i) {
        // Entries that are not JSON objects are skipped, so later slots shift down one index.
        JSONObject object = array.optJSONObject(i);
        if (object != null) {
          JsonValueReader childReader = new JsonValueReader(object);
          StatField field = new StatField();
          field.restoreFrom(childReader);
          stats.add(field);
        }
      }

      // Pads to twelve slots with empty fields; a longer array is kept whole.
      int pending = 12 - stats.size();
      if (pending > 0) {
        for (int i = 0; i < pending; ++i) {
          StatField field = new StatField();
          stats.add(field);
        }
      }
   }

    @Override
   /* package */ boolean isReady() {
     return true;
   }

    @Override
   /* package */ JSONObject toJson() {
     JSONObject json = new JSONObject();
     try {
       // Holds only the pane ID; the stat slots are serialized by writeTo instead.
       json.put("paneID", "stats");
     } catch (JSONException e) {}
     return json;
   }

    @Override
   /* package */ String getName() {
     return AppUtils.localizedString("SettingsStatistics");
   }

    @Override
   /* package */ String getTitle() {
      GridSize gridSize = computeGridSize();
      int rows = gridSize.getRows();
      int cols = gridSize.getCols();

      String title = "";

      // Collects titles of the set metrics in visible cells, row by row, joined with ", "; the
      // result is null when no cell has a metric.
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col <cols; col++) {
          StatField field = statAtCell(row, col);
          if (field != null && field.getMetric() != MetricField.None) {
            title = AppUtils.joinWithSeparator(title, ", ", AppUtils.metricTitle(field.getMetric()));
          }
        }
      }

      if (title.isEmpty()) {
        return null;
      }

      return title;
   }

   @Override
   /* package */ StopwatchSettingsPaneActivity.PaneActivityLink getSettings() {
     return new StopwatchSettingsPaneStatsActivity.StatsPaneArgs();
   }

   static final class GridSize {

     private final int rows;

     private final int cols;

     private final ScaleSize size;

     /* package */GridSize(int rows, int cols, ScaleSize size) {
       this.rows = rows;
       this.cols = cols;
       this.size = size;
     }

      /* package */ int getCols() {
       return cols;
     }

      /* package */ int getRows() {
       return rows;
     }
   }

   static final class GridCell {

     private final int row;

     private final int column;

     /* package */ GridCell(int row, int column) {
       this.row = row;
       this.column = column;
     }

      /* package */ int getColumn() {
       return column;
     }

      /* package */ int getRow() {
       return row;
     }
   }

    @Override
   /* package */ View createView(Context context, LifecycleFragment fragment,
       FragmentManager fm) {
     RunDataGrid grid = new RunDataGrid(context);

     grid.initialize(this);

     int count = statCount();
     // Every slot is passed with its list index, including slots outside the visible grid.
     for (int i = 0; i < count; i++) {
       StatField stat = statAt(i);
       MetricField metric = stat.getMetric();
       ColorChoice unit = stat.getUnit();
       grid.setCellMetric(metric, unit, i);
     }

     return grid;
   }

    Drawable drawGrid(int tag) {
       // Draws a thumbnail of the grid with the tag's cell filled in the slot's unit colour and
       // the others in the empty colour; returns null when the tag falls outside the grid.
       Drawable picture = null;
       final float cellWidth = AppUtils.dpToPx(8);
       final float cellSpacing = AppUtils.dpToPx(2);
       final float cellHeight = AppUtils.dpToPx(5);
       final float rowSpacing = AppUtils.dpToPx(2);
       final float gridInset = AppUtils.dpToPx(3);
       GridSize gridSize = computeGridSize();
       int rows = gridSize.getRows();
       int cols = gridSize.getCols();
       GridCell cell = cellFor(tag);
       int row = cell.getRow();
       int col = cell.getColumn();
       StatField stats = statAtCell(row, col);
       if (stats != null) {
           // The size is two insets plus the cells and the gaps between them: 2 columns give 6 +
           // 16 + 2 = 24 dp wide, and 3 rows give 6 + 15 + 4 = 25 dp high.
           float width = (gridInset * 2) + (cols * cellWidth) + ((cols - 1) * cellSpacing);
           float height = (gridInset * 2) + (rows * cellHeight) + ((rows - 1) * rowSpacing);
           Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
           Canvas canvas = new Canvas(bitmap);

           final boolean dark = StopwatchSettings.isBlackBackground();
           final int lightColor = ThemeColors.emptyCell;
           final int darkColor = ThemeColors.panelBackground;

           // On a black background a rounded panel is drawn behind the cells.
           if (dark) {
               final float cornerRadius = AppUtils.dpToPx(3);
               Paint backPaint = new Paint();
               backPaint.setStyle(Paint.Style.FILL);
               backPaint.setColor(darkColor);
               RectF bounds = new RectF(0, 0, width, height);
               canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backPaint);
           }

           Paint cellPaint = new Paint();
           cellPaint.setStyle(Paint.Style.FILL);
           cellPaint.setColor(StatField.colorFor(stats.getUnit(),
                 dark, DeviceKind.Phone));
           Paint emptyPaint = new Paint();
           emptyPaint.setStyle(Paint.Style.FILL);
           emptyPaint.setColor(lightColor);
           for (int i = 0; i < rows; i++) {
               for (int j = 0; j < cols; j++) {
                   float x = gridInset + (j * (cellWidth + cellSpacing));
                   float y = gridInset + (i * (cellHeight + rowSpacing));
                   if (i == row && j == col) {
                        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, cellPaint);
                   } else {
                        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, emptyPaint);
                   }
               }
           }

           picture = AppUtils.toDrawable(bitmap);
       }
       return picture;
   }
}
