/*
 * Feeds one batch response with eight entries to YoutubeBatchApiResponseXmlParser and checks the
 * id and availability it reads for each. Every entry has a title containing a nested element, and
 * the feed has a title of its own, so the parser must get past these without losing its place
 * among entries. Entries come back in document order.
 */
package com.obtazo.reels.model.youtube;

import static org.junit.Assert.assertEquals;

import com.obtazo.reels.AppTestBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class YoutubeBatchApiResponseXmlParserTest extends AppTestBase {

    private static String entry(String id, String children) {
        // The nested b element inside the title checks that markup within a title neither ends the
        // entry early nor shifts the fields read after it.
        return "<entry><id>" + id + "</id><title>skipped <b>title</b></title>" + children + "</entry>";
    }

    @Test
    public void entriesAreReadAndCheckedForAvailability() throws Exception {
        String feed = "<?xml version='1.0' encoding='UTF-8'?><feed><title>batch</title>"
                + entry("tag:youtube.com,2008:video:ok_1-a", "<batch:status code='200' reason='OK'/>"
                        + "<yt:accessControl action='comment' permission='denied'/>"
                        + "<yt:accessControl action='syndicate' permission='allowed'/>"
                        + "<media:group><media:title>t</media:title><media:rating scheme='urn:other'>1</media:rating>"
                        + "<media:restriction type='country' relationship='allow'>TW</media:restriction></media:group>")
                + entry("tag:youtube.com,2008:video:noSyndicate", "<yt:accessControl action='syndicate' permission='denied'/>")
                + entry("tag:youtube.com,2008:video:ageRated", "<media:group>"
                        + "<media:rating scheme='http://gdata.youtube.com/schemas/2007#mediarating'>1</media:rating>"
                        + "</media:group>")
                + entry("http://gdata.youtube.com/feeds/api/videos/notInTW?v=2", "<media:group>"
                        + "<media:restriction type='country' relationship='deny'>JP TW</media:restriction></media:group>")
                + entry("tag:youtube.com,2008:video:restricted", "<app:control><app:draft>no</app:draft>"
                        + "<yt:state name='restricted' reasonCode='limitedSyndication'>Syndication restricted</yt:state>"
                        + "</app:control>")
                + entry("tag:youtube.com,2008:video:gone", "<batch:status code='404' reason='Not Found'/>")
                + entry("tag:youtube.com,2008:video:noType", "<media:group>"
                        + "<media:restriction relationship='deny'>TW</media:restriction></media:group>")
                + entry("tag:youtube.com,2008:video:noStateName", "<app:control><yt:state reasonCode='x'>y</yt:state></app:control>")
                + "</feed>";

        List<YoutubeEntry> entries = new YoutubeBatchApiResponseXmlParser()
                .parse(new ByteArrayInputStream(feed.getBytes("UTF-8")));
        List<String> ids = new ArrayList<String>();
        List<Boolean> available = new ArrayList<Boolean>();
        for (YoutubeEntry entry : entries) {
            ids.add(entry.getId());
            available.add(entry.isAvailable());
        }
        // An id is the text after the last colon of a tag id or, for a URL id, the path segment
        // before the query.
        assertEquals(Arrays.asList("ok_1-a", "noSyndicate", "ageRated", "notInTW", "restricted", "gone", "noType", "noStateName"), ids);
        // Only the first entry and the two with incomplete markup stay available: a restriction
        // with no type and a state with no name. A denied syndicate action, a rating in the
        // mediarating scheme, a country deny list containing TW, a restricted state and a 404
        // batch status each make a video unavailable. The first stays available despite a denied
        // comment action, a rating under another scheme and an allow list.
        assertEquals(Arrays.asList(true, false, false, false, false, false, true, true), available);
    }
}
