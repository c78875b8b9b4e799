/*
 * Static string helpers for shortening with a marker, capitalizing the first code point and
 * removing accents. The abbreviate methods all funnel into abbreviateWithOffset, which may call
 * itself through abbreviateWithMarker. Null and empty inputs are handled by isEmpty and length
 * instead of throwing.
 */
package app.text.strings;

import java.text.Normalizer;
import java.util.regex.Pattern;

/** String helpers for abbreviating, capitalizing and stripping accents. */
public abstract class StringHelper {

    public static String abbreviate(String str, int value) {
        // Example: abbreviate("Hello World", 8) gives "Hello...", five kept characters plus the
        // three-character marker.
        return abbreviateWithOffset(str, "...", 0, value);
    }
    public static String abbreviateWithMarker(String str, String abbrevMarker, int value) {
        return abbreviateWithOffset(str, abbrevMarker, 0, value);
    }

    public static String abbreviateWithOffset(String str, String abbrevMarker, int offset, int value) {

        if(isEmpty(str) && isEmpty(abbrevMarker)) {
            return str;
        }

        // An empty marker means plain truncation: "abcdef" with width 3 gives "abc"; with width 0
        // or less the next check returns str unchanged.
        if(isNotEmpty(str) && "".equals(abbrevMarker) && value > 0) {
            return str.substring(0, Math.min(value, str.length()));
        }

        if(isEmpty(str) || isEmpty(abbrevMarker)) {
            return str;
        }

        // The width must leave room for the marker and at least one character, so with "..." the
        // minimum is 4.
        if(value < (abbrevMarker.length()+1)) {
            throw new IllegalArgumentException(String
                    .format("Minimum abbreviation width is %d", abbrevMarker.length()+1));
        }

        if(str.length() <= value) {
            return str;
        }

        if(offset > str.length()) {
            offset = str.length();
        }

        // Moves offset left so the tail from offset still fills the width. Example: length 15,
        // offset 10, width 10 with "...": 5 is less than 7, so offset becomes 8 and the result is
        // "...ijklmno" for "abcdefghijklmno".
        if((str.length() - offset) < (value - abbrevMarker.length())) {
            offset = str.length() - (value - abbrevMarker.length());
        }

        // An offset this close to the start gives no gain from a leading marker, so only the end
        // is cut.
        if(offset <= abbrevMarker.length()+1) {
            return str.substring(0, value - abbrevMarker.length()) + abbrevMarker;
        }

        if (value < abbrevMarker.length()+abbrevMarker.length()+1) {
            throw new IllegalArgumentException(String
                    .format("Minimum abbreviation width with offset is %d", abbrevMarker.length()+abbrevMarker.length()+1));
        }

        if((value+offset-abbrevMarker.length()) < str.length()) {
            // Markers on both ends: "abcdefghijklmno", offset 5, width 10 recurses on "fghijklmno"
            // with width 7, giving "...fghi...".
            return abbrevMarker + abbreviateWithMarker(str.substring(offset), abbrevMarker, value-abbrevMarker.length());
        } else {
            return abbrevMarker + str.substring(str.length()-(value-abbrevMarker.length()));
        }
    }

    public static String capitalize(String str) {
        int strLen = length(str);
        if (strLen == 0) {
            return str;
        }

        // Works on code points, so a first letter outside the BMP, stored as two chars, is changed
        // as one character.
        int firstCodepoint = str.codePointAt(0);
        int newCodePoint = Character.toTitleCase(firstCodepoint);

        if (firstCodepoint == newCodePoint)
            return str;

        // Sized by char count, which is never less than the code point count, so the array cannot
        // overflow; only outOffset entries are used.
        int newCodePoints[] = new int[strLen];
        int outOffset = 0;

        newCodePoints[outOffset++] = newCodePoint;
        for (int inOffset = Character.charCount(firstCodepoint);
             inOffset < strLen;) {
            int codepoint = str.codePointAt(inOffset);
            newCodePoints[outOffset++] = codepoint;
            inOffset += Character.charCount(codepoint);
        }
        return new String(newCodePoints, 0, outOffset);
    }

    private static void replaceStrokedLetters(StringBuilder sb) {

        for (int k = 0; k < sb.length(); k += 1) {
            // NFD does not split stroked L into a base letter and a combining mark, so it is
            // swapped by hand; one char is replaced by one, so k stays aligned.
            if (sb.charAt(k) == 'Ł') {
                sb.deleteCharAt(k);
                sb.insert(k, 'L');
            } else if (sb.charAt(k) == 'ł') {
                sb.deleteCharAt(k);
                sb.insert(k, 'l');
            }
        }
    }

    public static boolean isEmpty(CharSequence cs ) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static int length(CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }

    public static String stripAccents(String strProcess ) {
        if (strProcess == null)
            return null;

        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

        StringBuilder decomposedStr = new StringBuilder(Normalizer.normalize(strProcess, Normalizer.Form.NFD));

        replaceStrokedLetters(decomposedStr);

        // Example: "Łódź" becomes "Lodz" after NFD splits off the acute marks, the stroke swap and
        // mark removal.
        return pattern.matcher(decomposedStr).replaceAll("");
    }
}
