/*
 * Decides whether an import item is a GPX file, trying cheap checks first: the MIME type, then the
 * URI's extension, then the file path's extension. Only if all of these fail does it run a SAX
 * parse of the file that looks for a gpx element. The result lives in the gpxDetected field, which
 * no call resets, so once an item is detected every later call on the same detector returns true
 * without checking. The parse handler is an inner class that writes straight into the detector's
 * gpxDetected and hasError fields.
 */
package com.lanteza.meter;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class GpxFileDetector
{
    private boolean gpxDetected = false;
    private SAXParser parser = null;
    private boolean hasError = false;

    boolean isGpxFile(FileImporter.ImportItem attached)
    {
        File attachedFile = attached.getFile();
        Uri attachedUri = attached.getUri();
        String mime = attached.getMimeType();

        if (! gpxDetected && mime != null)
            gpxDetected = mime.equalsIgnoreCase("application/gpx+xml");

        if (! gpxDetected && attachedUri != null)
        {
            String extension = AppUtils.fileExtension(attachedUri.toString());

            if (extension != null)
                gpxDetected = extension.equalsIgnoreCase("gpx");
        }

        if (! gpxDetected && attachedFile != null)
        {
            String extension = AppUtils.fileExtension(attachedFile.getAbsolutePath());

            if (extension != null)
                gpxDetected = extension.equalsIgnoreCase("gpx");
        }

        // Content sniffing needs a local file, so an item with only a URI stops after the
        // extension checks.
        if (! gpxDetected && attachedFile != null)
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            // Do not resolve external entities of the sniffed file.
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException | SAXException ignored)
            {
            }

            try
            {
                hasError = false;
                parser = factory.newSAXParser();
                parser.parse(attachedFile, new GpxSaxHandler());
            }
            catch (SAXException | ParserConfigurationException | IOException error)
            {
                ApplicationLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", error.toString());

                hasError = true;
            }

            parser = null;

            // Any parse error, whether thrown or reported to the handler, overrides a gpx element
            // already seen, so a malformed file counts as not GPX.
            if (hasError)
                gpxDetected = false;
        }

        return gpxDetected;
    }

    private final class GpxSaxHandler extends DefaultHandler
    {
        @Override
        public void error(SAXParseException error)
        {
            ApplicationLog.logFormatted("ImportGPXTypeCheck parseErrorOccurred", "exception, %s", error.toString());

            hasError = true;
        }

        @Override
        public void startElement(String uri, String nodeName, String qualifiedName, Attributes attributes)
        {
            // Matches the qualified name ignoring case, at any depth and not only at the root.
            if (qualifiedName.equalsIgnoreCase("gpx"))
                gpxDetected = true;
        }
    }
}
