/*
 * JAXB adapter that converts Date values to and from ISO 8601 text with an offset.
 */
package components.base.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeAdapter extends XmlAdapter<String, Date> {

	//	ISO 8601 with the offset, as GNU date reads it
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	@Override
	public String marshal(Date date) throws Exception {
		// A new SimpleDateFormat is made on each call because instances aren't thread-safe; XXX
		// writes Z for a zero offset.
		return new SimpleDateFormat(FORMAT).format(date);
	}

	@Override
	public Date unmarshal(String text) throws Exception {
		// Throws ParseException when the text doesn't fit the format.
		return new SimpleDateFormat(FORMAT).parse(text);
	}
}
