// Stand-in for the Earl RSS parser's com.einmalfel.earl.EarlParser (com.einmalfel:earl is not served here).
// Reads RSS 2.0 items (title, link, pubDate, description) with the platform's XmlPullParser.
package com.einmalfel.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;

public final class EarlParser {

    /** RFC 822 dates as RSS writes them, with and without the day name, zone as offset or name. */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z"};

    private EarlParser() {
    }

    /**
     * Parses an RSS document. maxItems 0 reads every item, otherwise at most that many.
     * A document whose root is not rss throws DataFormatException.
     */
    public static Feed parseOrThrow(InputStream input, int maxItems)
            throws XmlPullParserException, IOException, DataFormatException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(input, null);
        parser.nextTag();
        if (!"rss".equals(parser.getName())) {
            throw new DataFormatException("Not an RSS feed: " + parser.getName());
        }
        final List<RssItem> items = new ArrayList<>();
        RssItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    if (maxItems > 0 && items.size() >= maxItems) {
                        break;
                    }
                    item = new RssItem();
                } else if (item != null && "title".equals(name)) {
                    item.title = parser.nextText().trim();
                } else if (item != null && "link".equals(name)) {
                    item.link = parser.nextText().trim();
                } else if (item != null && "pubDate".equals(name)) {
                    item.pubDate = parseDate(parser.nextText().trim());
                } else if (item != null && "description".equals(name)) {
                    item.description = parser.nextText().trim();
                }
            } else if (parser.getEventType() == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                items.add(item);
                item = null;
            }
        }
        return new Feed() {
            @Override
            public List<? extends Item> getItems() {
                return items;
            }
        };
    }

    /** An unreadable date is null, as is a missing one. */
    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static final class RssItem implements Item {
        String title, link, description;
        Date pubDate;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getLink() {
            return link;
        }

        @Override
        public Date getPublicationDate() {
            return pubDate;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
