/*
 * Edits a wheel size held in a MeasuredValue through a grouped table dialog, with rows for the
 * wheel definition, the size, the units, the last known size and an action that reuses that last
 * size. The constructor builds the two choice lists and reads the last known size once. setModel
 * must be called before show, because every cell and picker reads or writes the model directly.
 * show rebuilds the row table and wires a delegate that maps each section and row to an option id;
 * its switch statements act on that id. Pickers change the model in place, and Done hands that
 * same model to the listener. reset drops the listener, table, model and options.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class WheelSizeSettings extends FadingAlertDialog
 {
  /**
   * Option id 0 means diameter and id 1 means circumference, matching model.isScaled() being false
   * or true in the cells and pickers below.
   */
  private OptionList wheelChoices;                // OptionList
                        // Wheel size definition (diameter or circumference)
  private OptionList unitChoices;                 // OptionList
                        // Wheel size units
  private TableView table;                        // TableView
                        // Table for options
  private MeasuredValue model;                    // MeasuredValue
                        // The current value being edited
  private MarkerTable options;                    // MarkerTable
                        // The available options
  private double diameter;                        // Double
                        // The last known size, zero or less if none
  
    private WheelSizeListener wheelSizeListener;  // WheelSizeListener!
                            // Interface to callback
    abstract static class WheelSizeListener
     {
      /**
       * Invoked only from the Done button, with the dialog's model after every edit was applied to
       * it in place.
       */
      abstract void apply(MeasuredValue model);
     }
                            

                        // ########################### Initialize #############################
  
  
        /**
         * WheelSizeSettings Initializer
         * 
         * Creates a new WheelSizeSettings instance.
         * 
         * @param context - Lifecycle aware context
         */
        WheelSizeSettings(
                    Context context)
         {
          super(context);
          // The last known size is read only here, so every later show uses the value captured at
          // construction.
          setupOptions();
         }

       /**
        * Reset
        * 
        * Releases the listener, table, model and options.
        */
        @Override
        void reset()
         {
          // With the listener cleared, a later onPositive finds null and applies nothing.
          wheelSizeListener = null;
          if (table != null)
           { table.clearData();  table = null; }
          // After reset the model is null, so setModel must be called again before show draws any
          // row.
          model = null;
          options = null;
          super.reset();
         }
       
            
       /**
        * Do Setup Options
        * 
        */
        private void setupOptions()
         {
          // Without an owner context this returns early, so the choice lists stay unbuilt and
          // diameter keeps its default of zero, which means no last size.
          if (getOwnerContext() == null) return;
          diameter = Bike.getAutoCalibratedDistance();
          wheelChoices = OptionList.create();
          // These two ids are what isScaled() is turned into at 1312 and 1376, and what the picker
          // maps back through code == 1.
          wheelChoices.addText(0, AppUtils.localizedString("Diameter"));
          wheelChoices.addText(1, AppUtils.localizedString("Circumference"));
          unitChoices = OptionList.create();
          // Unit codes double as option ids, so a picked id maps back through
          // LengthUnit.fromCode.
          unitChoices.addText(LengthUnit.Inches.getCode(),       AppUtils.localizedString("LengthMeasureInches"));
          unitChoices.addText(LengthUnit.Millimeters.getCode(),  AppUtils.localizedString("LengthMeasureMillimeters"));
         }
       
   
        /**
         * Do Setup Settings
         * 
         */
        private void setupSettings()
         {
          // Rebuilt on every show, so the rows follow the current diameter. The value ids 0 to 4
          // are what indexOfPair returns and what every switch below tests.
          options = new MarkerTable();
          options.addMarker();
          options.addValue(0, AppUtils.localizedString("SettingsWheel"));
          options.addValue(1, AppUtils.localizedString("SettingsSize"));
          options.addValue(2, AppUtils.localizedString("SettingsUnits"));
          options.addMarkerAt(0);
          options.addValue(3, AppUtils.localizedString("SettingsLastSize"));
          // The use-last-size row exists only for a positive last size, so case 4 on click never
          // copies a zero or negative value into the model.
          if (diameter > 0.0)
            options.addValue(4, AppUtils.localizedString("SettingsUseLastSize"));
         }
     
    
  
                        // ########################### Properties #############################
  
  
      /**
       * Set Model
       * 
       * @param model The MeasuredValue describing the value being edited (a wheel diameter or circumference)
       */
        void setModel(
                    MeasuredValue model)
         {
          this.model = model;
          // Clearing the flag here means it later reflects only edits made through this dialog.
          this.model.setChanged(false);
         }

                                
      /**
       * Set Listener
       * 
       * Sets the listener to be invoked when the dialog is complete.
       * 
       * @param listener The listener for completion.
       */
        void setListener(
                    WheelSizeListener listener)
         { wheelSizeListener = listener; }

         

                        // ############################# Display ##############################
  
  
      /**
       * Show
       * 
       * Presents the dialog.
       */
        @Override
        public void show()
         {
          final Context context = getOwnerContext();
          // With no owner context nothing is built and the dialog is not presented.
          if (context == null) return;
          setTitle(AppUtils.localizedString("SettingsWheelSize"));
          // Must run before the delegate is used, because every delegate method reads options.
          setupSettings();
            
            // ################## Layout Table ##################
          table = new TableView(context);
          table.setStyle(TableView.TableStyle.Grouped);
          TableView.TableDelegate tableDelegate = new TableView.TableDelegate()
           {
            @Override
            int numberOfSections()
             { return options.size(); }
              
            @Override
            int numberOfRows(
                    int section)
             { return options.countMatching(section); }
           
            // rowViewType returns the option id itself, so each option gets its own view type and
            // recycled cells match the id they were styled for.
            @Override
            int customViewTypeCount()
             { return options.maxOrder(); }
            
            @Override
            int rowViewType(
                    int section,
                    int row)
             { return options.indexOfPair(section,row); }
              
            @Override
            TableViewCell cellAt(
                    int section,
                    int row,
                    TableViewCell reusableCell)
             {
              TableViewCell cell = reusableCell;
              int viewType = options.indexOfPair(section,row);
              // Styling happens only when a new cell is made; a recycled cell keeps its earlier
              // style and only has its texts set below.
              if (reusableCell == null)
               {
                switch (viewType)
                 {
                  // The last-size row is display only: no selection highlight and no accessory,
                  // consistent with canSelectRow returning false for id 3.
                  case 3:
                    {
                     Context context = getOwnerContext();
                     if (context == null) return null;
                     cell = new TableViewCell(context);
                     cell.setStyle(TableViewCell.CellStyle.Value1);
                     cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                     cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    } break;
                 
                  // The use-last-size row acts as a button, so it is selectable but shows no
                  // disclosure indicator, and its text is centered at 1328.
                  case 4:
                    {
                     Context context = getOwnerContext();
                     if (context == null) return null;
                     cell = new TableViewCell(context);
                     cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                     cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    } break;
                    
                  // Ids 0 to 2 each open a picker on click, hence the disclosure indicator.
                  default:
                    {
                     Context context = getOwnerContext();
                     if (context == null) return null;
                     cell = new TableViewCell(context);
                     cell.setStyle(TableViewCell.CellStyle.Value1);
                     cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                     cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    } break;
                 }
               }
                
              // The cell is null here only when cell creation found no owner context.
              if (cell != null)
               {
                cell.setText(options.findText(section,row));
                switch (viewType)
                 {
                  case 0:
                    cell.setDetailText(wheelChoices.textById(model.isScaled()? 1: 0));
                    break;
                    
                  case 1:
                    cell.setDetailText(model.formatValue());
                    break;
                  
                  case 2:
                    // Unit option ids are the unit codes, so the model's unit code selects its
                    // label directly.
                    cell.setDetailText(unitChoices.textById(model.getUnit().getCode()));
                    break;
                    
                  case 3:
                    // A positive last size is formatted through the model; zero or less shows the
                    // localized none text.
                    cell.setDetailText((diameter > 0.0)? model.format(diameter): AppUtils.localizedString("StatsItemNone"));
                    break;
                 
                  case 4:
                    cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                 }
               }
              
              return cell;
             }
             
            @Override
            String footerText(
                    int section)
             {
              // The footer shows only under the section whose marker order is 0, and only when
              // there is no positive last size, the same condition that leaves out option 4.
              return ((options.markerOrder(section) == 0) && (diameter <= 0.0))?
                        AppUtils.localizedString("SettingsLastSizeDescription"): null;
             }

            @Override
            boolean canSelectRow(
                    int section,
                    int row)
             { return (options.indexOfPair(section,row) != 3); }
              
            @Override
            void onRowClick(
                    final int section,
                    final int row,
                    TableViewCell cell)
             {
              switch (options.indexOfPair(section,row))
               {
                case 0:
                  {
                   OptionPicker picker = new OptionPicker(context);
                   picker.setTitle(AppUtils.localizedString("SettingsWheel"));
                   picker.addItems(wheelChoices);
                   picker.setListener(
                                new OptionPicker.ItemListener()
                                 {
                                  @Override
                                  void onItemSelected(
                                          int code)
                                   {
                                    // Picker code 1 selects circumference. The whole table is
                                    // rebuilt because the wheel row text changes and the size
                                    // picker then scales by π.
                                    model.setScaled(code == 1);
                                    TableView.rebuildIfPresent(table);
                                   }

                                  @Override
                                  Integer getSelectedIndex()
                                   { return model.isScaled()? 1: 0; }
                                 });
                   picker.show();
                  } break;
                  
                case 1:
                  {
                   Context context = getOwnerContext();
                   if (context == null) return;
                   NumberPickerDialog picker = new NumberPickerDialog(context);
                   picker.setTitle(AppUtils.localizedString("SettingsSize"));
                   // Digits before and after the decimal point come from the model, so the picker
                   // matches the model's format.
                   picker.setPlacesLeft(model.getPrecision());
                   picker.setPlacesRight(model.getDecimalPlaces());
                   picker.setListener(
                                new NumberPickerDialog.NumberPickerListener()
                                 {
                                  @Override
                                  void onPrepare(
                                          NumberPickerDialog picker)
                                   { picker.setDoubleValue(AppUtils.toDisplayUnit(model.isScaled()? model.getValue() * Math.PI: model.getValue(),model.getUnit())); }

                                  @Override
                                  void onValueSelected(
                                          NumberPickerDialog picker,
                                          boolean isOK)
                                   {
                                    // Cancelling leaves the model untouched.
                                    if (isOK)
                                     {
                                      double size = AppUtils.fromDisplayUnit(picker.getDoubleValue(),model.getUnit());
                                      // Dividing by π in circumference mode keeps the stored value
                                      // a diameter; for example, entering 2100 stores about
                                      // 668.45.
                                      model.setValue(model.isScaled()? (size / Math.PI): size);
                                      // Only this cell is refreshed, since it is the row that
                                      // shows the value.
                                      TableView.refreshCellIn(table,section,row);
                                     }
                                   }
                                 });
                   picker.show();
                  } break;
                 
                case 2:
                  {
                   OptionPicker picker = new OptionPicker(context);
                   picker.setTitle(AppUtils.localizedString("SettingsUnits"));
                   picker.addItems(unitChoices);
                   picker.setListener(
                                new OptionPicker.ItemListener()
                                 {
                                  @Override
                                  void onItemSelected(
                                          int value)
                                   {
                                    // Rebuilding the table reformats the size and last-size rows
                                    // in the new unit.
                                    model.setUnit(LengthUnit.fromCode(value));
                                    TableView.rebuildIfPresent(table);
                                   }

                                  @Override
                                  Integer getSelectedIndex()
                                   { return model.getUnit().getCode(); }
                                 });
                   picker.show();
                  } break;
                  
                case 4:
                  {
                   // The row exists only when diameter is positive, so the model receives that
                   // last size as its value.
                   model.setValue(diameter);
                   TableView.rebuildIfPresent(table);
                  } break;
                 }
             }
           };
          table.setDelegate(tableDelegate);
          // The delegate must be set before the rebuild, which queries it for sections, rows and
          // cells.
          TableView.rebuildIfPresent(table);
          
           // Create layout with inset to contain the table
          FrameLayout.LayoutParams tableLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
          // The table gets side and bottom margins but no top margin.
          tableLayout.setMargins(AppUtils.dialogSideMargin,0,AppUtils.dialogSideMargin,AppUtils.dialogBottomMargin);
          ContentLayout content = new ContentLayout(context);
          content.addView(table,tableLayout);
          setContent(content);
          
            // ################ Setup Buttons ###################
          setPositiveButton(AppUtils.localizedString("Done"));
          setDialogListener(
              new DialogListener()
               {
                @Override
                void onPositive()
                 { if (wheelSizeListener != null) wheelSizeListener.apply(model); }
               });
          
            // ################# Show Alert #####################
          super.show();
         }
     
           
  }
