/*
 * Keeps a static registry of named loggers, each writing comma-separated rows into its own
 * gzip-compressed .csv.gz file whose first row is the column names. register picks a name not yet
 * in the registry, creates the logger and starts its file at once if the registry holds a
 * directory. write appends a row only while a writer is open and otherwise returns silently, and
 * unregister closes the file and drops the name. The registry lock guards the map, while each
 * logger's WriterHolder lock serializes opening, writing and closing its stream.
 */
package app.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A datalogger will perform data recording from a stream of data
 */
public class DataLogger {


    /**
     * Registered loggers and the directory they log to
     */
    private static class Registry{
        final Map loggers = new HashMap();
        File file;
    }

    /**
     * Mutable box whose monitor is the per-logger lock; writer is null whenever the logger is not
     * recording.
     */
    private static class WriterHolder{
        Writer writer;
    }

    private static final TagLogger LOG = new TagLogger("DataLogger");

    private static final Registry registry = new Registry();

    private final WriterHolder writerHolder = new WriterHolder();

    private final String name;
    private final String columns[];
    private final TagLogger log;

    private DataLogger(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
        this.log = new TagLogger("DataLogger-"+name);
    }

    public static DataLogger register(String name, String... columns) {
        synchronized (registry) {
            // When a name is taken, suffixes are appended to the running name: if "gps" and
            // "gps-1" both exist, the next tries are "gps-1-2", then "gps-1-2-3".
            String uniqueName = name;
            int logPart = 1;
            DataLogger logger = (DataLogger) registry.loggers.get(uniqueName);
            while(logger != null) {
                uniqueName = uniqueName+"-"+logPart;
                logger = (DataLogger) registry.loggers.get(uniqueName);
                logPart++;
            }
            logger = new DataLogger(uniqueName, columns);
            LOG.info("register",uniqueName,"as",logger);
            registry.loggers.put(uniqueName, logger);
            // Without a stored directory the logger stays registered but idle, and its writes are
            // dropped until startLogging runs.
            if(registry.file != null) {
                logger.startLogging(registry.file);
            }
            return logger;
        }
    }

    private void startLogging(File path) {
        synchronized (writerHolder) {
            // A second call while a writer is open only logs, so an open file is not reopened.
            if(writerHolder.writer == null) {
                log.info("startLogging");
                File target = new File(path, name+".csv.gz");
                try {
                    FileOutputStream stream = new FileOutputStream(target);
                    GZIPOutputStream zStream = new GZIPOutputStream(new BufferedOutputStream(stream));
                    OutputStreamWriter writer = new OutputStreamWriter(zStream);
                    writerHolder.writer = writer;
                    // The header goes through write, which re-enters the same monitor; this works
                    // because Java locks are reentrant and the writer was just stored.
                    write(columns);
                } catch (FileNotFoundException e) {
                    log.error("startLogging FileNotFoundException",e);
                    e.printStackTrace();
                } catch (IOException e) {
                    log.error("startLogging IOException",e);
                    e.printStackTrace();
                }
            } else {
                log.info("startLogging already started");
            }
        }
    }

    private void stopLogging() {
        synchronized (writerHolder) {
            if(writerHolder.writer != null) {
                log.info("stopLogging");
                try {
                    // Flush and close are tried separately so a flush failure still lets close
                    // run; the writer is cleared afterwards in either case.
                    writerHolder.writer.flush();
                } catch (IOException e) {
                    log.error("stopLogging IOException (flush)", e);
                    e.printStackTrace();
                }
                try {
                    writerHolder.writer.close();
                } catch (IOException e) {
                    log.error("stopLogging IOException (close)", e);
                    e.printStackTrace();
                }
                writerHolder.writer = null;
            } else {
                log.info("stopLogging already stopped");
            }
        }
    }

    public static void unregister(DataLogger logger) {
        LOG.info("unregister", logger);
        // The file is closed before the name is removed, outside the registry lock, so the name
        // stays reserved until closing finishes.
        logger.stopLogging();
        synchronized (registry) {
            if(registry.loggers.remove(logger.name) == null) {
                LOG.error("unregister", logger, "not found");
            }
        }
    }

    public void write(Object[] values) {
        synchronized (writerHolder) {
            if(values.length == 0) {
                log.error("write invalid empty values");
                return;
            }
            if(writerHolder.writer == null) {
                return;
            }
            StringBuilder valString = new StringBuilder();
            // Values are joined with commas and no trailing comma, and a null value prints as
            // "null"; {1, 2.5} becomes "1,2.5\n".
            for(int i = 0; i < values.length-1; i++) {
                valString.append(values[i]).append(',');
            }
            valString.append(values[values.length - 1]).append("\n");
            try {
                writerHolder.writer.write(valString.toString());
            } catch (IOException e) {
                log.error("write IOException",e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "DataLogger ["+name+", cols="+Arrays.toString(columns)+"]";
    }
}
