/*
 * Adds, detects and removes a quick-comment token (qcts) inside a short HTML string. The token
 * counts only as a whole entry: the character before it must be '>', ',', '.' or a space (or it
 * starts the string), and the character after must be '<', ',', '.' or a space (or it ends the
 * string); removeQC also accepts a newline on either side. addQC and removeQC clean the input
 * through the two HtmlUtils calls first and wrap what they return in <html> tags.
 */
package com.dalvotro.reporter;

import com.dalvotro.main.HtmlUtils;

public class QuickCommentUtils {

    /**
     * Scans each occurrence in turn, resuming after it when a boundary check fails. For example,
     * with qcts "QC", "<html>Roof, QCX</html>" is rejected because 'X' follows, while "<html>Roof,
     * QC</html>" passes, with ' ' before and '<' after.
     */
    static public boolean containsQC(String html, String qcts) {
        int pos = 0;
        int found;
        while (true) {
            found = html.indexOf(qcts, pos);
            if (-1 == found) {
                return false;
            }
            pos = found + qcts.length();
            if (found > 0) {
                if (!org.apache.commons.lang3.StringUtils.containsOnly(
                        html.substring(found - 1, found), ">,. ")) {
                    continue;
                }
            }
            if ((found + qcts.length()) >= html.length()) {
                return true;
            }
            if ((org.apache.commons.lang3.StringUtils.containsOnly(html.
                    substring(found + qcts.length(), (found + qcts.length()) + 1),
                    "<,. "))) {
                return true;
            }
        }
    }

    static public String addQC(String html, String qcts) {

        html = HtmlUtils.trimHeadAndTail(html);
        html = HtmlUtils.androidClean(html);
        // A trailing ',' or '.' already separates entries, so only a space is added; an empty
        // string takes the token alone; anything else gets ", " before the token.
        if (html.endsWith(",") || html.endsWith(".")) {
            html += " ";
            html += qcts;
        } else if (html.length() == 0) {
            html = qcts;
        } else {
            html += ", ";
            html += qcts;
        }
        html = "<html>" + html + "</html>";

        return html;
    }

    static public String removeQC(String html, String qcts) {
        int pos = 0;
        int found;
        html = HtmlUtils.trimHeadAndTail(html);
        html = HtmlUtils.androidClean(html);
        // When no whole-token occurrence exists, the cleaned string is returned without the <html>
        // wrapper.
        while (true) {
            found = html.indexOf(qcts, pos);
            if (-1 == found) {
                return html;
            }
            pos = found + qcts.length();
            if (found > 0) {
                if (!org.apache.commons.lang3.StringUtils.containsOnly(
                        html.substring(found - 1, found), ">,. \n")) {
                    continue;
                }
            }
            if ((found + qcts.length()) >= html.length()) {
                break;
            }
            if ((org.apache.commons.lang3.StringUtils.containsOnly(html.
                    substring(found + qcts.length(), (found + qcts.length()) + 1),
                    "<,. \n"))) {
                break;
            }
        }
        String l = html.substring(0, found);
        String r = html.substring(found + qcts.length());
        // Drops one separator next to the token, preferring the one after it: "A, QC, B" becomes
        // "A, B", and "A, QC" becomes "A".
        if (org.apache.commons.lang3.StringUtils.startsWith(r, ", ")) {
            r = r.substring(2);
        } else if (org.apache.commons.lang3.StringUtils.endsWith(l, ", ")) {
            l = org.apache.commons.lang3.StringUtils.left(l, l.length() - 2);
        }
        html = "<html>" + l + r + "</html>";
        return html;
    }

}
