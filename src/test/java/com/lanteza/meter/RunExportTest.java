package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Exports of a run as the run screen and the workouts export write them, each read back: GPX and
 * FIT through the app's own import, TCX and KML as XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunExportTest {
    private MeterServer server;
    private int runId;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void gpxExportImportsAsTheSameTrack() {
        GpxExporter exporter = new GpxExporter(runId, true, false, false);
        int copyId = ExchangeFixture.importFile(exporter.getOutputFile());
        exporter.release();

        assertEquals(samples(runId), samples(copyId));
    }

    @Test
    public void fitExportImportsAsTheSameTrack() {
        RunFitExporter exporter = new RunFitExporter(runId);
        exporter.setOutputToExternal(false);
        assertTrue(exporter.generate());
        int copyId = ExchangeFixture.importFile(exporter.getOutputFile());
        exporter.reset();

        assertEquals(samples(runId), samples(copyId));
    }

    @Test
    public void tcxExportIsWellFormedWithEveryPoint() throws Exception {
        RunTcx exporter = new RunTcx(runId);
        exporter.setExternalStorage(false);
        exporter.setWithExtensions(true);
        assertTrue(exporter.generate());

        List<String> elements = elements(exporter.getFile());
        exporter.reset();
        assertEquals(10, elements.stream().filter("Trackpoint"::equals).count());
        assertEquals(10, elements.stream().filter("HeartRateBpm"::equals).count());
    }

    @Test
    public void kmlExportIsWellFormedAndImportsAsTheSamePath() throws Exception {
        RunKmlWriter writer = new RunKmlWriter(runId, ActivityContext.OnDone, true, false, false);
        assertTrue(elements(writer.getOutputFile()).contains("LineString"));
        int copyId = ExchangeFixture.importFile(writer.getOutputFile());
        writer.release();

        assertEquals(positions(runId), positions(copyId));
    }

    @Test
    public void csvExportOfARunWithoutLocationRecordsWritesNoFile() {
        CsvExporter exporter = new CsvExporter(runId, false, false);

        assertNull(exporter.getOutputFile());
    }

    @Test
    public void exportsOfAPausedRunKeepThePause() throws Exception {
        int pausedId = ExchangeFixture.importFile(ExchangeFixture.write("two.gpx", "<gpx version=\"1.1\" creator=\"test\"><trk>"
                + "<trkseg><trkpt lat=\"47.0\" lon=\"8.5\"><ele>400</ele><time>2024-05-01T07:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.003\" lon=\"8.5\"><ele>401</ele><time>2024-05-01T07:01:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"47.006\" lon=\"8.5\"><ele>402</ele><time>2024-05-01T07:03:00Z</time></trkpt>"
                + "<trkpt lat=\"47.009\" lon=\"8.5\"><ele>403</ele><time>2024-05-01T07:04:30Z</time></trkpt></trkseg></trk></gpx>"));
        GpxExporter gpx = new GpxExporter(pausedId, true, false, false);
        assertEquals(2, elements(gpx.getOutputFile()).stream().filter("trkseg"::equals).count());
        gpx.release();

        RunFitExporter fit = new RunFitExporter(pausedId);
        fit.setOutputToExternal(false);
        assertTrue(fit.generate());
        int copyId = ExchangeFixture.importFile(fit.getOutputFile());
        fit.reset();
        assertEquals("150 120", times(pausedId));
        assertEquals("150 120", times(copyId));
    }

    /** The run time and stopped time of a run, in seconds. */
    private static String times(int runId) {
        SQLStatement statement = new SQLStatement("SELECT runTime, stoppedTime FROM run WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        String times = String.format(Locale.US, "%.0f %.0f", statement.columnDouble(), statement.columnDouble());
        statement.close();
        return times;
    }

    /** Each coordinate as "time latitude longitude", and each heart rate as "time rate". */
    private static List<String> samples(int runId) {
        List<String> samples = new ArrayList<>();
        SQLStatement statement = new SQLStatement("SELECT timeOffset, latitude, longitude FROM coordinate WHERE runID=? ORDER BY sequenceID");
        statement.bindInt(runId);
        while (statement.step()) {
            samples.add(String.format(Locale.US, "%.0f %.5f %.5f", statement.columnDouble(), statement.columnDouble(), statement.columnDouble()));
        }
        statement.close();
        statement = new SQLStatement("SELECT timeOffset, heartRate FROM heartRateData WHERE runID=? ORDER BY sequenceID");
        statement.bindInt(runId);
        while (statement.step()) {
            samples.add(String.format(Locale.US, "%.0f %d", statement.columnDouble(), statement.columnInt()));
        }
        statement.close();
        return samples;
    }

    private static List<String> positions(int runId) {
        List<String> positions = new ArrayList<>();
        for (String sample : samples(runId)) {
            String[] fields = sample.split(" ");
            if (fields.length == 3) {
                positions.add(fields[1] + " " + fields[2]);
            }
        }
        return positions;
    }

    /** The local names of the file's elements in order; a file that is not well-formed XML fails. */
    private static List<String> elements(File file) throws Exception {
        List<String> names = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                names.add(localName);
            }
        });
        return names;
    }
}
