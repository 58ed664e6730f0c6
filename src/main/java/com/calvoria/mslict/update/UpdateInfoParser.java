/*
 * Pulls through the XML once, filling an UpdateInfo from the text of each element named version,
 * url or description, at any depth; elements with other names are skipped.
 */
package com.calvoria.mslict.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads versioninfo.xml, one element per field: version, url and description.
 */
public class UpdateInfoParser {
    public static UpdateInfo getUpdataInfo(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        // Fields whose element is missing stay null, and a repeated element keeps its last text.
        UpdateInfo info = new UpdateInfo();
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                if ("version".equals(parser.getName())) {
                    // nextText reads the element's text and leaves the parser on its end tag,
                    // which the next() call below moves past.
                    info.setVersion(parser.nextText());
                } else if ("url".equals(parser.getName())) {
                    info.setUrl(parser.nextText());
                } else if ("description".equals(parser.getName())) {
                    info.setDescription(parser.nextText());
                }
            }
            type = parser.next();
        }
        return info;
    }
}
