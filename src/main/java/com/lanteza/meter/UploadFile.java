/*
 * Queues uploads as numbered JSON request files in the data directory, builds their bodies and
 * sends them one at a time over HTTP. The send methods each save a request that names a URL, a
 * method and yes/no options, and sendPendingUploads turns each request into a multipart body file.
 * resumeFrom, driven by a periodic timer or resumeAll, picks the lowest-numbered eligible request,
 * and create and init open its connection; the static currentUpload holds the single active
 * upload, which is replaced only once it is idle. The listener's callbacks call finish, which may
 * delete the request's files, then showSuccess or showFailure, which may chain on to the next
 * request. A multipart POST needs its body file written before init runs, or init fails at once.
 */
package com.lanteza.meter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are made only through create, and at most one is tracked at a time in currentUpload.
 */
final class UploadFile {
    /**
     * The active upload, or null when none has started or when init failed; start replaces it only
     * while it has no open connection.
     */
    private static UploadFile currentUpload;
    /**
     * Repeating timer that calls onTimerTick; it exists between startTimer and stopTimer, so
     * queued requests are retried only while it runs.
     */
    private static PeriodicTimer timeoutTimer;
    /**
     * Listener registered by startObserving so that foreground and background events start and
     * stop the timer; stopObserving unregisters it.
     */
    private static NotificationListener notificationObserver;

    /**
     * Open connection; null means idle, which lets start and resumeFrom begin another request.
     */
    private HttpConnection connection;
    /**
     * Target URL from the request's URL field, with http: rewritten to https: in init.
     */
    private String url;
    /**
     * Parsed request JSON; it is also the object passed with the success or failure notification.
     */
    private JSONObject request;
    /**
     * Name of the request file, such as 7.upload2; it is also the starting point that retryCurrent
     * resumes after.
     */
    private String fileName;
    /**
     * Input field of the request; it selects the title, the description and what finish may
     * delete.
     */
    private String inputName;
    private String title;
    /**
     * Stream over the body file for a multipart POST; closeResources closes it and sets it to
     * null.
     */
    private FileInputStream bodyStream;
    /**
     * Set from the Quiet field; quiet with errorsOnly false suppresses every dialog, while
     * errorsOnly keeps failure alerts.
     */
    private boolean quiet;
    private boolean errorsOnly;
    /**
     * When true, a failed upload keeps its request and body files so that a later pass can resend
     * them.
     */
    private boolean keepUponFailure;
    private boolean removeInput;
    /**
     * Whether the queue moves on to the next request after this one ends.
     */
    private boolean restart;
    private HorizontalProgressDialog progressDialog;
    /**
     * Guards ensureInitialized so that afterStartup runs once per init.
     */
    private boolean appInitialized;
    /**
     * Set once finish has deleted the files, so that a second finish call does not repeat the
     * deletion.
     */
    private boolean finished;
    /**
     * Length of the body file narrowed to int; it is used for the content length and the progress
     * maximum.
     */
    private int bodySize;
    /**
     * Created lazily the first time a dialog's button schedules a retry.
     */
    private DelayedTaskQueue delayedRunner;

    private UploadFile() {
    }

    /**
     * Builds the multipart body file for one request: form fields for the instance ID, AS
     * identifier, product, elite flag and hash, then the file part header, the payload and a
     * closing separator. Returns without writing anything when the request file cannot be read or
     * has no Input field.
     */
    private static void writeMultipartFile(String filename) {
        JSONObject request = readJson(filename);
        if (request == null) {
            return;
        }

        // Without Input there is no payload to send, so no body file is made.
        String input = AppUtils.getString(request, "Input");
        if (input == null) {
            return;
        }

        // Header parts are gathered in memory first, so that the file is opened only once and the
        // header goes in ahead of the payload.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        String appInstanceId = AppUtils.getString(request, "App-Instance-ID");
        String hashSalt = "";
        String appBoundary = "";
        // Both the form field and the hash depend on the instance ID; when it is absent the field
        // is left out and the hash is made from an empty ID.
        if (appInstanceId != null) {
            try {
                // Each part starts with a separator built from appBoundary through
                // AppUtils.format, followed by its Content-Disposition line and value.
                header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
                header.write("Content-Disposition: form-data; name=\"app-instance-id\"\r\n\r\n"
                        .getBytes(StandardCharsets.UTF_8));
                header.write(appInstanceId.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Android ByteArrayOutputStream.write does not throw.
            }
        } else {
            appInstanceId = "";
        }

        // The AS identifier part is written only when the request carries one; unlike the instance
        // ID, nothing else depends on it.
        String asIdentifier = AppUtils.getString(request, "AS-Identifier");
        if (asIdentifier != null) {
            try {
                header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
                header.write("Content-Disposition: form-data; name=\"as-identifier\"\r\n\r\n"
                        .getBytes(StandardCharsets.UTF_8));
                header.write(asIdentifier.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Android ByteArrayOutputStream.write does not throw.
            }
        }

        try {
            header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
            header.write("Content-Disposition: form-data; name=\"product\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            header.write(AppUtils.getProductName().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Android ByteArrayOutputStream.write does not throw.
        }

        // The elite flag is sent as 1 or 0 from the current app state at the time the body is
        // built, not at the time the request was queued.
        try {
            header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
            header.write("Content-Disposition: form-data; name=\"elite\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            header.write((AppState.isElite() ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Android ByteArrayOutputStream.write does not throw.
        }

        try {
            header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
            header.write("Content-Disposition: form-data; name=\"hash\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // Same hash inputs as the hash query parameter that init computes, so the body and the
            // URL carry matching values.
            header.write(HashUtils.createHash(appInstanceId, hashSalt).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Android ByteArrayOutputStream.write does not throw.
        }

        // The Output field supplies the filename the server sees for the file part.
        try {
            String iFileName = AppUtils.getString(request, "Output");
            header.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
            header.write(AppUtils.format(
                    "Content-Disposition: form-data; name=\"upload-file\"; filename=\"%s\"\r\n", iFileName
            ).getBytes(StandardCharsets.UTF_8));
            header.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Android ByteArrayOutputStream.write does not throw.
        }

        // The body file sits next to the inputs and is named from the request file name, so finish
        // and cleanupFiles can find it again.
        String postBodyPath = getBodyPath(filename);

        File postBodyFile = new File(postBodyPath);

        // Any earlier body for this request is removed, so a rebuilt body never has leftovers from
        // a longer previous write.
        postBodyFile.delete();

        try (FileOutputStream output = new FileOutputStream(postBodyFile)) {

            output.write(header.toByteArray());

            // applog.txt and logcat.txt are read from live sources at this moment rather than from
            // files on disk; any other input is copied from the files area.
            if (input.equals("applog.txt")) {
                // Integer.MAX_VALUE is passed so that the whole application log is included.
                String text = ApplicationLog.readLog(Integer.MAX_VALUE);
                output.write(text.getBytes(StandardCharsets.UTF_8));
            } else if (input.equals("logcat.txt")) {
                String text = LogcatHelper.readLogcat();
                // A null logcat read is sent as an empty payload rather than aborting the body.
                if (text == null) {
                    text = "";
                }
                output.write(text.getBytes(StandardCharsets.UTF_8));
            } else {
                try (FileInputStream fileStream = new FileInputStream(getFilePath(input))) {
                    // The file is copied in 8192-byte chunks until read returns -1; for example, a
                    // 20000-byte file takes writes of 8192, 8192 and 3616 bytes.
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int len = fileStream.read(buffer, 0, buffer.length);
                        if (len < 0) {
                            break;
                        }
                        output.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Treat missing input as an empty file payload.
                }
            }

            // Closing separator after the payload; if an IOException occurs before this point the
            // body file is left cut short.
            output.write(AppUtils.format("", appBoundary).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Ignored; the post body is left as written so far.
        }
    }

    /**
     * Walks every pending request in index order and builds its body file, skipping unreadable
     * requests and those flagged Restart=yes. Because the loop advances by index, each request is
     * visited once per call.
     */
    static void sendPendingUploads() {
        String nextFile = null;

        while (true) {
            nextFile = UploadFile.nextPendingFile(nextFile);
            if (nextFile == null) {
                break;
            }

            JSONObject request = readJson(nextFile);
            if (request == null) {
                continue;
            }

            // Restart=yes requests are skipped here and by resumeFrom; resetRestartFlags clears
            // the flag.
            String restartStr = AppUtils.getString(request, "Restart");
            if (restartStr != null && restartStr.equalsIgnoreCase("yes")) {
                continue;
            }

            writeMultipartFile(nextFile);
        }
    }

    /**
     * Text used in log lines: known local inputs are named as they are, other inputs are combined
     * with the https URL prefix, and a request without Input is described by its URL.
     */
    private String getDescription() {
        String description;

        if (inputName != null) {
            if (inputName.equals("Meter.db")
                    || inputName.equals("applog.txt")
                    || inputName.equals("logcat.txt")
                    || inputName.equals("stats")
                    || inputName.equals("register")
            ) {
                description = inputName;
            } else {
                Object[] parts = new Object[2];
                parts[0] = AppUtils.getUrlPrefix("https");
                parts[1] = inputName;
                description = AppUtils.format("", parts);
            }
        } else {
            description = url;
        }

        return description;
    }

    /**
     * Download path for a name, in the same files area that getFilePath chooses for names other
     * than the database.
     */
    static String getDownloadPath(String name) {
        return getFilePath(AppUtils.format("", name, "download"));
    }

    /**
     * Maps a file name to a full path: Meter.db and its save variant go to the database directory,
     * and every other name goes to the files directory.
     */
    static String getFilePath(String filename) {
        String directory;

        if (filename.equals("Meter.db")) {
            directory = AppUtils.getDatabaseDirectory();
        } else if (filename.equals(AppUtils.format("", "Meter.db", "save"))) {
            directory = AppUtils.getDatabaseDirectory();
        } else {
            directory = AppUtils.getFilesDirectory();
        }

        return AppUtils.joinPath(directory, filename);
    }

    /**
     * Returns 0 when the file does not exist, which leaves bodySize at 0 and skips the progress
     * maximum.
     */
    private long fileLength(String path) {
        File file = new File(path);
        return file.length();
    }

    /**
     * Returns the localized label for an input, not a key; inputs other than the database and the
     * two logs fall back to the generic data label.
     */
    static String getTitleKey(String name) {
        String key;

        if (name.equals("Meter.db")) {
            key = AppUtils.getLocalizedString("UploadDownloadFileDB");
        } else if (name.equals("applog.txt")) {
            key = AppUtils.getLocalizedString("UploadDownloadFileApplog");
        } else if (name.equals("logcat.txt")) {
            key = AppUtils.getLocalizedString("UploadDownloadFileLogcat");
        } else {
            key = AppUtils.getLocalizedString("UploadDownloadFileData");
        }

        return key;
    }

    /**
     * Ends an upload: removes the progress dialog, closes the stream and connection, which makes
     * the upload idle, and runs the post-startup step once. Files are deleted on success, or on
     * failure when Keep-Upon-Failure is off, and the outcome is published with the request.
     * Callers run it before showing a result, so a chained retry finds the upload idle.
     */
    private void finish(boolean success) {
        dismissProgress();
        closeResources();
        ensureInitialized();

        // finished keeps the deletion to one pass even if finish is called again, for example from
        // a cancelled dialog and then from stopObserving.
        if ((success || !keepUponFailure) && !finished) {
            // The input is deleted only for requests marked Remove-Input, such as data files
            // written by sendDataFile.
            if (removeInput && inputName != null) {
                String pathname = getFilePath(inputName);
                File file = new File(pathname);
                file.delete();
            }

            // Deletes the file at getFilePath(fileName) and then the body file, so that the
            // request is not picked up again.
            String pathname = getFilePath(fileName);
            new File(pathname).delete();

            pathname = UploadFile.getBodyPath(fileName);
            new File(pathname).delete();

            finished = true;
        }

        // The notification is published on every call, including calls that delete nothing because
        // the files were kept or already removed.
        EventHub.publish(success ? "UploadSucceededNotification": "UploadFailedNotification", request);
    }

    /**
     * An upload counts as idle once closeResources has cleared its connection, or when init never
     * opened one.
     */
    private boolean isIdle() {
        return connection == null;
    }

    /**
     * Finds the highest numeric index among the name.upload2 files and returns a name for the next
     * one; for example, with 3.upload2 and 7.upload2 present the new index is 8. Names with more
     * than one dot or a non-numeric base are ignored, and an empty directory gives index 1.
     */
    private static String nextFileName() {
        String fileName;
        int lastIndex = 0;
        String requestsDir = AppUtils.getDataDirectory(false);
        File[] files = new File(requestsDir).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                String name = file.getName();
                String[] names = name.split(Pattern.quote("."));
                if (names.length == 2) {
                    String basename = names[0];
                    String extension = names[1];
                    if (extension.equals("upload2")) {
                        Integer intValue = AppUtils.parseIntOrNull(basename);
                        if (intValue != null) {
                            int index = intValue;
                            if (lastIndex < index) {
                                lastIndex = index;
                            }
                        }
                    }
                }
            }
        }
        fileName = AppUtils.format("", lastIndex + 1, "upload2");

        return fileName;
    }

    /**
     * Returns the first request file whose Input equals inputName, so that queuing the same input
     * again overwrites that request instead of adding another. The order follows the directory
     * listing, not the index.
     */
    private static String findFileForInput(String inputName) {
        String fileName = null;
        String requestsDir = AppUtils.getDataDirectory(false);
        File[] files = new File(requestsDir).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                String name = file.getName();
                String[] names = name.split(Pattern.quote("."));
                if (names.length == 2) {
                    String extension = names[1];
                    if (extension.equals("upload2")) {
                        // Each candidate is parsed in full; unreadable files are passed over.
                        JSONObject request = readJson(name);
                        if (request != null) {
                            String requestInput = AppUtils.getString(request, "Input");
                            if (requestInput != null && requestInput.equals(inputName)) {
                                fileName = name;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * Pairs with MeterApplication.beforeStartup in init; the flag makes finish call afterStartup
     * only once per init.
     */
    private void ensureInitialized() {
        if (appInitialized) {
            return;
        }

        MeterApplication.afterStartup();
        appInitialized = true;
    }

    /**
     * Loads the request, configures the instance and starts the HTTP connection; returns false
     * when the connection cannot be opened or the multipart body file is missing, after calling
     * finish(false). When the request file cannot be read it returns false without calling finish,
     * and the files stay where they are.
     */
    private boolean init(String filename, boolean restart2) {
        fileName = filename;
        restart = restart2;

        boolean success = false;

        request = readJson(filename);
        if (request != null) {
            url = AppUtils.getString(request, "URL");
            if (url != null) {
                // Every request is sent over https, even one saved with an http URL.
                url = url.replace("http:", "https:");
            }

            inputName = AppUtils.getString(request, "Input");
            if (inputName != null) {
                title = UploadFile.buildTitle(inputName);
                int groupNumber = request.optInt("Group-Number", 0);
                int groupCount = request.optInt("Group-Count", 0);
                // A group suffix is added only when both numbers are positive; for example, group
                // 2 of 5 gives the title followed by the localized 2-of-5 text in parentheses.
                if (groupNumber > 0 && groupCount > 0) {
                    String groupText = AppUtils.format(
                            AppUtils.getLocalizedString("GroupNumberOfCountFmt"),
                            groupNumber,
                            groupCount
                    );
                    String baseTitle = title;
                    title = baseTitle + " (" + groupText + ")";
                }
            }

            // Clears any dialog left from a previous use before a new one is posted.
            dismissProgress();

            // Reset per request so that finish can delete files and run afterStartup again.
            appInitialized = false;
            finished = false;

            if (AppUtils.networkTrace) {
                ApplicationLog.logFormatted("UploadFile initWithUploadFile", "", getDescription());
            }

            MeterApplication.beforeStartup();

            String keepUponFailureStr = AppUtils.getString(request, "Keep-Upon-Failure");
            keepUponFailure = keepUponFailureStr != null && keepUponFailureStr.equalsIgnoreCase("yes");

            String removeInputStr = AppUtils.getString(request, "Remove-Input");
            removeInput = removeInputStr != null && removeInputStr.equalsIgnoreCase("yes");

            // Yes means silent, errors-only means silent except for failure alerts, and any other
            // value shows the progress dialog and both alerts.
            String quileStr = request.optString("Quiet", "");
            if (quileStr.equalsIgnoreCase("yes")) {
                quiet = true;
                errorsOnly = false;
            } else if (quileStr.equalsIgnoreCase("errors-only")) {
                quiet = true;
                errorsOnly = true;
            } else {
                quiet = false;
                errorsOnly = false;
            }

            // The dialog is built on the activity through postActivityAction, so it may not exist
            // yet when the body stream is set up below; its onComplete callback also applies
            // bodySize for that case.
            if (!quiet) {
                MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void runOn(MeterActivity activity) {
                        progressDialog = new HorizontalProgressDialog(activity);
                        progressDialog.setTitle(title);
                        progressDialog.setListener(new HorizontalProgressDialog.ProgressListener() {
                            @Override
                            void onCancelled() {
                                // Cancelling is handled as success by finish, so the request and
                                // body files are deleted rather than kept.
                                finish(true);
                                progressDialog = null;
                            }

                            @Override
                            void onComplete() {
                                if (progressDialog != null) {
                                    final int size = bodySize;
                                    if (size > 0) {
                                        progressDialog.setMaxValue(size);
                                    }
                                }
                            }
                        });

                        progressDialog.show();
                    }
                });
            }

            String method = AppUtils.getString(request, "Method");
            // Only POST sends a body; any other method, or none, starts the connection with only
            // the query string.
            boolean postMethod = method != null && method.equalsIgnoreCase("POST");

            String requestUrlStr = url;

            String appInstanceId = AppUtils.getString(request, "App-Instance-ID");
            if (appInstanceId == null) {
                appInstanceId = "";
            }

            String asIdentifier = AppUtils.getString(request, "AS-Identifier");
            if (asIdentifier == null) {
                asIdentifier = "";
            }

            String productType = AppUtils.getProductName();

            String appBoundary = "";
            String hashSalt = "";

            // The same hash goes into the query and into the POST parameters.
            String hash = HashUtils.createHash(appInstanceId, hashSalt);

            String params = AppUtils.getString(request, "Params");
            if (params == null) {
                params = "";
            }

            // Fields are appended with & in a fixed order: instance ID and AS identifier when
            // present, then product, elite, lang and hash always.
            if (!appInstanceId.isEmpty()) {
                params = AppUtils.appendParam(params, "&", "app-instance-id=%s", appInstanceId);
            }

            if (!asIdentifier.isEmpty()) {
                params = AppUtils.appendParam(params, "&", "as-identifier=%s", asIdentifier);
            }

            params = AppUtils.appendParam(params, "&", "product=%s", productType);

            params = AppUtils.appendParam(params, "&", "elite=%s", AppState.isElite() ? "1" : "0");

            params = AppUtils.appendParam(params, "&", "lang=%s", LanguageManager.getSupportedLanguage());

            params = AppUtils.appendParam(params, "&", "hash=%s", hash);

            // The query text is added directly after the stored URL, so any separator it needs has
            // to come from params or from the URL.
            requestUrlStr = requestUrlStr.concat(AppUtils.format("", params));

            String requestUrl = requestUrlStr;

            // Any connection still held is cancelled before it is replaced, so that two
            // connections never report to this instance.
            if (connection != null) {
                connection.cancel();
            }

            connection = HttpConnection.open(requestUrl, false, new ConnectionListener());

            if (connection != null) {
                success = true;

                HttpConnection httpConnection = connection;

                if (postMethod) {
                    httpConnection.setMethod("POST");

                    String postParams = AppUtils.getString(request, "PostParams");
                    // When PostParams is present the body is a form-encoded copy of it with the
                    // same extra fields; otherwise the body comes from the multipart file that
                    // writeMultipartFile wrote.
                    if (AppUtils.isNotEmpty(postParams)) {
                        if (!appInstanceId.isEmpty()) {
                            postParams = AppUtils.appendParam(postParams, "&", "app-instance-id=%s", appInstanceId);
                        }

                        if (!asIdentifier.isEmpty()) {
                            postParams = AppUtils.appendParam(postParams, "&", "as-identifier=%s", asIdentifier);
                        }

                        postParams = AppUtils.appendParam(postParams, "&", "product=%s", productType);

                        postParams = AppUtils.appendParam(
                                postParams,
                                "&",
                                "elite=%s",
                                AppState.isElite() ? "1" : "0"
                        );

                        postParams = AppUtils.appendParam(postParams, "&", "lang=%s", LanguageManager.getSupportedLanguage());

                        postParams = AppUtils.appendParam(postParams, "&", "hash=%s", hash);

                        // The content length is the UTF-8 byte count, not the character count, so
                        // non-ASCII values are measured correctly.
                        byte[] postData = AppUtils.getUtf8Bytes(postParams);

                        httpConnection.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        httpConnection.setContentLength(postData.length);
                        httpConnection.setRequestBody(postData);
                    } else {
                        // The boundary in the header must match the separators written into the
                        // body file, and both come from appBoundary.
                        String contentType = AppUtils.format("multipart/form-data; boundary=%s", appBoundary);

                        httpConnection.setHeader("Content-Type", contentType);

                        String pathname = getBodyPath(filename);
                        // The long file length is narrowed to int here; bodySize feeds both the
                        // content length and the progress maximum.
                        bodySize = (int) fileLength(pathname);

                        try {
                            bodyStream = new FileInputStream(pathname);

                            // Only visible uploads wrap the stream in ProgressInputStream; quiet
                            // ones send the raw file stream.
                            if (!quiet) {
                                if (progressDialog != null) {
                                    final int size = bodySize;
                                    if (size > 0) {
                                        progressDialog.setMaxValue(size);
                                    }
                                }

                                ProgressInputStream input = new ProgressInputStream(
                                        bodyStream,
                                        bodySize,
                                        new ProgressInputStream.ProgressCallback() {
                                            @Override
                                            void onProgress(
                                                    ProgressInputStream input,
                                                    int progress,
                                                    int progressMax,
                                                    double fraction
                                            ) {
                                                if (progressDialog != null) {
                                                    progressDialog.setProgress(progress);
                                                }
                                            }
                                        }
                                );

                                httpConnection.setRequestStream(input);
                            } else {
                                httpConnection.setRequestStream(bodyStream);
                            }

                            httpConnection.setContentLength(bodySize);
                        } catch (FileNotFoundException e) {
                            // A missing body file, for instance when sendPendingUploads has not
                            // run for this request, fails the upload before it starts.
                            success = false;
                        }
                    }
                }

                if (success) {
                    httpConnection.start();
                }
            }

            // Failure to start forces keepUponFailure off, so finish deletes this request's files
            // and it is never retried.
            if (!success) {
                Object[] parts = new Object[1];
                parts[0] = requestUrl;

                ApplicationLog.logFormatted("UploadFile initWithUploadFile", "connection creation failed, url=\"%s\"", parts);

                keepUponFailure = false;
                finish(false);
            }
        }

        return success;
    }

    /**
     * Reads a request from the data directory; returns null both when the file cannot be read and
     * when its text is not valid JSON.
     */
    private static JSONObject readJson(String filename) {
        String pathname = AppUtils.joinPath(AppUtils.getDataDirectory(false), filename);

        String jsonStr = AppUtils.readFileText(pathname);
        if (jsonStr != null) {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the request with the smallest index above the given file's index, or the smallest
     * index overall when filename is null. For example, with 2, 5 and 9 present, null gives
     * 2.upload2, 2.upload2 gives 5.upload2, and 9.upload2 gives null. Callers loop on it to visit
     * the queue in index order.
     */
    private static String nextPendingFile(String filename) {
        String nextFilename = null;
        int startIndex = 0;
        int nextIndex = 0;

        if (filename != null) {
            String[] parts = filename.split(Pattern.quote("."));
            // Only the part before the first dot is parsed; a name that does not start with a
            // number gives start index 0.
            Integer index = AppUtils.parseIntOrNull(parts[0]);
            if (index != null) {
                startIndex = index;
            }
        }

        String requestsDir = AppUtils.getDataDirectory(false);
        File[] fileUrls = new File(requestsDir).listFiles();
        if (fileUrls != null && fileUrls.length > 0) {
            for (File fileUrl : fileUrls) {
                String name = fileUrl.getName();
                String[] names = name.split(Pattern.quote("."));
                // Only names of the form base.upload2 with exactly one dot are treated as
                // requests.
                if (names.length == 2) {
                    String extension = names[1];
                    if (extension.equals("upload2")) {
                        Integer intValue = AppUtils.parseIntOrNull(names[0]);
                        int fileIndex = 0;
                        if (intValue != null) {
                            fileIndex = intValue;
                        }
                        // With a start index, nextIndex tracks the smallest index greater than it;
                        // without one, it tracks the smallest index seen.
                        if (startIndex > 0) {
                            if (nextIndex > 0) {
                                if (fileIndex > startIndex && fileIndex < nextIndex) {
                                    nextIndex = fileIndex;
                                }
                            } else if (fileIndex > startIndex) {
                                nextIndex = fileIndex;
                            }
                        } else if (nextIndex <= 0 || fileIndex < nextIndex) {
                            nextIndex = fileIndex;
                        }
                    }
                }
            }
        }

        // Zero means no match, so null is returned and the calling loops stop.
        if (nextIndex > 0) {
            nextFilename = AppUtils.format("", Integer.valueOf(nextIndex), "upload2");
        }

        return nextFilename;
    }

    /**
     * Body file name derived from the request file name with the postBody2 extension, placed in
     * the files directory.
     */
    private static String getBodyPath(String filename) {
        return getFilePath(AppUtils.format("", filename, "postBody2"));
    }

    /**
     * Moves on to the next request after this one; this request is skipped in that pass even if it
     * was kept after a failure, and a later pass from the start of the queue picks it up again.
     */
    private void retryCurrent() {
        resumeFrom(fileName);
    }

    /**
     * Starts the first eligible request after startFilename, or the first in the queue when it is
     * null, unless the device is offline or an upload is already in progress. Requests that cannot
     * be read or are flagged Restart=yes are skipped.
     */
    private static void resumeFrom(String startFilename) {
        if (AppUtils.isOffline()) {
            return;
        }

        UploadFile currentFile = UploadFile.currentUpload;
        if (currentFile == null || currentFile.isIdle()) {
            String filename = startFilename;

            while (true) {
                filename = nextPendingFile(filename);
                if (filename == null) {
                    break;
                }
                JSONObject request = readJson(filename);
                if (request == null) {
                    continue;
                }
                String restart = AppUtils.getString(request, "Restart");
                if (restart != null && restart.equalsIgnoreCase("yes")) {
                    continue;
                }

                // Only one request is started per call; the next follows from the result handling
                // through retryCurrent or from a later timer tick.
                start(filename, true);
                break;
            }
        }
    }

    /**
     * A busy upload is never replaced; an idle one is released first. If create fails,
     * currentUpload becomes null, which lets the next call start afresh.
     */
    private static void start(String fileName, boolean restart) {
        if (currentUpload != null) {
            if (currentUpload.isIdle()) {
                currentUpload.release();
                currentUpload = create(fileName, restart);
            }
        } else {
            currentUpload = create(fileName, restart);
        }
    }

    /**
     * Clears the Restart flag on every queued request that has it set, which makes those requests
     * eligible for resumeFrom again.
     */
    static void resetRestartFlags() {
        String nextFile = null;

        while (true) {
            nextFile = UploadFile.nextPendingFile(nextFile);
            if (nextFile == null) {
                break;
            }

            JSONObject request = readJson(nextFile);
            if (request == null) {
                continue;
            }

            String restartStr = AppUtils.getString(request, "Restart");
            boolean isRestart = restartStr != null && restartStr.equalsIgnoreCase("yes");

            if (isRestart) {
                try {
                    // The flag is stored as an empty string, which later reads as not yes, rather
                    // than being removed from the request.
                    request.put("Restart", "");
                    saveRequest(nextFile, request);
                } catch (JSONException e) {
                    // The request is left unchanged.
                }
            }
        }
    }

    /**
     * Deletes the files of every queued request: the input when Remove-Input is set, the file at
     * getFilePath for the request name, and its body file.
     */
    static void cleanupFiles() {
        String nextFile = null;

        while (true) {
            nextFile = UploadFile.nextPendingFile(nextFile);
            if (nextFile == null) {
                break;
            }

            JSONObject request = readJson(nextFile);
            if (request == null) {
                continue;
            }

            String removeInputStr = AppUtils.getString(request, "Remove-Input");
            boolean removeInput = removeInputStr != null && removeInputStr.equalsIgnoreCase("yes");

            if (removeInput) {
                String currentFileName = AppUtils.getString(request, "Input");

                if (currentFileName != null) {
                    String inputPath = getFilePath(currentFileName);
                    new File(inputPath).delete();
                }
            }

            String outputPath = getFilePath(nextFile);
            new File(outputPath).delete();

            String bodyPath = getBodyPath(nextFile);
            new File(bodyPath).delete();
        }
    }

    /**
     * Saves a request as JSON text in the data directory, adding the current app instance ID when
     * one is set, so that both the body and the query carry it when the request is sent.
     */
    private static void saveRequest(String filename, JSONObject request) {
        try {
            String appInstanceId = AppUtils.appInstanceId;
            if (AppUtils.isNotEmpty(appInstanceId)) {
                request.put("App-Instance-ID", appInstanceId);
            }
            if (AppUtils.isNotEmpty("")) {
                request.put("AS-Identifier", AppUtils.appInstanceId);
            }
        } catch (JSONException e) {
            // Ignore header decoration; request is still persisted below.
        }

        String pathname = AppUtils.joinPath(AppUtils.getDataDirectory(false), filename);
        AppUtils.writeText(request.toString(), pathname);
    }

    /**
     * Reports a failed upload: silent requests only chain to the next one when restart is set,
     * while errors-only and visible requests show an alert whose button starts the next request
     * after a delay of 1.0. Each caller runs finish before this method, so the upload is already
     * idle when the retry runs.
     */
    private void showFailure(final String status) {
        if (quiet && !errorsOnly) {
            if (restart) {
                retryCurrent();
            }
        } else {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity activity) {
                    String messageFmt = AppUtils.getLocalizedString("UploadFailed");

                    String message = AppUtils.format("", messageFmt, status);
                    FadingAlertDialog alert = new FadingAlertDialog(activity);

                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setPositiveButton(AppUtils.getLocalizedString(""));
                    alert.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            if (restart) {
                                if (delayedRunner == null) {
                                    delayedRunner = new DelayedTaskQueue();
                                }
                                delayedRunner.postAfter(
                                        1.0,
                                        new DelayedTaskQueue.Callback() {
                                            @Override
                                            void onResult(Object value) {
                                                retryCurrent();
                                            }
                                        }
                                );
                            }
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Reports a successful upload; any quiet request, errors-only included, shows nothing and
     * chains at once when restart is set.
     */
    private void showSuccess() {
        if (quiet) {
            if (restart) {
                retryCurrent();
            }
        } else {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity activity) {
                    String message = AppUtils.getLocalizedString("UploadSucceeded");
                    FadingAlertDialog alert = new FadingAlertDialog(activity);

                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setPositiveButton(AppUtils.getLocalizedString(""));
                    alert.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            if (restart) {
                                if (delayedRunner == null) {
                                    delayedRunner = new DelayedTaskQueue();
                                }
                                delayedRunner.postAfter(
                                        1.0,
                                        new DelayedTaskQueue.Callback() {
                                            @Override
                                            void onResult(Object value) {
                                                retryCurrent();
                                            }
                                        }
                                );
                            }
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Creates the repeating timer with an interval of 120.0 only if it is not already running, so
     * repeated foreground events do not stack timers.
     */
    private static void startTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new PeriodicTimer(
                    120.0,
                    new PeriodicTimer.TimerCallback() {
                        @Override
                        void onTick(PeriodicTimer timer) {
                            onTimerTick();
                        }
                    }
            );
        }
    }

    /**
     * Stops the timer and clears it, so that the next startTimer call builds a new one.
     */
    private static void stopTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }
    }

    private static void resumePending() {
        UploadFile.resumeAll();
    }

    /**
     * Returns null when init fails; start then stores null as the current upload.
     */
    private static UploadFile create(String filename, boolean restart2) {
        UploadFile file = new UploadFile();

        if (!file.init(filename, restart2)) {
            return null;
        }

        return file;
    }

    /**
     * Scans the whole queue from its lowest index, subject to the offline and busy checks in
     * resumeFrom.
     */
    static void resumeAll() {
        UploadFile.resumeFrom(null);
    }

    /**
     * Each tick tries to resume the queue, which retries requests that were kept after a failure.
     */
    static void onTimerTick() {
        resumePending();
    }

    /**
     * Receives the result of this instance's connection, finishes the upload and reports the
     * outcome to the user.
     */
    private final class ConnectionListener extends HttpConnection.ConnectionListener {
        @Override
        void onError(HttpConnection connection, Exception error) {
            if (error != null) {
                ApplicationLog.logFormatted("UploadFile httpConnection", "didFail, %s, exception, %s", getDescription(), error.getLocalizedMessage());
            } else {
                ApplicationLog.logFormatted("UploadFile httpConnection", "didFail, %s", getDescription());
            }

            // finish runs before showFailure so the connection is already cleared when showFailure
            // may chain to the next request.
            finish(false);

            String errorMessage = "";
            if (error != null) {
                errorMessage = error.getLocalizedMessage();
            }
            showFailure(errorMessage);
        }

        @Override
        void onFinished(HttpConnection connection) {
            int statusCode = connection.getStatusCode();
            String contentType = "";

            // A missing header map leaves the content type empty; a map without Content-Type gives
            // null, which fails the check below.
            Map headers = connection.getHeaders();
            if (headers != null) {
                contentType = (String) connection.getHeaders().get("Content-Type");
            }

            int dataLength = 0;
            if (connection.getResponseData() != null) {
                dataLength = connection.getResponseData().length;
            }

            String response = "";
            // The body is decoded only for text/ content types; binary responses are neither
            // logged nor shown.
            if (dataLength > 0 && contentType != null && contentType.startsWith("text/")) {
                response = AppUtils.decodeText(connection.getResponseData());
            }

            if (!response.equals("")) {
                ApplicationLog.logFormatted("UploadFile httpConnectionDidFinish", "", response);
            }

            boolean success = false;

            // Success needs status 200 together with a text/plain content type, so a 200 with an
            // HTML or JSON body counts as a failure.
            if (statusCode == 200
                    && contentType != null
                    && contentType.startsWith("text/plain")
                    && response.startsWith("")) {
                success = true;
            }

            if (success) {
                finish(true);

                // A successful register request also marks registration as done.
                String currentFileName = inputName;
                if (currentFileName != null) {
                    if (currentFileName.equals("register")) {
                        RegisterActivity.markRegistrationSucceeded();
                    }
                }

                ApplicationLog.logFormatted("UploadFile httpConnectionDidFinish", "success, %s", getDescription());

                Analytics.trackEvent("upload");

                showSuccess();
            } else {
                finish(false);

                Object[] parts = new Object[4];
                parts[0] = getDescription();
                parts[1] = statusCode;
                parts[2] = contentType;
                parts[3] = dataLength;

                ApplicationLog.logFormatted(
                        "UploadFile httpConnectionDidFinish",
                        "failed, %s, status=%d, contentType=\"%s\", dataLength=%d",
                        parts
                );

                // A non-200 status is reported as its standard description; a 200 with the wrong
                // content type shows the response text instead, which may be empty.
                String status = response;
                if (statusCode != 200) {
                    status = HttpConnection.describeStatus(statusCode, null);
                }

                showFailure(status);
            }
        }
    }

    /**
     * Shared upload endpoint for application logs, logcat and the database.
     */
    static String getSupportUrl() {
        return AppUtils.format("https://%s/upload-support/", AppUtils.getDomain());
    }

    static void onForeground() {
        startTimer();
    }

    static void onBackground() {
        stopTimer();
    }

    /**
     * Fills the localized alert title format with the label for the input.
     */
    private static String buildTitle(String currentInputName) {
        return AppUtils.format(
                AppUtils.getLocalizedString("UploadAlertTitle"),
                getTitleKey(currentInputName)
        );
    }

    /**
     * Frees the stream and connection without deleting files or publishing anything, so a replaced
     * idle upload leaves its request files untouched.
     */
    private void release() {
        closeResources();
    }

    /**
     * Starts the timer at once and then ties it to app activity: becoming active restarts it and
     * going to the background stops it.
     */
    static void startObserving() {
        ApplicationLog.logDebug("UploadFile init");

        startTimer();
        notificationObserver = new NotificationListener() {
            @Override
            public void onNotification(String notification, Object object) {
                switch (notification) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        onForeground();
                        break;

                    case "ABApplicationDidEnterBackgroundNotification":
                        onBackground();
                        break;
                }
            }
        };

        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", UploadFile.notificationObserver);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification", UploadFile.notificationObserver);
    }

    /**
     * Unregisters the listener, stops the timer and ends any current upload as a failure, which
     * deletes its files unless it is kept on failure.
     */
    static void stopObserving() {
        if (notificationObserver != null) {
            EventHub.unsubscribeAll(notificationObserver);
            notificationObserver = null;
        }

        stopTimer();

        if (UploadFile.currentUpload != null) {
            currentUpload.finish(false);

            currentUpload = null;
        }

        if (UploadFile.timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }
    }

    /**
     * releaseContext detaches the dialog from its activity; clearing the field also stops progress
     * callbacks from touching it.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
    }

    /**
     * Closes the body stream before cancelling the connection, and clears both fields so the
     * upload reads as idle.
     */
    private void closeResources() {
        if (bodyStream != null) {
            try {
                bodyStream.close();
            } catch (IOException e) {
                // Best effort close while finishing upload.
            }
            bodyStream = null;
        }
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    /**
     * Queues a silent form-encoded POST of params to the stats endpoint. It has no Input field,
     * and is deleted on failure because Keep-Upon-Failure is empty.
     */
    static void sendStats(String params) {
        final String inputName = "stats";

        String fileName = findFileForInput(inputName);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            Object[] parts = new Object[1];
            parts[0] = AppUtils.getDomain();
            String urlStr = AppUtils.format("https://%s/stats/", parts);

            request.put("URL", urlStr);
            request.put("Method", "POST");
            request.put("Quiet", "yes");
            request.put("Keep-Upon-Failure", "");
            request.put("Restart", "");
            request.put("PostParams", params);

            saveRequest(fileName, request);
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Queues a silent GET to the register endpoint with params in the query; it is kept on
     * failure, and on success the listener marks registration as done.
     */
    static void sendRegister(String params) {
        final String inputName = "register";

        String fileName = findFileForInput(inputName);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            Object[] parts = new Object[1];
            parts[0] = AppUtils.getDomain();
            String urlStr = AppUtils.format("https://%s/register-3/", parts);

            request.put("URL", urlStr);
            request.put("Method", "GET");
            request.put("Quiet", "yes");
            request.put("Keep-Upon-Failure", "yes");
            request.put("Restart", "");
            request.put("Input", inputName);

            // A null params value leaves out the Params field, and init then sends only the extra
            // query fields.
            if (params != null) {
                request.put("Params", params);
            }

            saveRequest(fileName, request);
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Queues the application log as a multipart POST to the support URL, reusing any request
     * already queued for applog.txt; the log text is read only when the body file is built.
     */
    static void sendAppLog(boolean restart, boolean errorsOnly, int group, int groupCount) {
        String inputFilename = "applog.txt";

        String fileName = findFileForInput(inputFilename);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            request.put("URL", UploadFile.getSupportUrl());
            request.put("Method", "POST");

            // errorsOnly gives errors-only, which hides progress but still shows failure alerts;
            // otherwise the upload is fully visible.
            String quileStr = errorsOnly ? "errors-only" : "";

            request.put("Quiet", quileStr);
            request.put("Keep-Upon-Failure", "");
            request.put("Restart", restart ? "yes" : "");
            request.put("Input", inputFilename);
            request.put("Output", inputFilename);
            // Group number and count add an "n of m" suffix to the title only when both are
            // positive.
            request.put("Group-Number", group);
            request.put("Group-Count", groupCount);

            saveRequest(fileName, request);
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Writes body into the files area under inputFilename, then queues it as a silent multipart
     * POST that is kept on failure and deletes the input once it succeeds. The listed email file
     * names go to the upload-email endpoint and all other names to upload-data.
     */
    static void sendDataFile(String inputFilename, byte[] body) {
        String filePath = getFilePath(inputFilename);
        AppUtils.writeBytesToFile(body, filePath);

        String fileName = findFileForInput(inputFilename);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            if (inputFilename.equals("runDoneEmail.txt")
                    || inputFilename.equals("emailUpdatesOnStartEmail.txt")
                    || inputFilename.equals("emailUpdatesOnStopEmail.txt")
                    || inputFilename.equals("emailUpdatesOnContinueEmail.txt")
                    || inputFilename.equals("emailUpdatesOnDoneEmail.txt")
                    || inputFilename.equals("emailUpdatesAtTimeIntervalEmail.txt")
                    || inputFilename.equals("emailUpdatesAtDistanceIntervalEmail.txt")
                    || inputFilename.equals("emailUpdatesUnknownEmail.txt")
            ) {
                Object[] parts = new Object[1];
                parts[0] = AppUtils.getDomain();

                String urlStr = AppUtils.format("https://%s/upload-email/", parts);

                request.put("URL", urlStr);
                request.put("Method", "POST");
                request.put("Quiet", "yes");
                request.put("Keep-Upon-Failure", "yes");
                request.put("Restart", "");
                request.put("Remove-Input", "yes");
                request.put("Input", inputFilename);
                request.put("Output", inputFilename);
            } else {
                Object[] parts = new Object[1];
                parts[0] = AppUtils.getDomain();

                String urlStr = AppUtils.format("https://%s/upload-data/", parts);

                request.put("URL", urlStr);
                request.put("Method", "POST");
                request.put("Quiet", "yes");
                request.put("Keep-Upon-Failure", "yes");
                request.put("Restart", "");
                request.put("Remove-Input", "yes");
                request.put("Input", inputFilename);
                request.put("Output", inputFilename);
            }

            saveRequest(fileName, request);
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Queues the database for a visible multipart POST to the support URL; getFilePath resolves
     * Meter.db to the database directory when the body is built.
     */
    static void sendDatabase(boolean restart, int group, int groupCount) {
        String inputFilename = "Meter.db";

        String fileName = findFileForInput(inputFilename);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            request.put("URL", getSupportUrl());
            request.put("Method", "POST");
            request.put("Quiet", "");
            request.put("Keep-Upon-Failure", "");
            request.put("Restart", restart ? "yes" : "");
            request.put("Input", inputFilename);
            request.put("Output", inputFilename);
            request.put("Group-Number", group);
            request.put("Group-Count", groupCount);

            saveRequest(fileName, request);
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Queues logcat like the application log and then calls LogcatHelper.writeLogcat, which runs
     * only if saving the request did not throw.
     */
    static void sendLogcat(boolean restart, boolean errorsOnly, int group, int groupCount) {
        String inputFilename = "logcat.txt";

        String fileName = findFileForInput(inputFilename);
        if (fileName == null) {
            fileName = nextFileName();
        }

        JSONObject request = new JSONObject();
        try {
            request.put("URL", UploadFile.getSupportUrl());
            request.put("Method", "POST");

            String quileStr = errorsOnly ? "errors-only" : "";

            request.put("Quiet", quileStr);
            request.put("Keep-Upon-Failure", "");
            request.put("Restart", restart ? "yes" : "");
            request.put("Input", inputFilename);
            request.put("Output", inputFilename);
            request.put("Group-Number", group);
            request.put("Group-Count", groupCount);

            saveRequest(fileName, request);
            LogcatHelper.writeLogcat();
        } catch (JSONException e) {
            // JSONObject.put does not fail for valid scalar values here.
        }
    }

    /**
     * Builds the body files for all queued requests; it does not start any upload itself.
     */
    static void processQueue() {
        sendPendingUploads();
    }
}
