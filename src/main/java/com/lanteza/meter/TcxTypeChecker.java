/*
 * Decides whether an import item is a TCX file by trying cheaper signs first: the MIME type, then
 * the URI extension, then the file path extension, and only then a full SAX parse that looks for a
 * TrainingCenterDatabase element. Each stage runs only while isTcx is still false, and isTcx is
 * kept between calls on the same checker. The nested handler and error share the parseFailed flag
 * with isTcxFile.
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

final class TcxTypeChecker
{
	TcxTypeChecker()
	{
		this.isTcx = false;
		this.saxParser = null;
		this.parseFailed = false;
	}

	/**
	 * 判定导入的文件是否为正确的 TCX 格式
	 * @param item 待导入的文件
	 * @return true 符合要求，false 格式不正确
	 */
	boolean isTcxFile(FileImporter.ImportItem item)
	{
		File file = item.getFile();
		Uri uri = item.getUri();
		String mimeType = item.getMimeType();

		if (!this.isTcx &&
				mimeType != null)
			// The MIME type is available.
			this.isTcx = mimeType.equalsIgnoreCase("application/tcx+xml");

		if (!this.isTcx &&
				uri != null)
		{
			// The URI is available.
			String extension = AppUtils.getFileExtension(uri.toString());

			if (extension != null)
				// The extension is available.
				this.isTcx = extension.equalsIgnoreCase("tcx");
		}

		if (!this.isTcx &&
				file != null)
		{
			// The file path is available.
			String extension = AppUtils.getFileExtension(file.getAbsolutePath());

			if (extension != null)
				// The extension is available.
				this.isTcx = extension.equalsIgnoreCase("tcx");
		}

		// Parsing needs a real file, so an item with only a URI stops after the extension check.
		if (!this.isTcx &&
				file != null)
		{
			// The file is available.
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			try
			{
				this.parseFailed = false;
				this.saxParser = parserFactory.newSAXParser();
				this.saxParser.parse(file, new TcxHandler());
			}
			catch (SAXException | ParserConfigurationException | IOException exception)
			{
				error(exception);
			}

			this.saxParser = null;

			// Any parse error overrides a match found earlier in the same parse, so a file whose
			// root is TrainingCenterDatabase but which later fails to parse is rejected.
			if (this.parseFailed)
				this.isTcx = false;
		}

		return this.isTcx;
	}

	private SAXParser saxParser;

	private boolean parseFailed;

	private boolean isTcx;

	private final class TcxHandler extends DefaultHandler
	{
		@Override
		public void error(SAXParseException exception)
		{
			TcxTypeChecker.this.error(exception);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (qName.equalsIgnoreCase("TrainingCenterDatabase"))
				TcxTypeChecker.this.isTcx = true;
		}
	}

	/**
	 * Reached both from recoverable handler errors and from exceptions thrown out of parse.
	 */
	private void error(Exception exception)
	{
		ApplicationLog.logFormatted("ImportTCXTypeCheck parseErrorOccurred",
				"exception, %s", exception.toString());

		this.parseFailed = true;
	}
}
