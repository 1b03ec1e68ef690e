/*
 * Regex and string edits that strip, trim and merge HTML fragments, plus wrappers around Android's
 * Html.fromHtml. Most cleaners return null or empty input unchanged and otherwise remove the
 * matches of one precompiled pattern. cleanTags and cleanUnsupported first run returnTrim so that
 * tags split across lines are joined before matching. trimHeadAndTail cuts a full document down to
 * its body text and is reused by appendToHTML and addToHeadHTML before they insert one document
 * into another.
 */
package com.dalvotro.main;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.dalvotro.android.HtmlTagHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * Matches opening or closing span tags with any attributes, so the text they wrap stays.
     */
    private static final Pattern REMOVE_SPANS = Pattern.compile("<\\s*\\/?\\s*span\\s*.*?>");
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");
    private static final Pattern CLEAN_TAGS = Pattern.compile("<\\s*\\/?\\s*html\\s*.*?>|<\\s*\\/?\\s*head\\s*.*?>|<\\s*\\/?\\s*body\\s*.*?>|\\r|\\n");
    /**
     * Strips a whitespace run at the very start or the very end of the string.
     */
    private static final Pattern TRIM = Pattern.compile("\\A^(\\s*[ \\t\\r\\n])|(?:(\\s*[ \\t\\r\\n]))\\Z");
    /**
     * Turns a newline, together with a <br> right before or after it, into a single <br>:
     * "a<br>\nb" and "a\nb" both become "a<br>b".
     */
    private static final Pattern STRIPANDBR = Pattern.compile("(?:<br>\\s*)\\n|(?:\n\\s*)<br>|\\n");
    private static final Pattern UNSUPPORTED = Pattern.compile("<\\s*\\/?\\s*td\\s*.*?>|<\\s*\\/?\\s*tr\\s*.*?>|<\\s*\\/?\\s*td\\s*.*?>|<\\s*\\/?\\s*th\\s*.*?>|<\\s*\\/?\\s*img\\s*.*?>");
    private static final Pattern ANDROID_CLEAN = Pattern.compile("\\n|\\r|<\\s*\\/?\\s*div\\s*.*?>");
    private static final Pattern PDF_CLEAN = Pattern.compile("<\\s*\\/?\\s*span\\s*.*?>|\\n|\\r|<\\s*\\/?\\s*div\\s*.*?>|<\\s*\\/?\\s*td\\s*.*?>|<\\s*\\/?\\s*tr\\s*.*?>|<\\s*\\/?\\s*td\\s*.*?>|<\\s*\\/?\\s*th\\s*.*?>|<\\s*\\/?\\s*p\\s*.*?>");
    /**
     * Group 2 holds the value of the first id="..." attribute in the text.
     */
    private static final Pattern ID_TAGS = Pattern.compile("(.*?)id=\"(.*?)\"");

    /**
     * Reduces a document to its body with trimHeadAndTail, then drops span, div, paragraph, table
     * row and cell tags and all line breaks, keeping their text; the input must not be null.
     */
    public static String removeUnsupportedPDFTags(String str) {
        String newstring = trimHeadAndTail(str);
        Matcher m = PDF_CLEAN.matcher(newstring);
        return m.replaceAll("");
    }

    /**
     * Trims both ends and removes each newline that is followed by whitespace, along with that
     * whitespace: "a\n  b" becomes "ab", while "a\nb" is left as is.
     */
    public static String returnTrim(String source) {
        return source.trim().replaceAll("\n\\s+", "");
    }

    public static String removeTags(String string) {
        if (string != null && string.length() != 0) {
            // Tags are removed only after cleanTags has deleted every newline, since the
            // non-greedy pattern cannot match a tag that spans lines.
            string = cleanTags(trimHeadAndTail(string));
            // remove the remaining tags
            string = REMOVE_TAGS.matcher(string).replaceAll("");

        }
        return string;
    }

    public static String removeSpans(String string) {
        if (string != null && string.length() != 0) {
            string = REMOVE_SPANS.matcher(string).replaceAll("");
        }
        return string;
    }

    public static String androidClean(String htmlstring) {
        if (htmlstring != null && htmlstring.length() != 0) {
            htmlstring = ANDROID_CLEAN.matcher(htmlstring).replaceAll("");
        }
        return htmlstring;
    }

    public static String cleanTags(String htmlstring) {
        if (htmlstring != null && htmlstring.length() != 0) {
            htmlstring = returnTrim(htmlstring);
            htmlstring = CLEAN_TAGS.matcher(htmlstring).replaceAll("");
            htmlstring = TRIM.matcher(htmlstring).replaceAll("");
            htmlstring = htmlstring.replaceAll("<\\!\\-\\-StartFragment\\-\\->", "");
            htmlstring = htmlstring.replaceAll("<\\!\\-\\-EndFragment\\-\\->", "");
            // For <p class="a" id="b">, the greedy first group reaches the last attribute, so one
            // pass gives <p class="a" > and the next gives <p  >.
            String r = "<([^>]*)(?:class|id)\\s*=\\s*(?:'[^']*'|\"[^\"]*\"|[^\\s>]+)([^>]*)>";
            int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;  // case-insensitive, Unicode-aware matching
            Pattern p = Pattern.compile(r, flags);
            htmlstring = p.matcher(htmlstring).replaceAll("<$1$2>");  // each pass strips one class/id attribute per tag
            htmlstring = p.matcher(htmlstring).replaceAll("<$1$2>");  // second pass catches a tag carrying both
        }
        return htmlstring;
    }

    public static String cleanUnsupported(String string) {
        if (string != null && string.length() != 0) {
            string = returnTrim(string);
            string = UNSUPPORTED.matcher(string).replaceAll("");
            string = TRIM.matcher(string).replaceAll("");
        }
        return string;
    }

    public static String nlToBR(String string) {
        if (string != null && string.length() != 0) {
            string = STRIPANDBR.matcher(string).replaceAll("<br>");
        }
        return string;
    }

    /**
     * Returns only the first id value, such as "x" for <div id="x">; a non-empty string without
     * one gives null, while null or empty input is returned as is.
     */
    public static String getIDAttribute(String string) {
        if (string != null && string.length() != 0) {
            Matcher m = ID_TAGS.matcher(string);
            Boolean itsFound = false;
            if (m.find()) {
                string = string.substring(m.start(2), m.end(2));
                itsFound = true;
            }
            if (!itsFound) {
                string = null;
            }
        }
        return string;
    }

    /**
     * Each step cuts at the first exact, case-sensitive tag, so a tag with attributes such as
     * <body class="c"> is not found. The body and title cuts keep only the inner text:
     * "<html><head><title>T</title></head><body>B</body></html>" gives "B", and the same document
     * without a body gives "T". Only the <head> tag itself is removed, but everything from </head>
     * on is dropped.
     */
    public static String trimHeadAndTail(String htmlstring) {
        StringBuilder sb = new StringBuilder(htmlstring);
        int index = sb.indexOf("<body>");
        if (-1 != index) {
            sb.replace(0, index + "<body>".length(), "");
        }
        index = sb.indexOf("</body>");
        if (-1 != index) {
            sb.delete(index, sb.length());
        }
        index = sb.indexOf("<title>");
        if (-1 != index) {
            sb.replace(0, index + "<title>".length(), "");
        }
        index = sb.indexOf("</title>");
        if (-1 != index) {
            sb.delete(index, sb.length());
        }
        index = sb.indexOf("<html>");
        if (-1 != index) {
            sb.replace(0, index + "<html>".length(), "");
        }
        index = sb.indexOf("</html>");
        if (-1 != index) {
            sb.delete(index, sb.length());
        }
        index = sb.indexOf("<head>");
        if (-1 != index) {
            sb.replace(index, index + "<head>".length(), "");
        }
        index = sb.indexOf("</head>");
        if (-1 != index) {
            sb.delete(index, sb.length());
        }
        return sb.toString().trim();
    }

    /**
     * Inserts the body of htmlstring before </body>, or before </html> if there is no body close,
     * or at the end when neither exists.
     */
    public static String appendToHTML(String htmlbody, String htmlstring) {
        StringBuilder sb = new StringBuilder(htmlbody);
        String s = HtmlUtils.trimHeadAndTail(htmlstring);
        int index = sb.indexOf("</body>");
        if (-1 == index) {
            index = sb.indexOf("</html>");
        }
        if (-1 == index) {
            sb.append(s);
        } else {
            sb.insert(index, s);
        }
        return sb.toString();
    }

    /**
     * Inserts the body of htmlstring right after <body>, else right after <html>, else at the very
     * start.
     */
    public static String addToHeadHTML(String htmlbody, String htmlstring) {
        StringBuilder sb = new StringBuilder(htmlbody);
        String s = HtmlUtils.trimHeadAndTail(htmlstring);
        int index = sb.indexOf("<body>");
        if (-1 == index) {
            index = sb.indexOf("<html>");
        }
        if (-1 == index) {
            sb.insert(0, s);
        } else {
            // <body> and <html> are both six characters long, so this offset lands right after
            // whichever tag was found.
            sb.insert(index + "<body>".length(), s);
        }
        return sb.toString();
    }

    /**
     * Parses with no image getter and a new HtmlTagHandler, then collapses repeated newlines.
     */
    public static Spanned fromHtml(String source) {
        Spanned s = Html.fromHtml(source, null, new HtmlTagHandler());
        return singlizeNewLines(s);
    }

    public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        Spanned s = Html.fromHtml(source, imageGetter, tagHandler);
        return singlizeNewLines(s);
    }

    public static Spanned singlizeNewLines(Spanned s) {
        // collapses runs of newlines into a single newline, keeping the spans
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        // Walking backwards means a deletion only shifts characters already visited; "a\n\n\nb"
        // loses two newlines and becomes "a\nb".
        for (int i = ssb.length() - 1; i > 0; i--) {
            if (ssb.charAt(i) == '\n' && ssb.charAt(i - 1) == '\n') {
                ssb = ssb.delete(i, i + 1);
            }
        }

        return ssb;
    }
}
