package com.sonyericsson.metadatacleanup;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FingerPrintParser extends DefaultHandler {
    boolean fpTag = false;
    String fingerPrint = null;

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
        if (fingerPrint != null && !fingerPrint.trim().equals("")) {
            MetaDataCleanup.getInstance().startDownload(fingerPrint);
        } else {
            MetaDataCleanup.getInstance().sendResult("Music file missing or corrupted", null, null,
                    null);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (fpTag) {
            fingerPrint = new String(ch, start, length);
            if (Config.DEBUG) {
                Log.d(Config.TAG, "fingerPrint :: " + fingerPrint);
            }
        }
    }
}
