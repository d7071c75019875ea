package com.lanteza.meter;

import android.content.Context;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that a file parses as KML before it is imported, and tells how it was written: a file
 * exported by this app with extended data is imported as a route under its document name, and one
 * with the current-path style contributes only that path.
 */
final class KmlValidator {
    private boolean importFlag;
    private boolean currentPathOnly;
    private String error;

    KmlValidator(Context context) {
    }

    /**
     * True when the file holds a kml element and parses without error.
     */
    boolean validate(File file) {
        final boolean[] kml = {false};
        importFlag = false;
        currentPathOnly = false;
        error = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(file, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (qName.equalsIgnoreCase("kml")) {
                        kml[0] = true;
                        importFlag = attributes.getIndex("xmlns:lanteza") >= 0;
                    } else if (qName.equalsIgnoreCase("Style") && "currentPathStyle".equals(attributes.getValue("id"))) {
                        currentPathOnly = true;
                    }
                }
            });
        } catch (Exception e) {
            ApplicationLog.logFormatted("ImportKML validate", "exception, %s", e.toString());
            error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            return false;
        }
        if (!kml[0]) {
            error = AppUtils.localize("ImportUnknownFileType");
        }
        return kml[0];
    }

    boolean getImportFlag() {
        return importFlag;
    }

    boolean isCurrentPathOnly() {
        return currentPathOnly;
    }

    String getError() {
        return error;
    }
}
