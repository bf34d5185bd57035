package unnamed;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CS key database: {@code <build id="n">} elements holding
 * {@code <key name=".." id=".." offset=".." length=".."/>} entries (offset and length in 16-bit
 * words of the CS block). Returns the keys of the given build; build id 0 takes the first build.
 */
public class CsKeyParser {
	/** A database put on the storage replaces the shipped R.raw.cskey_db. */
	public static String DB_PATH = Environment.getExternalStorageDirectory() + "/cskey_db.xml";

	public List<FirmwareSection> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<FirmwareSection> keys = new ArrayList<>();
		boolean inBuild = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "build".equals(parser.getName())) {
				inBuild = buildId == 0 || Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
			} else if (event == XmlPullParser.START_TAG && inBuild && "key".equals(parser.getName())) {
				keys.add(new FirmwareSection(parser.getAttributeValue(null, "name"),
						Integer.parseInt(parser.getAttributeValue(null, "id")),
						Integer.parseInt(parser.getAttributeValue(null, "offset")),
						Integer.parseInt(parser.getAttributeValue(null, "length"))));
			} else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName()) && inBuild) {
				break;
			}
		}
		return keys;
	}
}
