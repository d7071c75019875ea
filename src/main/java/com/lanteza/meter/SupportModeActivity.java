/*
 * Shows a grouped table of support actions and carries them out: saving, restoring, resetting,
 * uploading or downloading the database, viewing, saving or uploading the app log, editing the
 * support id, toggling three settings and quitting. buildOptions fills a MarkerTable whose markers
 * open sections and whose values pair an action code with a localized title, and every table
 * callback reads that table, so it must be built before the table asks for rows. onCellSelected
 * dispatches on the action code; the three file actions launch a document picker with the code as
 * request code, and onActivityResult routes the returned URI to the matching copy method. Reset
 * and download ask twice with an ad load between the prompts, and Quit sets restartPending so the
 * process exits once the screen stops.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SupportModeActivity extends BaseChartScreen {
    /**
     * Action table rebuilt by buildOptions; codes 0 to 12 serve as cell kinds, as request codes
     * for pickers, and as keys for getValue to fetch a row's title for dialogs.
     */
    private MarkerTable options;
    /**
     * Shared by the three copy flows; each dismisses and nulls it on both success and failure.
     */
    private CancellableProgressDialog progressDialog;
    /**
     * Set by the Quit row (code 9) and read when the screen stops.
     */
    private boolean restartPending;
    /**
     * Latest downloader made by the download flow; a previous one is aborted before it is
     * replaced.
     */
    private FileDownloader database;
    /**
     * Asks twice with the same message, calling requestAdLoad(1.0, ...) between the prompts, and
     * only the second Yes acts. With a valid support id any earlier downloader is aborted and a
     * new one for Meter.db is made; otherwise a dialog says there is no support id.
     */
    private void confirmDownloadDatabase(final String title){
        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
        dlg.setTitle(title);
        dlg.setMessage(AppUtils.localized("SupportDownloadDatabaseLantezaMessage"));
        dlg.setNegativeText(AppUtils.localized("No"));
        dlg.setPositiveText(AppUtils.localized("Yes"));
        dlg.setListener(new FadingAlertDialog.DialogListener(){
            @Override
            void onPositive(){
                // The second, identical prompt appears only after the ad load reports back through
                // this callback.
                requestAdLoad(1.0, new AsyncRunner.DoneCallback(){
                    @Override
                    void onResult(final Object context){
                        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                        dlg.setTitle(title);
                        dlg.setMessage(AppUtils.localized("SupportDownloadDatabaseLantezaMessage"));
                        dlg.setNegativeText(AppUtils.localized("No"));
                        dlg.setPositiveText(AppUtils.localized("Yes"));
                        dlg.setListener(new FadingAlertDialog.DialogListener(){
                            @Override
                            void onPositive(){
                                if(AppUtils.isValidSupportId(AppUtils.supportId)){
                                    if(database != null){
                                        database.abort();
                                    }
                                    database=new FileDownloader("Meter.db");
                                }else{
                                    FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                                    dlg.setTitle(AppUtils.localized("NoSupportIDTitle"));
                                    dlg.setMessage(AppUtils.localized("NoSupportIDMessage"));
                                    dlg.setPositiveText(AppUtils.localized("OK"));
                                    dlg.show();
                                }
                            }
                        });
                        dlg.show();
                    }
                });
            }
        });
        dlg.show();
    }
    /**
     * Each addMarker opens a new section and each addValue adds a row with an action code and
     * title, giving nine sections; the codes do not follow display order, so Quit (9) is the first
     * row and the toggles (10 to 12) come last.
     */
    private void buildOptions(){
        options=MarkerTable.create();
        options.addMarker();
        options.addValue(9,AppUtils.localized("Quit"));
        options.addMarker();
        options.addValue(8,AppUtils.localized("SupportID"));
        options.addMarker();
        options.addValue(0,AppUtils.localized("SupportSaveDatabaseToStorage"));
        options.addValue(1,AppUtils.localized("SupportRestoreDatabaseFromStorage"));
        options.addMarker();
        options.addValue(2,AppUtils.localized("SupportUploadDatabaseLanteza"));
        options.addValue(3,AppUtils.localized("SupportDownloadDatabaseLanteza"));
        options.addMarker();
        options.addValue(4,AppUtils.localized("SupportResetDatabase"));
        options.addMarker();
        // The view and save app log rows appear only while log level 2 is enabled; otherwise that
        // section holds just the upload row.
        if(AppUtils.isLogLevelEnabled(2)){
            options.addValue(5,AppUtils.localized("SupportViewApplogButton"));
            options.addValue(6,AppUtils.localized("SupportSaveApplogToStorageButton"));
        }
        options.addValue(7,AppUtils.localized("SupportUploadApplogLantezaButton"));
        options.addMarker();
        options.addValue(10,AppUtils.localized("SensorsSectionTitle"));
        options.addMarker();
        options.addValue(11,AppUtils.localized("RestorePurchases"));
        options.addMarker();
        options.addValue(12,AppUtils.localized("SupportExceptionHandler"));
    }
    /**
     * Same two-step confirmation as the download flow; the second Yes deletes the file at
     * SQLStatement.getDatabasePath() and then shows a Done dialog.
     */
    private void confirmResetDatabase(final String title){
        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
        dlg.setTitle(title);
        dlg.setMessage(AppUtils.localized("SupportResetDatabaseMessage"));
        dlg.setNegativeText(AppUtils.localized("No"));
        dlg.setPositiveText(AppUtils.localized("Yes"));
        dlg.setListener(new FadingAlertDialog.DialogListener(){
            @Override
            void onPositive(){
                requestAdLoad(1.0, new AsyncRunner.DoneCallback(){
                    @Override
                    void onResult(final Object context){
                        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                        dlg.setTitle(title);
                        dlg.setMessage(AppUtils.localized("SupportResetDatabaseMessage"));
                        dlg.setNegativeText(AppUtils.localized("No"));
                        dlg.setPositiveText(AppUtils.localized("Yes"));
                        dlg.setListener(new FadingAlertDialog.DialogListener(){
                            @Override
                            void onPositive(){
                                String dbPath=SQLStatement.getDatabasePath();
                                File dbFile=new File(dbPath);
                                dbFile.delete();
                                FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                                dlg.setTitle(title);
                                dlg.setPositiveText(AppUtils.localized("Done"));
                                dlg.show();
                            }
                        });
                        dlg.show();
                    }
                });
            }
        });
        dlg.show();
    }
    /**
     * Confirms twice around an ad load, then shows a progress dialog whose completion callback
     * overwrites the database at resolveDatabasePath(false) with the content behind fileUri.
     */
    private void restoreDatabaseFromUri(final Uri fileUri,final String title){
        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
        dlg.setTitle(title);
        dlg.setMessage(AppUtils.localized("SupportRestoreDatabaseFromStorageMessage"));
        dlg.setNegativeText(AppUtils.localized("No"));
        dlg.setPositiveText(AppUtils.localized("Yes"));
        dlg.setListener(new FadingAlertDialog.DialogListener(){
            @Override
            void onPositive(){
                requestAdLoad(1.0, new AsyncRunner.DoneCallback(){
                    @Override
                    void onResult(final Object context){
                        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                        dlg.setTitle(title);
                        dlg.setMessage(AppUtils.localized("SupportRestoreDatabaseFromStorageMessage"));
                        dlg.setNegativeText(AppUtils.localized("No"));
                        dlg.setPositiveText(AppUtils.localized("Yes"));
                        dlg.setListener(new FadingAlertDialog.DialogListener(){
                            @Override
                            void onPositive(){
                                progressDialog=new CancellableProgressDialog(getThisContext());
                                progressDialog.setTitle(title);
                                progressDialog.setProgressCallback(new CancellableProgressDialog.ProgressCallback(){
                                    @Override
                                    void onComplete(){
                                        String dbPath=SQLStatement.resolveDatabasePath(false);
                                        try{
                                            InputStream in;
                                            in=getContentResolver().openInputStream(fileUri);
                                            // A null stream leads to the cannot-open-file dialog,
                                            // titled with the restore row's title from code 1.
                                            if(in != null){
                                                FileOutputStream out;
                                                // FileOutputStream truncates an existing file, so
                                                // the database is replaced rather than appended to.
                                                out=new FileOutputStream(dbPath);
                                                byte[] buffer;
                                                buffer=new byte[8192];
                                                // Copies in 8192-byte chunks until read returns -1,
                                                // writing only rc bytes each time; a 20000-byte file
                                                // goes over as 8192, 8192 and 3616 bytes.
                                                for( ; ; ){
                                                    int rc;
                                                    rc=in.read(buffer,0,buffer.length);
                                                    if(rc < 0){
                                                        break;
                                                    }
                                                    out.write(buffer,0,rc);
                                                }
                                                in.close();
                                                out.close();
                                            }else{
                                                FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                                                dlg.setTitle((String)options.getValue(1));
                                                dlg.setMessage(AppUtils.localized("SupportErrorCannotOpenFile"));
                                                dlg.setPositiveText(AppUtils.localized("OK"));
                                                dlg.show();
                                            }
                                            // Both the success path and the catch path close the
                                            // progress dialog before showing their own dialog.
                                            if(progressDialog != null){
                                                progressDialog.dismissProgress();
                                                progressDialog=null;
                                            }
                                            FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                                            dlg.setTitle(title);
                                            dlg.setPositiveText(AppUtils.localized("Done"));
                                            dlg.show();
                                        }catch(Exception ex){
                                            if(progressDialog != null){
                                                progressDialog.dismissProgress();
                                                progressDialog=null;
                                            }
                                            FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                                            dlg.setTitle(title);
                                            dlg.setMessage(ex.getLocalizedMessage());
                                            dlg.setPositiveText(AppUtils.localized("OK"));
                                            dlg.show();
                                        }
                                    }
                                });
                                progressDialog.show();
                            }
                        });
                        dlg.show();
                    }
                });
            }
        });
        dlg.show();
    }
    /**
     * Cancel is disabled, and the completion callback opens fileUri for writing and hands the
     * stream to ApplicationLog.copyLogsTo; a null stream gives the cannot-open-file dialog titled
     * from code 6.
     */
    private void saveApplogToUri(final Uri fileUri,final String title){
        progressDialog=new CancellableProgressDialog(getThisContext());
        progressDialog.setTitle(title);
        progressDialog.setCancelEnabled(false);
        progressDialog.setProgressCallback(new CancellableProgressDialog.ProgressCallback(){
            @Override
            void onComplete(){
                try{
                    OutputStream out;
                    out=getContentResolver().openOutputStream(fileUri);
                    if(out == null){
                        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                        dlg.setTitle((String)options.getValue(6));
                        dlg.setMessage(AppUtils.localized("SupportErrorCannotOpenFile"));
                        dlg.setPositiveText(AppUtils.localized("OK"));
                        dlg.show();
                    }else{
                        ApplicationLog.copyLogsTo(out);
                    }
                    if(progressDialog != null){
                        progressDialog.dismissProgress();
                        progressDialog=null;
                    }
                    FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                    dlg.setTitle(title);
                    dlg.setPositiveText(AppUtils.localized("Done"));
                    dlg.show();
                }catch(Exception ex){
                    if(progressDialog != null){
                        progressDialog.dismissProgress();
                        progressDialog=null;
                    }
                    FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                    dlg.setTitle(title);
                    dlg.setMessage(ex.getLocalizedMessage());
                    dlg.setPositiveText(AppUtils.localized("OK"));
                    dlg.show();
                }
            }
        });
        progressDialog.show();
    }
    /**
     * Writes the database file at resolveDatabasePath(false) to fileUri in 8192-byte chunks, with
     * cancel disabled.
     */
    private void saveDatabaseToUri(final Uri fileUri,final String title){
        progressDialog=new CancellableProgressDialog(getThisContext());
        progressDialog.setTitle(title);
        progressDialog.setCancelEnabled(false);
        progressDialog.setProgressCallback(new CancellableProgressDialog.ProgressCallback(){
            @Override
            void onComplete(){
                String dbPath=SQLStatement.resolveDatabasePath(false);
                try{
                    FileInputStream in;
                    // The database is opened before the target, so a missing database file throws
                    // into the catch block and its message is shown.
                    in=new FileInputStream(dbPath);
                    OutputStream out;
                    out=getContentResolver().openOutputStream(fileUri);
                    if(out != null){
                        byte[] buffer;
                        buffer=new byte[8192];
                        for( ; ; ){
                            int rc;
                            rc=in.read(buffer,0,buffer.length);
                            if(rc < 0){
                                break;
                            }
                            out.write(buffer,0,rc);
                        }
                        in.close();
                        out.close();
                    }else{
                        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                        dlg.setTitle((String)options.getValue(0));
                        dlg.setMessage(AppUtils.localized("SupportErrorCannotOpenFile"));
                        dlg.setPositiveText(AppUtils.localized("OK"));
                        dlg.show();
                    }
                    if(progressDialog != null){
                        progressDialog.dismissProgress();
                        progressDialog=null;
                    }
                    FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                    dlg.setTitle(title);
                    dlg.setPositiveText(AppUtils.localized("Done"));
                    dlg.show();
                }catch(Exception ex){
                    if(progressDialog != null){
                        progressDialog.dismissProgress();
                        progressDialog=null;
                    }
                    FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
                    dlg.setTitle(title);
                    dlg.setMessage(ex.getLocalizedMessage());
                    dlg.setPositiveText(AppUtils.localized("OK"));
                    dlg.show();
                }
            }
        });
        progressDialog.show();
    }
    /**
     * Used when a picker returns OK but with no URI.
     */
    private void showNoFileError(final String title){
        FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
        dlg.setTitle(title);
        dlg.setMessage(AppUtils.localized("SupportErrorNoFileSelected"));
        dlg.setPositiveText(AppUtils.localized("OK"));
        dlg.show();
    }
    /**
     * Needs a valid support id; it queues the app log and logcat uploads, then sends pending
     * uploads and resumes all transfers. Without an id it only shows the no-support-id dialog.
     */
    private void uploadApplog(){
        if(AppUtils.isValidSupportId(AppUtils.supportId)){
            UploadFile.sendAppLog(false,false,1,2);
            UploadFile.sendLogcat(false,false,2,2);
            UploadFile.sendPendingUploads();
            UploadFile.resumeAll();
        }else{
            FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
            dlg.setTitle(AppUtils.localized("NoSupportIDTitle"));
            dlg.setMessage(AppUtils.localized("NoSupportIDMessage"));
            dlg.setPositiveText(AppUtils.localized("OK"));
            dlg.show();
        }
    }
    /**
     * Same as uploadApplog but also queues the database before sending pending uploads.
     */
    private void uploadDatabase(){
        if(AppUtils.isValidSupportId(AppUtils.supportId)){
            UploadFile.sendAppLog(false,false,1,3);
            UploadFile.sendLogcat(false,false,2,3);
            UploadFile.sendDatabase(false,3,3);
            UploadFile.sendPendingUploads();
            UploadFile.resumeAll();
        }else{
            FadingAlertDialog dlg=new FadingAlertDialog(getThisContext());
            dlg.setTitle(AppUtils.localized("NoSupportIDTitle"));
            dlg.setMessage(AppUtils.localized("NoSupportIDMessage"));
            dlg.setPositiveText(AppUtils.localized("OK"));
            dlg.show();
        }
    }
    /**
     * Opens the app log screen modally.
     */
    private void viewApplog(){
        MeterActivity.ActivityIntent intent=new ApplogActivity.ApplogShortcut();
        intent.setModal(true);
        intent.start(getThisContext());
    }
    /**
     * Action code of the row, looked up from its section and row position in options.
     */
    @Override
    int getCellKind(final int sectionIndex,final int rowIndex){
        return options.indexOfPair(sectionIndex,rowIndex);
    }
    /**
     * Section header text is the value stored with that section's marker.
     */
    @Override
    String getSubtitle(final int section){
        return (String)options.getMarkerValue(section);
    }
    /**
     * Marks the app as in support mode, starts observing uploads and cleans up upload files, and
     * turns off keep-screen-on, orientation lock and full screen before titling the screen with
     * the version text.
     */
    @Override
    void onContentReady(){
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        MeterApplication.supportMode=true;
        // Generated only when missing, so an id already set, for instance from the editor row, is
        // kept.
        if(AppUtils.supportId == null){
            AppUtils.supportId=AppUtils.generateSupportId();
        }
        UploadFile.startObserving();
        UploadFile.cleanupFiles();
        AppUtils.applyKeepScreenOn(this,false);
        AppUtils.applyOrientationLock(this,false);
        AppUtils.applyFullScreen(this,false);
        setTitle(AppUtils.format(AppUtils.localized("TabSupportFmt"),AppUtils.getVersionText()));
    }
    @Override
    boolean allowsBanner(){
        return false;
    }
    @Override
    void onStopState(){
        super.onStopState();
        // set by the "Quit" row once the activities have been finished
        if(restartPending){
            AppUtils.exitProcess();
        }
    }
    /**
     * Request codes equal the action codes passed to startActivityForResult in onCellSelected;
     * only OK results with an Intent are handled, and any other code is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent result){
        super.onActivityResult(requestCode,resultCode,result);
        if(resultCode == RESULT_OK){
            if(result != null){
                switch(requestCode){
                    case 0:{
                        String title;
                        // The row's title is reused for every dialog in the flow that follows.
                        title=(String)options.getValue(requestCode);
                        Uri uri;
                        uri=result.getData();
                        if(uri == null){
                            showNoFileError(title);
                        }else{
                            saveDatabaseToUri(uri,title);
                        }
                        break;
                    }
                    case 1:{
                        String title;
                        title=(String)options.getValue(requestCode);
                        Uri uri;
                        uri=result.getData();
                        if(uri == null){
                            showNoFileError(title);
                        }else{
                            restoreDatabaseFromUri(uri,title);
                        }
                        break;
                    }
                    case 6:{
                        String title;
                        title=(String)options.getValue(requestCode);
                        Uri uri;
                        uri=result.getData();
                        if(uri == null){
                            showNoFileError(title);
                        }else{
                            saveApplogToUri(uri,title);
                        }
                        break;
                    }
                }
            }
        }
    }
    /**
     * options is rebuilt every time so the log rows follow the current log level, then the table
     * is rebuilt if it exists.
     */
    @Override
    void updateLaunchState(){
        super.updateLaunchState();
        buildOptions();
        TableView.rebuildIfPresent(getGridView());
    }
    /**
     * A cached cell is reused as is and styled only when newly made, so only text, detail and
     * switch accessories are refreshed on each call. Codes 0, 1 and 6 use subtitle style, 8 uses
     * Value1 to show the support id, and 10 to 12 get no selection highlight because they hold a
     * switch.
     */
    @Override
    TableViewCell getCell(final int sectionIndex,final int rowIndex,final TableViewCell cachedView){
        TableViewCell result;
        int kind;
        kind=options.indexOfPair(sectionIndex,rowIndex);
        switch(kind){
            case 0:
            case 1:
            case 6:{
                result=cachedView;
                if(result == null){
                    result=new TableViewCell(getThisContext());
                    result.setStyle(TableViewCell.CellStyle.Subtitle);
                    result.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    result.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                }
                break;
            }
            default:{
                result=cachedView;
                if(result == null){
                    result=new TableViewCell(getThisContext());
                    switch(kind){
                        case 8:{
                            result.setStyle(TableViewCell.CellStyle.Value1);
                            result.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                            result.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                            break;
                        }
                        case 10:
                        case 11:
                        case 12:{
                            result.setSelectionStyle(TableViewCell.SelectionStyle.None);
                            result.setAccessoryType(TableViewCell.AccessoryType.None);
                            break;
                        }
                        default:{
                            result.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                            result.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Text is set on every call, whether the cell is new or reused.
        result.setText(options.findText(sectionIndex,rowIndex));
        switch(kind){
            case 8:{
                // The id is read on each call, so refreshCellIn after an edit shows the new value.
                result.setDetailText(AppUtils.supportId);
                break;
            }
            case 10:{
                // The switch is on while sensors are enabled, so turning it off stores sensors
                // disabled as true.
                result.createAccessoryControl(!AppUtils.areSensorsDisabled(),new CheckableSwitch.OnToggleListener(){
                    @Override
                    boolean onToggle(CheckableSwitch s,boolean isChecked){
                        AppUtils.setSensorsDisabled(!isChecked);
                        return true;
                    }
                });
                break;
            }
            case 11:{
                result.createAccessoryControl(AppUtils.isRestorePurchasesEnabled(),new CheckableSwitch.OnToggleListener(){
                    @Override
                    boolean onToggle(CheckableSwitch s,boolean isChecked){
                        AppUtils.setRestorePurchasesEnabled(isChecked);
                        return true;
                    }
                });
                break;
            }
            case 12:{
                // Besides storing the flag, toggling installs or removes the exception handler at
                // once.
                result.createAccessoryControl(AppUtils.isExceptionHandlerEnabled(),new CheckableSwitch.OnToggleListener(){
                    @Override
                    boolean onToggle(CheckableSwitch s,boolean isChecked){
                        AppUtils.setExceptionHandlerEnabled(isChecked);
                        if(isChecked){
                            AppUtils.installExceptionHandler();
                        }else{
                            AppUtils.uninstallExceptionHandler();
                        }
                        return true;
                    }
                });
                break;
            }
        }
        return result;
    }
    @Override
    void onCellSelected(final int sectionIndex,final int rowIndex,final TableViewCell cellView){
        int kind;
        kind=options.indexOfPair(sectionIndex,rowIndex);
        String title;
        // The row's title is passed to the confirmation flows so their dialogs carry the row's
        // name.
        title=(String)options.getValueByPair(sectionIndex,rowIndex);
        switch(kind){
            case 0:{
                Intent intent;
                // Asks the system picker to create a SQLite document named Meter.db; request code
                // 0 brings the URI back to onActivityResult.
                intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/vnd.sqlite3");
                intent.putExtra(Intent.EXTRA_TITLE,"Meter.db");
                startActivityForResult(intent,kind);
                break;
            }
            case 1:{
                Intent intent;
                // Lets the user pick a document of any type as the restore source, returning under
                // request code 1.
                intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent,kind);
                break;
            }
            case 2:{
                uploadDatabase();
                break;
            }
            case 3:{
                confirmDownloadDatabase(title);
                break;
            }
            case 4:{
                confirmResetDatabase(title);
                break;
            }
            case 5:{
                viewApplog();
                break;
            }
            case 6:{
                Intent intent;
                // Creates a plain text document named applog.txt for the log copy, returning under
                // request code 6.
                intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE,"applog.txt");
                startActivityForResult(intent,kind);
                break;
            }
            case 7:{
                uploadApplog();
                break;
            }
            case 8:{
                TextInputDialog dlg;
                // isAcceptable accepts any text, including an empty string; on OK the id is set in
                // memory, stored, and only this cell is refreshed.
                dlg=new TextInputDialog(getThisContext(),InputType.Text);
                dlg.setTitle(options.findText(sectionIndex,rowIndex));
                dlg.setListener(new TextInputDialog.TextInputCallback(){
                    @Override
                    boolean isAcceptable(String text){
                        return true;
                    }
                    @Override
                    String getInitialText(){
                        return AppUtils.supportId;
                    }
                    @Override
                    void onResult(String text,boolean accepted){
                        if(accepted){
                            AppUtils.supportId=text;
                            AppUtils.storeSupportId(text);
                            TableView.refreshCellIn(getGridView(),sectionIndex,rowIndex);
                        }
                    }
                });
                dlg.show();
                break;
            }
            case 9:{
                // finishAffinity closes this task's activities; restartPending set right after is
                // read in onStopState, where the process exits.
                finishAffinity();
                restartPending=true;
                break;
            }
        }
    }
    @Override
    int getRowCount(){
        return options.maxOrder();
    }
    @Override
    int getRowHeight(final int sectionIndex){
        return options.countMatching(sectionIndex);
    }
    @Override
    int getColumnCount(){
        return options.size();
    }
    /**
     * Launch descriptor that targets this activity class.
     */
    final static class SupportModeDescriptor extends MeterActivity.ActivityIntent{
        SupportModeDescriptor(){
            super(SupportModeActivity.class);
        }
    }
}
