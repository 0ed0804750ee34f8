/*
 * Reads a small XML service document from a stream with a pull parser and keeps the text of its
 * allowed and url elements in fields on this instance. parse walks every event and hands each
 * start tag to parseTag, which reads the event right after it. On success it returns this same
 * object, so the getters can be read from the result. On a parse or read error it logs and returns
 * null, but any field already set stays set. Fields are never reset, so a second parse keeps
 * values the new input does not supply.
 */
package com.sonyericsson.androidapp.fbmusiclike.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/***
<pre>
  <?xml version="1.0" encoding="UTF-8"?>
  <service>
      <allowed>true</allowed>
      <url>...</url>
  </service>
</pre>
 */
public class TrackIdServiceInfoParser {

    private static final String TAG_ALLOWED = "allowed";

    private static final String TAG_URL = "url";

    /**
     * Stays false until an allowed element whose first child event is text is seen.
     */
    private boolean mIsAllowed;

    private String mUrl;

    public boolean isAllowed() {
        return mIsAllowed;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Parses the XML input. See detail in {@link TrackIdServiceInfoParser}
     * @param in
     *            Input stream from TrackId response.
     * @return Parsed this TrackIdServiceInfoParser instance or null on error.
     */
    public TrackIdServiceInfoParser parse(InputStream in) {
        TrackIdServiceInfoParser result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(in, "UTF-8"));

            // The loop starts with next(), so the START_DOCUMENT event is passed over.
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType) {
                    parseTag(parser);
                }
                eventType = parser.next();
            }
            result = this;
        } catch (XmlPullParserException e) {
            LogUtils.logE("Parse error: " + e.getMessage());
        } catch (IOException e) {
            LogUtils.logE("Can't read input: " + e.getMessage());
        }
        return result;
    }

    private void parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tagName = parser.getName();
        if (TAG_ALLOWED.equals(tagName)) {
            // parseTag advances the parser itself. An empty element such as <allowed/> gives
            // END_TAG here, and the field is left unchanged.
            int ret = parser.next();
            if (XmlPullParser.TEXT == ret) {
                String allowed = parser.getText();
                // parseBoolean gives true only for "true" in any letter case. Any other text,
                // including "yes" or " true" with spaces, gives false.
                mIsAllowed = Boolean.parseBoolean(allowed);
            }

        } else if (TAG_URL.equals(tagName)) {
            int ret = parser.next();
            if (XmlPullParser.TEXT == ret) {
                // The text is stored as it is, without trimming.
                mUrl = parser.getText();
            }
        }
    }

}
