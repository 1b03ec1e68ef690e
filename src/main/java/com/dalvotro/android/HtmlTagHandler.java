package com.dalvotro.android;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.LinkedList;

/**
 * Renders the list tags Html.fromHtml ignores: each li goes on its own line, starting with "• "
 * inside ul and with "1. ", "2. ", ... inside ol. Extra newlines are collapsed later by
 * HtmlUtils.singlizeNewLines.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /** One entry per open list, innermost first: 0 for ul, else the next number of an ol. */
    private final LinkedList<Integer> lists = new LinkedList<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ul") ? 0 : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                newLine(output);
                Integer number = lists.peek();
                if (number == null || number == 0) {
                    output.append("\u2022 ");
                } else {
                    output.append(number + ". ");
                    lists.set(0, number + 1);
                }
            } else {
                newLine(output);
            }
        }
    }

    private static void newLine(Editable output) {
        // No newline at the very start, so a leading list does not begin with an empty line.
        if (output.length() > 0) {
            output.append('\n');
        }
    }
}
