// Stand-in for EmojiTextView's EmojiHandler: decodeJava unescapes Java escapes (unicode, newline...) with commons-lang 2.6; never throws.
package may.will.emojitextview;

import org.apache.commons.lang.StringEscapeUtils;

public final class EmojiHandler {

	private EmojiHandler() {
	}

	/** The unescaped text, or the input itself when it cannot be unescaped. */
	public static String decodeJava(String text) {
		if (text == null)
			return null;
		try {
			return StringEscapeUtils.unescapeJava(text);
		} catch (RuntimeException e) {
			return text;
		}
	}
}
