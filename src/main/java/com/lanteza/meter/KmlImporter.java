/*
 * Imports tracks from KML files through the SAX-style callbacks of the inherited file importer.
 * importFile first validates the file with a KmlValidator, copies its import and current-path
 * flags, resets the captured names and then parses. startElement sets state flags and turns on
 * text capture for name, styleUrl and coordinates, and endElement acts on the captured text.
 * Coordinates are taken only from a LineString inside a Placemark. The parser field is set only
 * during importFile, and endElement reads it for name elements.
 */
package com.lanteza.meter;

import java.io.File;
import java.util.Scanner;

import org.xml.sax.Attributes;

final class KmlImporter extends FileImporter
{
    /**
     * Copied from the validator; when true, only placemarks styled #currentPathStyle supply
     * coordinates.
     */
    private boolean currentPathOnly;
    private String documentName;
    private boolean inLineString;
    private boolean inPlacemark;
    private KmlValidator parser;
    /**
     * First name seen; once set, later names no longer change the track name.
     */
    private String placemarkName;
    /**
     * Style of the current placemark, cleared at each Placemark start so one placemark's style
     * never carries into the next.
     */
    private String styleUrl;

    void setCurrentPathOnly(boolean flag) { currentPathOnly = flag; }

    boolean isAcceptedEntry(ImportItem item) { return new KmlTypeChecker().isKmlFile(item); }

    @Override
    TrackFormat getFormat() { return TrackFormat.KML; }

    @Override
    void endElement(String ns, String localName, String qualifiedName)
    {
        // The superclass handles the element first; below, qualifiedName and ns are reused to hold
        // captured text and single coordinate lines.
        super.endElement(ns, localName, qualifiedName);
        if (qualifiedName.equalsIgnoreCase("Placemark"))
        {
            inPlacemark = false;
        }
        else if (qualifiedName.equalsIgnoreCase("LineString"))
        {
            inLineString = false;
        }
        else if (qualifiedName.equalsIgnoreCase("name"))
        {
            // The track name comes from the first name element, wherever it sits, unless the
            // import flag or current-path-only mode is on.
            if (!parser.getImportFlag() && !parser.isCurrentPathOnly())
            {
                if (placemarkName == null)
                {
                    qualifiedName = getText();
                    if (qualifiedName != null)
                    {
                        placemarkName = qualifiedName;
                        setTrackName(qualifiedName);
                    }
                }
            }
            // The document name takes the first non-null name text in every mode.
            if (documentName == null)
            {
                qualifiedName = getText();
                if (qualifiedName != null)
                    documentName = qualifiedName;
            }
        }
        else if (qualifiedName.equalsIgnoreCase("styleUrl"))
        {
            if (inPlacemark)
            {
                qualifiedName = getText();
                if (qualifiedName != null)
                    styleUrl = qualifiedName;
            }
        }
        else if (qualifiedName.equalsIgnoreCase("coordinates"))
        {
            if (inPlacemark && inLineString)
            {
                qualifiedName = getText();
                if (qualifiedName != null)
                {
                    // When only the current path is wanted, other placemarks are skipped
                    if (!currentPathOnly || styleUrl != null && styleUrl.equalsIgnoreCase("#currentPathStyle"))
                    {
                        // Normalizing puts each coordinate tuple on its own line: "10.5, 20.1
                        // 11,21" becomes "10.5,20.1" and "11,21".
                        qualifiedName = qualifiedName.replace(", ", ",");
                        qualifiedName = qualifiedName.replace(" ", "\n");
                        qualifiedName = qualifiedName.replace("\t", "\n");
                        Scanner scanner = new Scanner(qualifiedName);
                        do
                        {
                            if (!scanner.hasNextLine())
                                break;
                            ns = Utils.trim(scanner.nextLine());
                            // Lines of two characters or fewer are skipped.
                            if (Utils.lengthOf(ns) > 2)
                            {
                                // KML lists longitude before latitude
                                String args[] = Utils.split(ns, ",");
                                Double latValue = Utils.parseDouble(args[1]);
                                Double lngValue = Utils.parseDouble(args[0]);
                                if (latValue != null && lngValue != null)
                                {
                                    double lat = latValue.doubleValue();
                                    double lng = lngValue.doubleValue();
                                    // Points with a latitude or longitude of exactly zero are
                                    // dropped.
                                    if (lat != 0.0D && lng != 0.0D)
                                        addCoordinate(latValue, lngValue);
                                }
                                // Altitude is handled apart from the point above, so it is added
                                // even when that point was dropped.
                                if (args.length > 2)
                                {
                                    Double altValue = Utils.parseDouble(args[2]);
                                    if (altValue != null)
                                    {
                                        double alt = altValue.doubleValue();
                                        // A zero altitude counts only when allowsZeroAltitude
                                        // agrees, and values at or below -9999 are never added.
                                        if (alt != 0.0D || allowsZeroAltitude())
                                        {
                                            if (alt > -9999D)
                                            	addAltitude(altValue);
                                        }
                                    }
                                }
                            }
                        } while (true);
                        scanner.close();
                    }
                }
            }
        }
    }

    @Override
    void importFile(File f)
    {
        parser = new KmlValidator(getContext());
        // On failed validation nothing is parsed and only the validator's error is kept.
        if (parser.validate(f))
        {
            setImportFlag(parser.getImportFlag());
            setCurrentPathOnly(parser.isCurrentPathOnly());
            // prepare runs before the parse done by super.importFile, and finish runs after
            // setDocumentName.
            prepare();
            documentName = null;
            placemarkName = null;
            setSourceFile(f);
            super.importFile(f);
            setDocumentName(documentName);
            finish();
        } else
        {
            setError(parser.getError());
        }

        // Dropping the validator ends the window in which endElement may read it.
        parser = null;
    }

    @Override
    void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
    {
        super.startElement(namespaceURI, localName, qualifiedName, attributes);
        if (qualifiedName.equalsIgnoreCase("Placemark"))
        {
            inPlacemark = true;
            styleUrl = null;
        } else
        if (qualifiedName.equalsIgnoreCase("LineString"))
            inLineString = true;
        else
        if (qualifiedName.equalsIgnoreCase("name"))
            setCaptureText(true);
        else
        if (qualifiedName.equalsIgnoreCase("styleUrl"))
            setCaptureText(true);
        else
        if (qualifiedName.equalsIgnoreCase("coordinates"))
            setCaptureText(true);
    }
}
