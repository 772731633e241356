/*
 * Turns a batch API XML response into a list of YoutubeEntry objects using a pull parser. parse
 * moves to the root feed element and passes the parser to readFeed, which calls readEntry for each
 * entry; readEntry hands each child element to a reader that builds the status, access control,
 * media group or app control object. Each reader starts on its element's start tag and returns
 * with the parser on the matching end tag, so the enclosing loop resumes at the next sibling, and
 * unrecognized elements are consumed by skip.
 */
package com.obtazo.reels.model.youtube;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YoutubeBatchApiResponseXmlParser {

	/**
	 * Passed to require as the namespace, where null accepts any namespace.
	 */
	private static final String ns = null;
	/**
	 * The lazy prefix matches the first "video:", and the id is the run of word characters and
	 * hyphens after it, e.g. "tag:x:video:ab-1" gives group 2 "ab-1".
	 */
	private final Pattern idTagPattern = Pattern.compile(".*?(video:)([\\w_-]+)?.*");
	/**
	 * Group 1 is the run after "/api/videos/", e.g. a URL ending "/api/videos/ab-1?v=2" gives
	 * "ab-1".
	 */
	private final Pattern youtubeUrlPattern = Pattern.compile(".*?\\/api\\/videos\\/([\\w_-]+)?.*");

	// Takes the video id from either a tag id ("...video:ID") or an API URL ("/api/videos/ID").
	String extractIdFromTag(String tag) {
		String result = "";
		Matcher matcher;
		if (tag.contains("http")) {
			matcher = youtubeUrlPattern.matcher(tag);
		} else {
			matcher = idTagPattern.matcher(tag);
		}
		if (matcher.matches()) {
			// In the tag pattern group 1 is the literal "video:", so the id is group 2; in the URL
			// pattern group 1 is the id itself. Text that matches neither pattern yields "".
			if (matcher.group(1).equals("video:")) result = matcher.group(2);
			else
				result = matcher.group(1);
		}
		return result;
	}

	/**
	 * The stream is closed in every case, including when parsing throws.
	 */
	public List<YoutubeEntry> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns the prefixed name, which is why
			// elements are matched as "app:control" or "yt:state".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Skips the prolog and whitespace to the root start tag, which readFeed requires to be
			// "feed".
			parser.nextTag();
			return readFeed(parser);
		} finally {
			in.close();
		}
	}

	private YoutubeAppControl readAppControl(XmlPullParser parser) throws XmlPullParserException, IOException {
		YoutubeYtState ytState = null;
		parser.require(XmlPullParser.START_TAG, ns, "app:control");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			if (name.equals("yt:state")) {
				ytState = readYtState(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, ns, "app:control");
		return new YoutubeAppControl(ytState);
	}

	/**
	 * Reads only the attributes; nextTag then expects the end tag, with at most whitespace before
	 * it, or the parser throws.
	 */
	private YoutubeBatchStatus readBatchStatus(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "batch:status");
		final String code = parser.getAttributeValue(null, "code");
		final String reason = parser.getAttributeValue(null, "reason");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "batch:status");
		return new YoutubeBatchStatus(code, reason);
	}

	/**
	 * Missing children leave their value null, and a repeated child overwrites the earlier one.
	 * Access controls accumulate in document order in a list that is never null. The loop stops on
	 * the entry's own end tag.
	 */
	private YoutubeEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "entry");
		String id = null;
		final List<YoutubeYtAccessControl> youtubeAccessControls = new ArrayList<YoutubeYtAccessControl>();
		YoutubeBatchStatus status = null;
		YoutubeMediaGroup group = null;
		YoutubeAppControl appControl = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			if (name.equals("id")) {
				id = readId(parser);
			} else if (name.equals("app:control")) {
				appControl = readAppControl(parser);
			} else if (name.equals("yt:accessControl")) {
				youtubeAccessControls.add(readYtAccessControl(parser));
			} else if (name.equals("batch:status")) {
				status = readBatchStatus(parser);
			} else if (name.equals("media:group")) {
				group = readMediaGroup(parser);
			} else {
				skip(parser);
			}
		}
		return new YoutubeEntry(id, youtubeAccessControls, status, group, appControl);
	}

	private List<YoutubeEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		final List<YoutubeEntry> entries = new ArrayList<YoutubeEntry>();
		parser.require(XmlPullParser.START_TAG, ns, "feed");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			if (name.equals("entry")) {
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, ns, "feed");
		return entries;
	}

	private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "id");
		final String id = readText(parser);
		final String videoId = extractIdFromTag(id);
		parser.require(XmlPullParser.END_TAG, ns, "id");
		return videoId;
	}

	private YoutubeMediaGroup readMediaGroup(XmlPullParser parser) throws IOException, XmlPullParserException {
		YoutubeMediaRating rating = null;
		YoutubeMediaRestriction restriction = null;
		parser.require(XmlPullParser.START_TAG, ns, "media:group");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			if (name.equals("media:rating")) {
				rating = readMediaRating(parser);
			} else if (name.equals("media:restriction")) {
				restriction = readMediaRestriction(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, ns, "media:group");
		return new YoutubeMediaGroup(rating, restriction);
	}

	private YoutubeMediaRating readMediaRating(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "media:rating");
		String scheme = parser.getAttributeValue(null, "scheme");
		String country = parser.getAttributeValue(null, "country");
		// The text must be a decimal long; an empty element gives "" from readText, and parseLong
		// then throws NumberFormatException.
		long value = Long.parseLong(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "media:rating");
		return new YoutubeMediaRating(scheme, country, value);
	}

	private YoutubeMediaRestriction readMediaRestriction(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "media:restriction");
		String type = parser.getAttributeValue(null, "type");
		String relationship = parser.getAttributeValue(null, "relationship");
		// The whole text is kept as one string; YoutubeEntry searches it by substring.
		String contries = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "media:restriction");
		return new YoutubeMediaRestriction(type, relationship, contries);
	}

	/**
	 * If the next event is text, that text is returned and nextTag moves to the end tag. For an
	 * empty element, next already lands on the end tag and "" is returned. Either way, callers can
	 * require the end tag immediately afterward.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private YoutubeYtAccessControl readYtAccessControl(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "yt:accessControl");
		final String action = parser.getAttributeValue(null, "action");
		final String permission = parser.getAttributeValue(null, "permission");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "yt:accessControl");
		return new YoutubeYtAccessControl(action, permission);
	}

	private YoutubeYtState readYtState(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "yt:state");
		String name = parser.getAttributeValue(null, "name");
		String reasonCode = parser.getAttributeValue(null, "reasonCode");
		final String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "yt:state");
		return new YoutubeYtState(name, reasonCode, value);
	}

	/**
	 * Consumes the current element and all of its descendants by counting depth, leaving the
	 * parser on its end tag. For example, with <a><b/></a>, <b> raises the depth to 2, </b> lowers
	 * it to 1, and </a> lowers it to 0. Text events leave the depth unchanged.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IOException("Tag parsing error. Should be a START_TAG");
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
			}
		}
	}

}
