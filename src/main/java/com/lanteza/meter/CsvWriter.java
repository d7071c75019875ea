/*
 * Writes a delimited text file row by row into the export directory. The separator is chosen to
 * differ from the locale list separator: a semicolon when that is a comma, a comma otherwise.
 * Callers add fields with the write methods, end each row with endRow, and then call close. close
 * can gzip the file, after which file and fileName refer to the compressed copy. getBytes reads
 * the finished file once and caches it; dispose clears state and deletes the file when
 * deleteOnClose is set. If the file cannot be opened, file is null and every write silently does
 * nothing.
 */
package com.lanteza.meter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

final class CsvWriter {

    private String separatorString;
    private final char separatorChar;
    /**
     * True before the first field of a row, so that field is written without a leading separator.
     */
    private boolean atRowStart;
    /**
     * Filled by the first getBytes call and returned as-is afterwards; dispose clears it.
     */
    private byte[] cachedBytes;
    private File file;
    private String fileName;
    private Writer writer;
    private boolean deleteOnClose;
    private boolean compress;

    CsvWriter(String fileName, boolean external) {
        this.fileName = fileName;

        if (AppUtils.listSeparator.equals(",")) {
            this.separatorChar = ';';
            this.separatorString = ";";
        } else {
            this.separatorChar = ',';
            this.separatorString = ",";
        }

        this.cachedBytes = null;

        this.file = new File(AppUtils.getExportDir(external), this.fileName);
        try {
            this.writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(this.file),
                StandardCharsets.UTF_8
            ));
        } catch (Exception e) {
            // Both references are nulled on failure; the write methods then test file, not writer,
            // to skip their work.
            Logger.logFormatted("CSVWriter CSVwriter", "exception, %s", e.toString());
            this.file = null;
            this.writer = null;
        }

        this.atRowStart = true;
    }

    private void closeWriter() {
        if (this.writer == null) {
            return;
        }
        try {
            this.writer.close();
        } catch (Exception e) {
        }
        this.writer = null;
    }

    private void deleteFile() {
        if (this.file == null) {
            return;
        }
        this.file.delete();
        this.file = null;
    }

    void writeEmpty() {
        writeField("");
    }

    void writeInt(int i) {
        writeField(AppUtils.format("%d", i));
    }

    void writeText(String label) {
        writeField(AppUtils.getString(label));
    }

    void writeFormatted(String format, Object... args) {
        writeField(AppUtils.format(
            AppUtils.getString(format),
            args
        ));
    }

    void endRow() {
        // No file means the writer never opened or was discarded, so the row end is dropped.
        if (this.file == null) {
            return;
        }

        try {
            this.writer.write('\n');
            this.atRowStart = true;
        } catch (IOException e) {
        }
    }

    void writeField(String field) {
        if (this.file == null) {
            return;
        }
        // A null field is written like an empty one, as a pair of quote characters.
        if (field == null) {
            field = "";
        }

        try {
            // The separator goes before every field except the first of a row, so no row ends with
            // a trailing separator.
            if (this.atRowStart) {
                this.atRowStart = false;
            } else {
                this.writer.write(this.separatorChar);
            }

            //
            //  Quote if empty or containing quotes, whitespace, line breaks or the separator
            //

            if (field.contains("\"")) {
                // Inner quotes are doubled first, so a"b becomes a""b. The quote check below then
                // wraps it, and "a""b" is written.
                field = field.replace("\"", "\"\"");
            }

            final int length = field.length();
            // The length is taken after quotes are doubled. A zero length forces quoting, so an
            // empty field is still written as two quote characters.
            final boolean needsQuotes = (
                ((length == 0) ||
                    field.contains("\"") ||
                    field.contains(" ") ||
                    field.contains("\t") ||
                    field.contains("\n") ||
                    field.contains("\r") ||
                    field.contains(this.separatorString))
            );

            if (needsQuotes) {
                this.writer.write('\"');
            }

            if (length > 0) {
                this.writer.write(field);
            }

            if (needsQuotes) {
                this.writer.write('\"');
            }
        } catch (IOException e) {
        }
    }

    void close() {
        if (this.file != null) {
            try {
                // The writer is closed, and so flushed, before compressing, so the gzip step reads
                // the complete text.
                this.writer.close();
                if (this.compress) {
                    final String source = this.file.getAbsolutePath();
                    final String target = source + ".gz";
                    // On success the plain file is deleted and the names move to the .gz copy, so
                    // runs.csv becomes runs.csv.gz. On failure the partial .gz is deleted and the
                    // plain file is kept.
                    if (AppUtils.compressFile(source, target)) {
                        this.file.delete();
                        this.file = new File(target);
                        this.fileName = this.fileName + ".gz";
                    } else {
                        final File invalidFile = new File(target);
                        invalidFile.delete();
                    }
                }
            } catch (Exception e) {
                Logger.logFormatted("CSVWriter close", "exception, %s", e.toString());
                // Any exception while closing or compressing deletes the output, so getFile
                // returns null afterwards.
                deleteFile();
            }
            // Closing an already closed writer has no effect, so this mainly clears the reference
            // and also closes the writer on the path where the earlier close threw.
            closeWriter();
        }
    }

    byte[] getBytes() {
        if (this.cachedBytes != null) {
            return this.cachedBytes;
        }
        // Needs file to be set; after a failed open or close, file is null and this call throws.
        this.cachedBytes = AppUtils.readFileBytes(this.file.getAbsolutePath());
        return this.cachedBytes;
    }

    File getFile() {
        return this.file;
    }

    String getFileName() {
        return this.fileName;
    }

    void dispose() {
        this.separatorString = null;
        this.fileName = null;
        this.cachedBytes = null;
        this.closeWriter();

        // Without deleteOnClose, the exported file stays on disk after dispose.
        if ((this.file != null) && this.deleteOnClose) {
            deleteFile();
        }
    }

    void setCompress(boolean value) {
        this.compress = value;
    }

    void setDeleteOnClose(boolean value) {
        this.deleteOnClose = value;
    }
}
