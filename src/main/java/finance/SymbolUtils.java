/*
 * Converts stock symbols to the HKG: form used by the news search.
 */
package finance;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SymbolUtils {

	public static Map<String, String> names = new HashMap<String, String>();
	private static DateFormat f = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
	private static DateFormat f1 = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
	static {
		f.setTimeZone(TimeZone.getTimeZone("GMT+9"));
	}

	public static String toHkgSymbol(String s) {
		// Cuts at the last dot, so 0700.HK becomes HKG:0700; a symbol without a dot is prefixed
		// whole.
		int x = s.lastIndexOf(".");
		if (x > -1)
			return "HKG:" + s.substring(0, x);
		return "HKG:" + s;
	}
}
