// Stand-in for the meter maker's field helpers (not served anywhere); written from BluetoothMeterService's calls.
package ca.galsaren.meter;

import java.util.ArrayList;
import java.util.List;

final class FieldCodec {

	private FieldCodec() {
	}

	/** Cuts fixed-width fields off the front of text; a field the text does not fill is left out, with all after it. */
	static String[] splitFields(String text, int[] widths) {
		List<String> fields = new ArrayList<String>(widths.length);
		int start = 0;
		for (int width : widths) {
			if (start + width > text.length()) break;
			fields.add(text.substring(start, start + width));
			start += width;
		}
		return fields.toArray(new String[fields.size()]);
	}

	/** A decimal field, blanks allowed around it; anything else reads as 0. */
	static int toInt(String field) {
		try {
			return Integer.parseInt(field.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Lines of a print block end in CR LF, and so does the block. */
	static String formatBlock(String text) {
		String block = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
		return block.endsWith("\r\n") ? block : block + "\r\n";
	}
}
