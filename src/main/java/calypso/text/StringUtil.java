/*
 * Small string helpers built on concatenation and StringBuilder.
 */
package calypso.text;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {
    public static String concatWithValue(String prefix, Fragment value, String suffix) {
        // The Fragment is converted with its toString, and a null reference becomes the text
        // "null".
        return prefix + value + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Appends to the caller's builder and returns its whole content, so any earlier text in the
     * builder is included.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(value);
        
        return builder;
    }
}
