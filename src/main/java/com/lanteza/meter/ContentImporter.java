/*
 * Copies whatever a content Uri points to into a new local file while a cancellable progress
 * dialog is shown, then tells a caller-supplied callback whether it worked. importContent stores
 * the uri and callback and shows the dialog only if the weakly held context is still alive. The
 * copy itself runs from the dialog's onComplete, and its result is delivered through taskRunner
 * after a delay of 1.0. The progress dialog is released only after the callback returns. On
 * failure an alert with the exception message is also posted to the activity, and getCopiedFile
 * exposes the written file.
 */
package com.lanteza.meter;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

final class ContentImporter
{

    abstract static class ImportCallback
    {
        abstract void onFailure(ContentImporter importer);
        abstract void onSuccess(ContentImporter importer);
    }

    private final AsyncRunner taskRunner;
    private ImportCallback callback;
    private Uri sourceUri;
    /**
     * Held weakly so the importer does not keep the context alive; once it is collected,
     * getContext returns null and importContent neither shows the dialog nor copies.
     */
    private final WeakReference contextRef;
    /**
     * Stays null until copyImport picks a file, so a cancel before that point deletes nothing.
     */
    private File copyFile;
    private CancellableProgressDialog progressDialog;

    ContentImporter(Context context)
    {
        contextRef = new WeakReference<>(context);
        taskRunner = new AsyncRunner();
    }

    /**
     * Drops the reference after releasing it, so a second call does nothing.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.releaseContext();
            progressDialog = null;
        }
    }

    private Context getContext()
    {
        return (Context)contextRef.get();
    }

    private void copyImport()
    {
        // Uses the application context rather than contextRef, so the copy does not depend on the
        // weak reference still being set.
        ContentResolver resolver = MeterApplication.getAppContext().getContentResolver();
        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = resolver.openInputStream(sourceUri);
            // When the resolver yields no stream, the failure path runs.
            if (in != null)
            {
                copyFile = Utils.uniqueFile("f%d.import", false);
                // Remove old temp file
                copyFile.delete();

                // Create new file to copy into
                out = new FileOutputStream(copyFile);
                // Copy the bits from instream to outstream
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 only at end of stream, which ends the loop; a zero-length read
                // writes nothing and the loop continues.
                while ((len = in.read(buf, 0, buf.length)) >= 0)
                {
                    out.write(buf, 0, len);
                }
                // Closed here on success; on any exception the catch block closes whichever
                // streams were opened, ignoring errors from close.
                out.close();
                in.close();
                // The success callback is deferred through the runner instead of being called
                // inline, and dismissProgress runs after it returns.
                taskRunner.postAfter(1.0, new AsyncRunner.DoneCallback()
                {
                    @Override
                    void onResult(Object result)
                    {
                        if (callback != null)
                        {
                            callback.onSuccess(ContentImporter.this);
                        }
                        dismissProgress();
                    }
                });
            }
            else
            {
                // The uri string becomes the exception message, which the failure alert then
                // shows.
                throw new FileNotFoundException(sourceUri.toString());
            }
        } catch (final Exception e)
        {
            // e is final so the deferred callbacks below can capture it for the alert text.
            ApplicationLog.logFormatted("ImportContent copyImport", "exception, %s", e.toString());
            if (out != null)
            {
                try { out.close(); } catch (Exception ignored) { }
            }
            if (in != null)
            {
                try { in.close(); } catch (Exception ignored) { }
            }
            taskRunner.postAfter(1.0, new AsyncRunner.DoneCallback()
            {
                @Override
                void onResult(Object result)
                {
                    MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
                    {
                        @Override
                        void run(MeterActivity activity)
                        {
                            FadingAlertDialog dialog = new FadingAlertDialog(activity);
                            dialog.setTitle(Utils.localized("ImportFailedTitle"));
                            dialog.setMessage(e.getLocalizedMessage());
                            dialog.setPositiveButton(Utils.localized("OK"));
                            dialog.show();
                        }
                    });
                    // The alert is posted to the activity and the failure callback then runs
                    // directly, so onFailure does not wait for the alert to appear.
                    if (callback != null)
                    {
                        callback.onFailure(ContentImporter.this);
                    }
                    dismissProgress();
                }
            });
        }
    }

    File getCopiedFile()
    {
        return copyFile;
    }

    /**
     * The uri and callback are stored even when the context is gone; in that case no dialog is
     * shown and neither callback ever fires.
     */
    void importContent(Uri uri, ImportCallback callback)
    {
        MeterApplication.beforeStartup();
        sourceUri = uri;
        this.callback = callback;
        Context context = getContext();
        if (context != null)
        {
            progressDialog = new CancellableProgressDialog(context);
            progressDialog.setTitle(Utils.localized("CopyingFile"));
            progressDialog.setListener(new CancellableProgressDialog.ProgressCallback()
            {
                @Override
                void onCancel()
                {
                    // Cancelling only removes a copy that already exists; no ImportCallback method
                    // is invoked on cancel.
                    if (copyFile != null)
                        copyFile.delete();
                }

                @Override
                void onComplete()
                {
                    copyImport();
                }
            });
            progressDialog.show();
        }
    }

}
