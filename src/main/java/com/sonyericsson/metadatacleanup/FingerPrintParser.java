/*
 * SAX handler that collects the text found inside FP_BLOCK elements into one fingerprint string
 * for a single file. At the end of the document it passes the file name and fingerprint to the
 * MetaDataCleanup singleton to start a download. If no usable fingerprint was found, it sends an
 * incorrect-file result for that file instead. Text from several FP_BLOCK elements is joined
 * together.
 */
package com.sonyericsson.metadatacleanup;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FingerPrintParser extends DefaultHandler {
    /**
     * True only between the start and end of an FP_BLOCK element, so characters outside it are
     * ignored.
     */
    boolean fpTag = false;
    String fingerPrint = null;
    private final String fileName;

    FingerPrintParser(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (localName.equals("FP_BLOCK")) {
            fpTag = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("FP_BLOCK")) {
            fpTag = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // A fingerprint made only of whitespace counts as missing, the same as null.
        if (fingerPrint != null && !fingerPrint.trim().equals("")) {
            MetaDataCleanup.getInstance().startDownload(fileName, fingerPrint);
        } else {
            MetaDataCleanup.getInstance().sendResult(fileName, MetaDataPublicIdListener.RESULT_STRING_INCORRECT_FILE, null, null,
                    null);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (fpTag) {
            // The text may come in several chunks: each is added to those before it.
            String chunk = new String(ch, start, length);
            fingerPrint = fingerPrint == null ? chunk : fingerPrint + chunk;
            if (Config.DEBUG) {
                Log.d(Config.TAG, "fingerPrint :: " + fingerPrint);
            }
        }
    }
}
