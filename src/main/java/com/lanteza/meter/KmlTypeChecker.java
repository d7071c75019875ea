/*
 * Decides whether an import item is KML. The checks run from cheap to costly: the MIME type, then
 * the URI extension, then the file path extension, and only then a SAX parse of the file looking
 * for a kml element. The result is held in foundKml, which is not reset at the start of a call.
 * Once an instance has found KML, later calls skip every check and return true.
 */
package com.lanteza.meter;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tests whether a given input file contains KML content.
 */
/*package*/ final class KmlTypeChecker {
    private boolean foundKml = false;
    /*package*/ boolean isKmlFile(FileImporter.ImportItem importItem) {
        File file = importItem.getFile();
        Uri uri = importItem.getUri();
        String mimeType = importItem.getMimeType();
        if (!foundKml) {
            if (mimeType != null) {
                // The MIME type comparison ignores case.
                foundKml = mimeType.equalsIgnoreCase("application/vnd.google-earth.kml+xml"); } }
        if (!foundKml) {
            if (uri != null) {
                String uriString = uri.toString();
                String extension = AppUtils.getExtension(uriString);
                if (extension != null) {
                    foundKml = extension.equalsIgnoreCase("kml"); } } }
        if (!foundKml) {
            if (file != null) {
                String filePath = file.getAbsolutePath();
                String extension = AppUtils.getExtension(filePath);
                if (extension != null) {
                    foundKml = extension.equalsIgnoreCase("kml"); } } }
        if (!foundKml) {
            if (file != null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    // Reset before each parse, because the handler's error callback sets it.
                    hadParseError = false;
                    parser = factory.newSAXParser();
                    // startElement matches a kml element at any depth, not only the root, and
                    // parsing continues to the end of the document.
                    parser.parse(file, new KmlHandler()); }
                catch (SAXException | ParserConfigurationException | IOException ex) {
                    ApplicationLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", ex.toString());
                    hadParseError = true; }
                parser = null;
                // Any reported error discards a kml element that was found earlier in the same
                // parse.
                if (hadParseError) { foundKml = false; } } }
        return foundKml; }

    private SAXParser parser = null;
    private boolean hadParseError = false;

    /**
     * An inner class, so its callbacks write the enclosing instance's foundKml and hadParseError.
     */
    private final class KmlHandler extends DefaultHandler {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded.
            return new InputSource(new StringReader("")); }
        @Override
        public void error(SAXParseException exception) {
            // Called for recoverable parse errors, which don't stop the parse but still cause the
            // result to be false.
            ApplicationLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", exception.toString());
            hadParseError = true; }
        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes) {
            // A "kml" element marks the file as KML.
            if (qName.equalsIgnoreCase("kml")) { foundKml = true; } } } }
