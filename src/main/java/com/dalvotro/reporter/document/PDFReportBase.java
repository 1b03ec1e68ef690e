/*
 * Turns report comments, written in a small subset of HTML, and their attached pictures into
 * pdfrpt layout groups for a PDF page. convertHTMLStringtoPGroup lexes the HTML and keeps a stack
 * of open tags and a stack of open lists. For each text run it derives font, size and color from
 * every open tag, then wraps the text with MakeTextLines; list items get a number or glyph marker
 * hung left of a running margin. The unit helpers turn HTML, CSS and metric sizes into points
 * relative to basefontSize, which the converter sets from the PDF's font before any percentage is
 * computed. Picture helpers compress bitmaps into pdfjet images and lay them out in rows, while
 * chopToFit and changeFont rework groups that were already built.
 */
package com.dalvotro.reporter.document;

import android.graphics.Bitmap;

import com.dalvotro.main.ColorUtils;
import com.dalvotro.main.DataURL;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.main.RomanNumeral;
import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.pdfrpt.report.PGroup;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.dalvotro.pdfrpt.report.item.Alignment;
import com.dalvotro.pdfrpt.report.item.PImage;
import com.dalvotro.pdfrpt.report.item.PSpacer;
import com.dalvotro.pdfrpt.report.item.PText;
import com.dalvotro.pdfrpt.report.item.PTextLines;
import com.dalvotro.reporter.report.Report;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;

import harmony.java.awt.Color;
import harmony.java.awt.Dimension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;

/**
 * Base for report documents; its only state is basefontSize, which every percent, em and HTML-size
 * conversion scales against.
 */
public abstract class PDFReportBase {

  /**
   * Defaults to 12 until convertHTMLStringtoPGroup replaces it with the PDF's font size, so
   * conversions made before that call use 12.
   */
  float basefontSize = 12.0f;

  /**
   * Re-encodes the bitmap in memory at quality 80 and hands the bytes to pdfjet, passing type 1
   * for PNG and 0 for anything else. If pdfjet rejects the data, the error is logged and null is
   * returned, so callers must allow for a null image.
   */
  Image bitmapToImage(SimplePDF pdf, Bitmap bm, Bitmap.CompressFormat fmt) {
    Image retval;
    ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
    bm.compress(fmt, 80, stream);
    ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
    int type = 0;
    
    if (Bitmap.CompressFormat.PNG == fmt) {
      type = 1;
    }
    
    retval = null;
    try {
      retval = new Image(pdf.getDocument(), in, type);
    }
    catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    return retval;
  }

  private void setBaseFontSize(float size) {
    this.basefontSize = size;
  }

  /**
   * Same as bitmapToImage, except the stream is taken as JPEG data as it stands (type 0) with no
   * re-encoding; a null stream gives null.
   */
  Image bitmapJPEGToImage(SimplePDF pdf, InputStream bitmapJPEG) {
    Image retval;

    if (bitmapJPEG == null) {
      retval = null;
    }
    else {
    
      int type = 0;
    
      retval = null;
      try {
        retval = new Image(pdf.getDocument(), bitmapJPEG, type);
      }
      catch (Exception ex) {
        Exceptions.printStackTrace(ex);
      }
    }
    return retval;
  }
  
  /**
   * Stacks each comment's rendered HTML and then its pictures in one vertical group, comment after
   * comment.
   */
  PGroup convertCommentstoRGroup(SimplePDF pdf, float width, Report.Comments comments) throws Exception{
    PGroup root = new PGroup();

    for(Report.Comment comment : comments) {

      String s = comment.getComment();
      PGroup g = convertHTMLStringtoPGroup(pdf, width, s);
      // append the lines of the comment
      for (ReportItem line : g.getItems()) {
        // Top is reset to 0 so that addVertical alone decides where the item lands below the
        // previous one, whatever offset it had in its own group.
        line.setTop(0);
        root.addVertical(line);
      }
      // append the pictures of the comment
      PGroup p = convertPicturestoRGroup(pdf, width, comment.getPictures());
      for (ReportItem pic : p.getItems()) {
        pic.setTop(0.0f);
        root.addVertical(pic);
      }
    }

    return root;
  }

  /**
   * Decodes the data URL's bytes into a pdfjet image, using type 1 when the Content-Type ends with
   * "png" and 0 otherwise.
   */
  Image getImageFromDataURL(SimplePDF pdf, String url) {
    DataURL dataUrl = new DataURL(url);

    byte [] data = dataUrl.getData();
    String fmt = dataUrl.getProperty("Content-Type");
    
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    
    int type = 0;

    // The Content-Type property must be present: this check runs outside the try, so a missing
    // property is not caught here.
    if (fmt.endsWith("png")) {
      type = 1;
    }
    
    Image img = null;
    try {
      img = new Image(pdf.getDocument(), in, type);
    }
    catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    
    return img;
  }

  /**
   * Maps HTML font sizes 1 to 7 onto percentages of basefontSize. At a base of 12 they give 6, 8,
   * 10, 12, 14, 18 and 24 points; for example, 63% of 12 is 7.56, which rounds to 8.
   */
  float HTMLFontSizeToPoints(int size) {
    float retval;
 
    switch (size)
    {
      case 1:
        retval = PercentToPoint(50.0f);
        break;

      case 2:
        retval = PercentToPoint(63.0f);
        break;

      case 3:
        retval = PercentToPoint(80.0f);
        break;

      case 4:
        retval = PercentToPoint(100.0f);
        break;
 

      case 5:
        retval = PercentToPoint(112.5f);
        break;
      case 6:
        retval = PercentToPoint(150.0f);
        break;
      case 7:
        retval = PercentToPoint(200.0f);
        break;

      // -1 is the sentinel that sizeToPoint tests for when a value is not an HTML size.
      default:
        retval = -1.0f;
        break;
    }

    return (retval);
  }    

  /**
   * Case-insensitive CSS keyword lookup that reuses the HTML scale, so "x-small" equals size 2 (8
   * points at base 12); any other word gives -1.
   */
  float CSSSizeKeywordToPoint(String keyword) {
    return   ((keyword.compareToIgnoreCase("xx-small") == 0 ? HTMLFontSizeToPoints(1) 
            : keyword.compareToIgnoreCase("x-small") == 0 ? HTMLFontSizeToPoints(2) 
            : keyword.compareToIgnoreCase("small") == 0 ? HTMLFontSizeToPoints(3)
            : keyword.compareToIgnoreCase("medium") == 0 ? HTMLFontSizeToPoints(4)
            : keyword.compareToIgnoreCase("large") == 0 ? HTMLFontSizeToPoints(5)
            : keyword.compareToIgnoreCase("x-large") == 0 ? HTMLFontSizeToPoints(6)
            : keyword.compareToIgnoreCase("xx-large") == 0 ? HTMLFontSizeToPoints(7)
            : -1.0f));
  }

  /**
   * Divides and then truncates, so 40 pixels gives 29, not 30, because the divisor is slightly
   * above four thirds.
   */
  int PixelToPoint(int pixle) {
    return (int) (pixle / 1.3333333730697632);
  }

  /**
   * Result is rounded to a whole point: at base 12, 112% is 13.44 and returns 13.
   */
  float PercentToPoint(float percent) {
    return Math.round((basefontSize / 100.0f) * percent);
  }

  /**
   * An em is taken as 100% of the base size, so 1.5 em at base 12 is 18.
   */
  float EMtoPoint(float em) {
    return PercentToPoint(em * 100.0f);
  }

  /**
   * 10 mm gives 28.35, which rounds to 28.
   */
  int MMToPoint(float mm) {
    // * 72.0 (DPI) / 25.4 (MM in an inch)
    return (Math.round(2.8346457f * mm));
  }
  

  /**
   * Resolves a FONT size attribute in a fixed order: a single-character HTML size, then a CSS
   * keyword, then a number with a unit suffix. The first suffix found wins, and "mm", "cm" and
   * "dm" are tested before the bare "m" so that they are not read as metres. For example, "3"
   * gives 10, "16px" gives 11 and "1.5em" gives 18 at base 12. An unparseable number falls back to
   * the default given to NumberUtils, and text with no known form yields 12.
   */
  private float sizeToPoint(String sizeAttr) {
    float size;
    String s = sizeAttr.toLowerCase();

    // first convert the HTML font sizes "1" through "7"
    if (1 == s.length()) {
      // A non-digit such as "x" parses to the default 10, which HTMLFontSizeToPoints rejects with
      // -1, so the string falls through to the keyword and unit checks.
      int i = NumberUtils.toInt(s, 10);
        size = HTMLFontSizeToPoints(i);
        if (-1.0f != size) {
          return size;
        }
    }
    
      size = CSSSizeKeywordToPoint(s);
    if (-1.0f == size) {
      int ndx = s.indexOf("px");
      if (-1 != ndx) {
        size = PixelToPoint(NumberUtils.toInt(s.substring(0, ndx), 10));
      }
      else {
        ndx = s.indexOf("pt");
        if (-1 != ndx) {
          size = NumberUtils.toInt(s.substring(0, ndx), 10);
        }
        else {
          ndx = s.indexOf("%");
          if (-1 != ndx) {
            size = PercentToPoint(NumberUtils.toFloat(s.substring(0, ndx), 100));
          }
          else {
            ndx = s.indexOf("em");
            if (-1 != ndx) {
              size = PercentToPoint(NumberUtils.toFloat(s.substring(0, ndx), 100) * 100.0f);
            }
            else {
              ndx = s.indexOf("mm");
              if (-1 != ndx) {
                // The fallback after the comma is used only when the text before the unit does not
                // parse as a float.
                size = MMToPoint(NumberUtils.toFloat(s.substring(0, ndx), (float)(127.0/30.0)));
              }
              else {
                ndx = s.indexOf("cm");
                if (-1 != ndx) {
                  size = MMToPoint(NumberUtils.toFloat(s.substring(0, ndx), (float)(127.0/30.0)) * 10.0f);
                }
                else {
                  ndx = s.indexOf("dm");
                  if (-1 != ndx) {
                    size = MMToPoint(NumberUtils.toFloat(s.substring(0, ndx), (float)(127.0/30.0)) * 100.0f);
                  }
                  else {
                    ndx = s.indexOf("m");
                    if (-1 != ndx) {
                      size = MMToPoint(NumberUtils.toFloat(s.substring(0, ndx), (float)(127.0/30.0)) * 1000.0f);
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Reached when nothing matched; 12 points is used, whatever the current base size is.
      size = (-1.0f == size) ? 12.0f: size;
    }
    return size;
   }

  /**
   * Returns one PText when the text fits in width, otherwise a wrapping PTextLines.
   */
  ReportItem MakeTextLinesOld(FontInfo font, float width, String text) {
    
    ReportItem textItem;
    
    if (font.getWidth(text) > width) {
      textItem = new PTextLines(font, width, text);
    }
    else {
      textItem = new PText(font, text);
    }
    return (textItem);
  }

  /**
   * Lays text out after whatever the group added last, so consecutive text runs in different fonts
   * continue on the same line. If the last item ends short of the left edge, as much text as fits
   * in the remaining width goes onto that line. The rest is wrapped at the full width, and each
   * resulting line becomes its own PGroup stacked below.
   */
  private void MakeTextLines(PGroup group, FontInfo font, float width, String text, Alignment align) {
    float left = 0;

    ReportItem lastAdded = group.getLastAdded();
    if (lastAdded != null) {
      left = lastAdded.getRight();
    }
    // With a width of 200 and the last item ending at 150, only 50 points are offered for the
    // first fitted line.
    if (left != 0) {
      List<String> fit = font.getLines(text,
              width - left);
      if (fit.size() != 0) {
        if (lastAdded instanceof PGroup) {
          // A line block is the group created for a list marker. All wrapped lines stay inside it,
          // the first beside the marker and the rest below it at the same left offset, so that the
          // item's text hangs to the right of its marker.
          if (((PGroup) lastAdded).isLineBlock()) {
            for (int i = 0; i < fit.size(); i++) {
              String line = fit.get(i);
              if (i == 0) {
                ((PGroup) lastAdded).addHorizontal(new PText(font, fit.get(0)),
                        align);
              }
              else {
                ((PGroup) lastAdded).addVertical(new PGroup(new ReportItem[]{new PText(
                  font, line).setLeft(left)}));
              }
              group.expandToFit(lastAdded);
            }
            return;
          }
          // In any other group only the first fitted line joins the current line; the expandToFit
          // call after it grows the outer group to cover what was appended.
          if (fit.size() > 0) {
            ((PGroup) lastAdded).addHorizontal(new PText(font, fit.get(0)),
                    align);
            group.expandToFit(lastAdded);
          }
        }
        else {
          if (fit.size() > 0) {
            group.addHorizontal(new PText(font, fit.get(0)));
          }
        }
        // Drops the characters that were already placed, using the first line's length; the
        // remainder is wrapped at full width below.
        if (fit.size() > 0) {
          text = text.substring(fit.get(0).length());
        }
      }
    }
    // Also reached with the untouched text when nothing was added yet, when the last item ends at
    // 0, or when getLines returned no lines.
    if (text.length() != 0) {
      List<String> fit = font.getLines(text, width);
      for (String line : fit) {
        group.addVertical(new PGroup(new ReportItem[]{new PText(font, line)}));
      }
    }
  }

  /**
   * Writes i in base 26 and shifts each digit onto 'A'. Thus 0 gives "A" and 25 gives "Z", but 26
   * gives "BA" because its digits are 1 and 0. Callers pass the list counter minus one, so item 1
   * shows "A"; a negative i returns null.
   */
  public static String getCharForNumber(int i) {
    String result;
    if (i < 0) {
      result = null;
    }
    else {
      String s = Integer.toString(i, 26);
      char[] characters = s.toCharArray();
      result = "";
      for (char c : characters) {
        int x = Integer.parseInt(Character.valueOf(c).toString(), 26);
        result += String.valueOf((char) (x + 65));
      }
    }
    return result;
  }

  /**
   * Entry on the open-tag and open-list stacks; extra holds list state and is set only for OL and
   * UL.
   */
  private class TagWrapper {

    public TagExtra extra = null;
    Tag tag;

    TagWrapper(Tag tag) {
      this.tag = tag;
    }

    Tag getTag() {
      return tag;
    }

    /**
     * Equality uses only the tag name, so lastIndexOf on the stacks finds the most recently opened
     * tag of the same name as an end tag.
     */
    @Override
    public boolean equals(Object obj) {

      return this.tag.getTagName().equals(((TagWrapper) obj).getTag().getTagName());
    }
  }

  private class TagExtra {
  }

  /**
   * type holds the marker style ("1", "I", "i", "A", "a", "disc", "circle", "square" or "none"),
   * and next holds the counter for the next item.
   */
  private class ListTagExtra extends TagExtra {
    public String type = "";
    public int next = 1;
  }
  
  
  /**
   * Parses the HTML in a single pass over lexer nodes. Start tags push onto tagList and adjust
   * margin, end tags pop and add spacing, and each text node is styled from the whole tagList.
   * margin is used only to place list markers. Any exception abandons the structured layout and
   * returns the string with its tags removed, as plain wrapped text.
   */
  public PGroup convertHTMLStringtoPGroup(SimplePDF pdf, float width, String s)
          throws Exception {
    ArrayList<TagWrapper> tagList = new ArrayList<TagWrapper>();
    ArrayList<TagWrapper> listList = new ArrayList<TagWrapper>();

    PGroup segment = new PGroup();
    FontInfo font = null;
    try
    {
      s = HtmlUtils.trimHeadAndTail(s);
      s = HtmlUtils.cleanTags(s);
      s = s.replace("\t", "    ");
      s = s.trim();

      // Must run before any PercentToPoint call below so that indents and heading sizes scale with
      // this PDF's font.
      setBaseFontSize(pdf.getFontInfo().getFontSize());
      
      font = new FontInfo(pdf);
      font.setFontSize(pdf.getFontInfo().getFontSize());

      float margin = 0;

      Lexer lexer = 
	new Lexer(s);
      Node node;

      while (null != (node = lexer.nextNode()))
      {

        if (node instanceof Tag) {

          Tag tag = (Tag) node;
          String name = tag.getTagName();

          if (tag.isEndTag()) {

            // Block-level closes get a vertical gap one font size high; LI and DIV closes get a
            // PSpacer with its default height instead. BR is excluded because its start tag
            // already added a spacer.
            if (tag.breaksFlow() && !("BR".equals(name))) {
              PSpacer spacer = new PSpacer();
              if (!("LI".equals(name)) && !("DIV".equals(name))) {
                spacer.setHeight(font.getFontSize());
              }
              segment.addVertical(spacer);
            }
            if ("LI".equals(name)) {
            }
            if ("OL".equals(name) ||
                    "UL".equals(name)) {
              // An end list tag with no matching open list gives -1, and remove then throws, which
              // sends the whole string to the plain-text fallback.
              int lastIndexOf = listList.lastIndexOf(new TagWrapper(tag));
              listList.remove(lastIndexOf);
              margin -= PixelToPoint(40);	// indent lists from left by 40px
            }
            if ("P".equals(name) ||
                    "BLOCKQUOTE".equals(name)) {
              margin -= PercentToPoint(112.0f);	// indent paragraphs from left by 112%
            }
            // Closing FONT resets the running font to the PDF default; the next text node rebuilds
            // its own font in any case.
            if ("FONT".equals(name)) {
              font = new FontInfo(pdf);
              font.setFontSize(pdf.getFontInfo().getFontSize());
            }

            // A stray end tag with no open match is ignored here.
            int lastIndexOf = tagList.lastIndexOf(new TagWrapper(tag));
            if (-1 != lastIndexOf) {
              tagList.remove(lastIndexOf);
            }
          } else {

            // BR adds only a spacer and is not pushed, since it has no end tag to pop it.
            if ("BR".equals(name)) {
              PSpacer spacer = new PSpacer();
              segment.addVertical(spacer);
              continue;
            }

            TagWrapper tagW = new TagWrapper(tag);
            tagList.add(tagW);

            // Each open P or BLOCKQUOTE adds 112% of the base size to margin (13 points at base
            // 12), and its end tag subtracts the same amount.
            if ("P".equals(name) ||
                    "BLOCKQUOTE".equals(name)) {
              margin += PercentToPoint(112.0f);	// indent paragraphs from left by 112%
            }
            
            // Each open list adds PixelToPoint(40), which is 29 points, so list markers nested one
            // level deeper move right by that much.
            if ("OL".equals(name) || "UL".equals(name)) {
              listList.add(tagW);
              margin += PixelToPoint(40);	// indent lists from left by 40px

              PSpacer spacer = new PSpacer();
              segment.addVertical(spacer);
              
              if ("OL".equals(name)) {
                String attr;
                tagW.extra = new ListTagExtra();
                {
                  // A start attribute that is not an integer makes parseInt throw, which triggers
                  // the plain-text fallback.
                  if (tagW.extra != null) {
                    attr = tagW.getTag().getAttribute("start");
                    if (attr != null) {
                      ((ListTagExtra) tagW.extra).next = Integer.parseInt(attr);
                    }
                    else {
                      ((ListTagExtra) tagW.extra).next = 1;
                    }
                  }
                }
                // The type attribute wins. Without it, the CSS list-style-type is read from style
                // and mapped onto the same codes, and unknown or absent styles become "1".
                // indexOfIgnoreCase returns -1 for a null style, so a list with no style attribute
                // also gets "1".
                attr = tag.getAttribute("type");
                if (attr == null) {
                  String style = tag.getAttribute("style");
                  int ndx = StringUtils.indexOfIgnoreCase(style, "list-style-type:");
                  if (-1 != ndx) {
                    // 16 is the length of "list-style-type:", so the substring starts at the
                    // value.
                    String listStyleType = style.substring(ndx + 16);
                    listStyleType = StringUtils.substringBefore(listStyleType, ";").toLowerCase().trim();
                      if ("upper-roman".equals(listStyleType)) {
                        attr = "I";
                      }
                      else if ("upper-alpha".equals(listStyleType) ||
                               "upper-latin".equals(listStyleType)) {
                        attr = "A";
                      }
                      else if ("lower-roman".equals(listStyleType)) {
                        attr = "i";
                      }
                      else if ("lower-latin".equals(listStyleType) ||
                           "lower-alpha".equals(listStyleType)) {
                        attr = "a";
                      }
                      else if ("circle".equals(listStyleType)) {
                        attr = "circle";
                      }
                      else if ("disc".equals(listStyleType)) {
                        attr = "disc";
                      }
                      else if ("square".equals(listStyleType)) {
                        attr = "square";
                      }
                      else if ("none".equals(listStyleType)) {
                        attr = "none";
                      }
                      else {
                        attr = "1";
                      }
                    }
                    else {
                      attr = "1";
                    }
                  ((ListTagExtra) tagW.extra).type = attr;
                }
                else {
                  ((ListTagExtra) tagW.extra).type = attr;
                }
              }
              else if ("UL".equals(name)) {
                tagW.extra = new ListTagExtra();
                String attr = tag.getAttribute("type");
                // For UL, only "circle" and "square" are kept; anything else, including a missing
                // type, becomes "disc".
                if (attr == null ||
                    (!("circle".equals(attr) || "square".equals(attr)))) {
                  attr = "disc";
                }
                ((ListTagExtra) tagW.extra).type = attr;
              }
            }
            else if ("LI".equals(name)) {
              // Uses the innermost open list. An LI outside any list makes get(-1) throw, which
              // leads to the plain-text fallback.
              TagWrapper listTagW = listList.get(listList.size() - 1);
              if (listTagW.extra != null) {
                PText pT = null;
                if ("1".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, (Integer.toString(((ListTagExtra) listTagW.extra).next) + ". "));
                }
                else if ("I".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, (RomanNumeral.toString(((ListTagExtra) listTagW.extra).next) + ". "));
                }
                else if ("i".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, (RomanNumeral.toString(((ListTagExtra) listTagW.extra).next).toLowerCase() + ". "));
                }
                else if ("A".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, (getCharForNumber(((ListTagExtra) listTagW.extra).next - 1).toUpperCase() + ". "));
                }
                else if ("a".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, (getCharForNumber(((ListTagExtra) listTagW.extra).next - 1).toLowerCase() + ". "));
                }
                else if ("disc".equals(((ListTagExtra) listTagW.extra).type)) {
                  pT = new PText(font, StringEscapeUtils.unescapeHtml4("&#8226; "));
                }
                else if ("circle".equals(((ListTagExtra) listTagW.extra).type)) {
                  FontInfo glyphfont = new FontInfo(new Font(pdf.getDocument(), CoreFont.SYMBOL), font.getFontSize());
                  pT = new PText(glyphfont, "\u00B0" + " ");
                }
                else if ("square".equals(((ListTagExtra) listTagW.extra).type)) {
                  FontInfo glyphfont = new FontInfo(new Font(pdf.getDocument(), CoreFont.SYMBOL), font.getFontSize());
                  pT = new PText(glyphfont, "\u00A8" + " ");
                }

                ((ListTagExtra) listTagW.extra).next++;
                // list types like "none" have no marker
                if (pT != null) {
                  // The marker ends exactly at the margin and hangs into the indent; the counter
                  // has already advanced, so "none" still consumes a number.
                  pT.setLeft(margin - pT.getWidth());
                  // A line-block group, so that MakeTextLines keeps the item's text beside this
                  // marker.
                  PGroup pG = new PGroup(true);
                  pG.add(pT);
                  segment.addHorizontal(pG);
                }
              }
            }
          }
        }
        else if (node instanceof TextNode)
        {
          // Style restarts from the PDF defaults for every text node and is rebuilt from all open
          // tags in opening order, so an inner FONT size overrides an outer one.
          boolean bold = false;
          boolean italics = false;
          boolean underline = false;
          Color fontColor = pdf.getFontInfo().getColor();
          float fontSize = pdf.getFontInfo().getFontSize();

          String comment = ((TextNode)node).getText();
          comment = StringEscapeUtils.unescapeHtml4(comment);

          for (TagWrapper tagW : tagList) {
            Tag tag = tagW.getTag();
            String name = tag.getTagName();
            if ("FONT".equals(name)) {
              String attr =tag.getAttribute("color");
              if (attr != null) {
                try {
                  // Color.decode handles numeric forms such as "#ff0000"; a name like "red" throws
                  // NumberFormatException and goes to the name lookup.
                  fontColor = Color.decode(attr);
                }
                catch (java.lang.NumberFormatException ex) {
                  fontColor = new ColorUtils().getColorFromName(attr);
                }
              }
              attr = tag.getAttribute("size");
              if (attr != null) {
                fontSize = sizeToPoint(attr);
              }
            }
            if ("B".equals(name) || "STRONG".equals(name) ||
                "H1".equals(name) || "H2".equals(name) ||
                "H3".equals(name) || "H4".equals(name) ||
                "H5".equals(name) || "H6".equals(name)) {
              bold = true;
            }
            if ("I".equals(name) || "EM".equals(name)) {
              italics = true;
            }
            else if ("U".equals(name)) {
              underline = true;
            }
            else if ("BIG".equals(name)) {
              // BIG and SMALL shift the size by one HTML step, +2 and -2 points at base 12, and
              // they stack when nested.
              fontSize += HTMLFontSizeToPoints(5) - HTMLFontSizeToPoints(4);
            }
            else if ("SMALL".equals(name)) {
              fontSize -= HTMLFontSizeToPoints(4) - HTMLFontSizeToPoints(3);
            }
            
            // Headings set an absolute size and replace margin outright rather than adding to it,
            // and margin keeps that value after the heading closes. H1 gives 24 points with margin
            // 8 at base 12.
            if ("H1".equals(name)) {
              bold = true;
              fontSize = HTMLFontSizeToPoints(7);
              margin = PercentToPoint(67.0f);	// indent paragraphs from left by 67%
            }
            else if ("H2".equals(name)) {
              bold = true;
              fontSize = HTMLFontSizeToPoints(6);
              margin = PercentToPoint(75.0f);	// indent paragraphs from left by 75%
            }
            else if ("H3".equals(name)) {
              bold = true;
              fontSize = HTMLFontSizeToPoints(5);
              margin = PercentToPoint(83.0f);	// indent paragraphs from left by 83%
            }
            else if ("H4".equals(name)) {
              fontSize = HTMLFontSizeToPoints(4);
              margin = PercentToPoint(112.0f);	// indent paragraphs from left by 112%
            }
            else if ("H5".equals(name)) {
              fontSize = HTMLFontSizeToPoints(4);
              margin = PercentToPoint(150.0f);	// indent paragraphs from left by 150%
            }
            else if ("H6".equals(name)) {
              fontSize = HTMLFontSizeToPoints(3);
              margin = PercentToPoint(167.0f);	// indent paragraphs from left by 167%
            }
            else if("OL".equals(name) || "UL".equals(name)) {

              // A compact list shrinks its text by HTMLFontSizeToPoints(1), 6 points at base 12.
              String cp = tag.getAttribute("compact");

              if(cp != null) {
                fontSize -= HTMLFontSizeToPoints(1);
              }
            }
          }

          // Bold and italic pick Helvetica variants at the computed size; plain text uses the
          // PDF's own font with that size.
          if (bold && italics) {
            font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD_OBLIQUE), fontSize);
          }
          else if (bold) {
            font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), fontSize);
          }
          else if (italics) {
            font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_OBLIQUE), fontSize);
          }
          else {
            font = new FontInfo(pdf);
            font.setFontSize(fontSize);
          }
          if ((font != null) && (fontColor != null)) {
            font.setColor(fontColor);
          }
          MakeTextLines(segment, font, width, comment, Alignment.baseline);
        }
      }
    } catch (Exception e) {
      // At this point s may already be trimmed and cleaned, so the fallback strips tags from that
      // processed text.
      e.printStackTrace();
      String str = HtmlUtils.removeTags(s);
      segment = new PGroup().addVertical(new PTextLines(pdf, width, str));
    }
    return segment;
  }

  /**
   * Reads pixel width and height from inline CSS when a style attribute exists, otherwise from the
   * width and height attributes. For example, "width: 120px; height: 80px" gives 120 by 80.
   * Non-integer values throw NumberFormatException, and null is returned when both are 0 or
   * absent.
   */
  Dimension tagToSize(Tag tag)
  {
    Dimension rval;
    int width = 0;
    int height = 0;
    // When style is present, the plain width and height attributes are not consulted at all.
    String attr = tag.getAttribute("style");
    if (attr != null) {
      attr = attr.toLowerCase();
      int i = attr.indexOf("width");
      if (-1 != i) {
        String w = attr.substring(attr.indexOf(":", i) + 1);
        width = Integer.parseInt(StringUtils.substringBefore(w, ";").replace("px", "").trim());
      }
      i = attr.indexOf("height");
      if (-1 != i) {
        String w = attr.substring(attr.indexOf(":", i) + 1);
        height = Integer.parseInt(StringUtils.substringBefore(w, ";").replace("px", "").trim());
      }
    }
    else {
      attr = tag.getAttribute("width");
      if (attr != null) {
        width = Integer.parseInt(attr);
      }
      attr = tag.getAttribute("height");
      if (attr != null) {
        height = Integer.parseInt(attr);
      }
    }
    if (width == 0 && height == 0) {
      rval = null;
    }
    else {
      rval = new Dimension(width, height);
    }
    return rval;
  }
  
  /**
   * Picks the divisor by aspect ratio: width when width over height exceeds 1, otherwise height,
   * so the longer side is scaled toward targetSize.
   */
  void scalePImage(PImage img, int targetSize) {
    if ((img.getWidth() / img.getHeight()) > 1.0f) {
      img.scaleBy(targetSize / img.getWidth());
    }
    else {
      img.scaleBy(targetSize / img.getHeight());
    }
  }

  /**
   * Fewer than four pictures go into a single row; four or more go into rows of three stacked
   * vertically, so seven pictures make rows of 3, 3 and 1. Every picture is scaled toward 150 and
   * re-encoded as JPEG, with a 3-point gap between neighbours.
   */
  PGroup convertPicturestoRGroup(SimplePDF pdf, float width, Report.Pictures pics) {
    PGroup segment = new PGroup();
    try {
      if (pics.size() < 4) {
        PGroup hG = new PGroup();
        for (int i = 0; i < pics.size(); i++) {
	  Report.Picture pic = pics.get(i);
          try {
            PImage img = new PImage(
                    bitmapToImage(pdf, pic.getImage().getNativeImg(), Bitmap.CompressFormat.JPEG));
	    scalePImage(img, 150);
            if (i > 0) {
              img.addLeft(3.0f);
            }
            hG.addHorizontal(img);
          }
          catch (IOException e) {
            e.printStackTrace();
          }
	}
        segment.addHorizontal(hG);
      } 
      else {
        // i is advanced only by the inner loop, which stops after three pictures or at the end of
        // the list.
        for (int i = 0; i < pics.size();) {
          PGroup hG = new PGroup();
          for (int j = 0; j < 3 && i < pics.size(); j++, i++) {
    	    Report.Picture pic = pics.get(i);
	    try {
              PImage img = new PImage(bitmapToImage(pdf, pic.getImage().getNativeImg(), Bitmap.CompressFormat.JPEG));
	      scalePImage(img, 150);
              if (j > 0) {
                img.addLeft(3.0f);
              }
              // i counts pictures overall, so every image after the first row also gets a 3-point
              // gap above it.
              if (i > 2) {
                img.addTop(3.0f);
              }
              hG.addHorizontal(img);
            }
            catch (IOException e) {
	      e.printStackTrace();
            }
          }
          segment.addVertical(hG);
        }
      }
    }
    catch (Exception ex) {
       Exceptions.printStackTrace(ex);
    }
    return(segment);
  }

  /**
   * Removes items from the end of group until report.ifPageFits accepts what remains, changing
   * group in place. The removed items are returned in their original order as a new group for the
   * next page. If nothing fits, group ends up empty and every item moves to the returned group.
   */
  PGroup chopToFit(com.dalvotro.pdfrpt.report.Report report, PGroup group, float extraHeight) {
    List<ReportItem> removedItems = new ArrayList<ReportItem>();

    List<ReportItem> items = group.getItems();

    for (int ndx = items.size() - 1; ndx > -1; ndx--) {
      if (report.ifPageFits(group, extraHeight) == true) {
        break;
      }

      ReportItem item = items.get(ndx);
      removedItems.add(item);
      group.remove(item);
    }
    
    PGroup newGroup = new PGroup();

    // removedItems was filled last-first, so walking it backwards restores the original order.
    for (int ndx = removedItems.size() - 1; ndx > -1; ndx--) {
      ReportItem remainingItem = removedItems.get(ndx);
      newGroup.add(remainingItem);
    }
    
    return (newGroup);
  }
  
  /**
   * Walks nested groups recursively and sets newFont on every PText and PTextLines at any depth.
   */
  void changeFont(PGroup group, FontInfo newFont) {
    
    List<ReportItem> items = group.getItems();
    
    for (ReportItem item : items) {
      if (item instanceof PGroup) {
        changeFont((PGroup) item, newFont);
      }
      if (item instanceof PText) {
        ((PText) item).setFont(newFont);
      }
      if (item instanceof PTextLines) {
        ((PTextLines) item).setFont(newFont);
      }
    }
  }
}
