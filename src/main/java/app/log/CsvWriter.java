/*
 * Writes a CSV file one row at a time. The builder collects column names, opens the file
 * (optionally gzip-compressed) and writes them as the header, then hands that same list to the
 * writer as its column list. Callers fill cells by column with setValue, emit them with flushRow,
 * which blanks every cell for the next row, and finish with close.
 */
package app.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Writes CSV files, buffering values until the row is flushed.
 */
public class CsvWriter {

    /**
     * Column names added here become both the header row and the lookup list for setValue; their
     * toString is written, so a null name makes build throw NullPointerException.
     */
    public static class CsvWriterBuilder {

        private final File file;
        private final boolean zipped;
        private final List values = new ArrayList();

        public CsvWriterBuilder(File file, boolean zipped) {
            this.file = file;
            this.zipped = zipped;
        }

        public CsvWriterBuilder add(Object value) {
            values.add(value);
            return this;
        }

        public CsvWriter build() throws IOException {
            File fileZipped = null;
            OutputStream fileStream = null;
            Writer outStream = null;

            try {
                if (zipped) {
                    // In the zipped case the data is gzip-compressed and ".zip" is appended to the
                    // name, so report.csv becomes report.csv.zip; the unzipped case writes to the
                    // given file as is.
                    fileZipped = new File(file.getAbsolutePath() + ".zip");
                    fileStream = new FileOutputStream(fileZipped);
                    GZIPOutputStream gzipStream = new GZIPOutputStream(new BufferedOutputStream(fileStream));
                    outStream = new OutputStreamWriter(gzipStream);
                } else {
                    fileStream = new FileOutputStream(file);
                    outStream = new OutputStreamWriter(fileStream);
                }

                writeRow(outStream, values);
            } catch (IOException e) {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw e;
            }

            return new CsvWriter(outStream, values);
        }
    }

    private final List rows = new ArrayList();
    private final Writer writer;
    private final List columns;

    private CsvWriter(Writer writer, List columns) {
        this.writer = writer;
        this.columns = columns;
        // rows holds one string per column, in column order, starting blank so a flushed row with
        // unset cells still has every field.
        int columnsSize = columns.size();
        for (int i = 0; i < columnsSize; ++i) {
            rows.add("");
        }
    }

    /**
     * Every value is followed by a comma, so a row of a and b is written as "a,b,\n", the header
     * included.
     */
    private static void writeRow(Writer writer, List rowVals) throws IOException {
        for (Object val : rowVals) {
            writer.write(val.toString());
            writer.write(",");
        }
        writer.write("\n");
    }

    private void clearRow() {
        int rowsSize = rows.size();
        for (int rowIndex = 0; rowIndex < rowsSize; ++rowIndex) {
            rows.set(rowIndex, "");
        }
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write errors are printed, not thrown, and the row is cleared either way, so the values of a
     * failed row are dropped.
     */
    public void flushRow() {
        try {
            writeRow(writer, rows);
        } catch (IOException e) {
            e.printStackTrace();
        }
        clearRow();
    }

    /**
     * Columns are matched with indexOf, that is by equals against the builder's values; a null
     * value stores an empty cell.
     */
    public void setValue(Object column, Object value) {
        int columnIndex = this.columns.indexOf(column);
        if (columnIndex == -1) {
            throw new IllegalArgumentException("Column not found " + column);
        }
        String valStr = value != null ? value.toString() : "";
        rows.set(columnIndex, valStr);
    }
}
