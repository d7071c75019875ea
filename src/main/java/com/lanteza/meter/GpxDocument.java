package com.lanteza.meter;

import android.content.Context;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A first pass over a GPX file for what the import needs before the points: the root element's
 * attributes, the device that wrote it (its creator attribute) and the start time, which is the
 * first point time, or the metadata time when no point has one.
 */
final class GpxDocument {
    private AttributesSnapshot rootAttributes;
    private String deviceName;
    private Timestamp startTime;
    private String error;

    GpxDocument(Context context) {
    }

    /**
     * True when the file holds a gpx element and parses without error.
     */
    boolean load(File file) {
        final Timestamp[] metadataTime = {null};
        final StringBuilder text = new StringBuilder();
        error = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(file, new DefaultHandler() {
                private boolean inPoint;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    text.setLength(0);
                    if (qName.equalsIgnoreCase("gpx")) {
                        rootAttributes = new AttributesSnapshot(attributes);
                        deviceName = attributes.getValue("creator");
                    } else if (qName.equalsIgnoreCase("trkpt") || qName.equalsIgnoreCase("rtept")) {
                        inPoint = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("trkpt") || qName.equalsIgnoreCase("rtept")) {
                        inPoint = false;
                    } else if (qName.equalsIgnoreCase("time")) {
                        Timestamp time = AppUtils.parseTimestamp(text.toString().trim(), AppUtils.timestampFormat);
                        if (inPoint && startTime == null) {
                            startTime = time;
                        } else if (!inPoint && metadataTime[0] == null) {
                            metadataTime[0] = time;
                        }
                    }
                }
            });
        } catch (Exception e) {
            ApplicationLog.logFormatted("ImportGPX load", "exception, %s", e.toString());
            error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            return false;
        }
        if (rootAttributes == null) {
            error = AppUtils.localize("ImportUnknownFileType");
            return false;
        }
        if (startTime == null) {
            startTime = metadataTime[0];
        }
        return true;
    }

    AttributesSnapshot getRootAttributes() {
        return rootAttributes;
    }

    Timestamp getStartTime() {
        return startTime;
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * GPX names no device model or version.
     */
    String getDeviceModel() {
        return null;
    }

    String getDeviceVersion() {
        return null;
    }

    /**
     * A GPX file is never a shared run of this app.
     */
    boolean isShared() {
        return false;
    }

    String getError() {
        return error;
    }
}
