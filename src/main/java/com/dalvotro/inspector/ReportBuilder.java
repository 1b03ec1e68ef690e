/*
 * Writes a sample PDF with the pdfjet library into one file: a Letter page with a striped flag, a
 * filled corner box and two offset star grids; a second Letter page with a filled closed path
 * between two side boxes plus an enlarged outline of that path; then fifty A4 pages of captions
 * and images read from the asset test.png. Every shape is positioned against a Box with placeIn
 * before drawOn, and pdf.close() must come after the last page.
 */
package com.dalvotro.inspector;

import android.content.res.AssetManager;

import com.pdfjet.A4;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Path;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ReportBuilder {
	/**
	 * reportpath is joined to the file name with no separator added, so it must already end with
	 * one. Any exception ends the report and is not passed on to the caller.
	 */
	void doReport(AssetManager assets,String reportpath)
	{
	BufferedOutputStream out = null;
	try
	{
	    PDF pdf = new PDF(out = new BufferedOutputStream(
	        new FileOutputStream(reportpath + "Example_01.pdf")));

	    Page page = new Page(pdf, Letter.PORTRAIT);
	    Box flag = new Box();
	    flag.setLocation(100.0f, 100.0f);
	    flag.setSize(190f, 100f);
	    flag.setColor(0xffffff);          // White
	    flag.drawOn(page);

	    float stripeWidth = 7.69f;
	    // The line runs along y = stripeWidth/2 with thickness stripeWidth, so it covers the band
	    // from 0 to 7.69 of whatever box it is placed in.
	    Line stripe = new Line(0f, stripeWidth/2, 190f, stripeWidth/2);
	    stripe.setWidth(stripeWidth);
	    stripe.setColor(0xB22234);        // Red
	    // Stripes go in every second band: offsets 2*i*7.69 give 0, 15.38, … 92.28 for i = 0..6,
	    // so the white box shows in the bands between.
	    for (int i = 0; i < 7; i++)
	    {
	        stripe.placeIn(flag, 0f, 2*i*stripeWidth);
	        stripe.drawOn(page);
	    }

	    Box union = new Box();
	    // 53.85 is about seven bands high (7 * 7.69 = 53.83), so the corner box covers the first
	    // seven bands.
	    union.setSize(76f, 53.85f);
	    union.setColor(0x3C3B6E);         // Blue
	    union.setFillShape(true);
	    union.placeIn(flag, 0f, 0f);
	    union.drawOn(page);

	    float horizontalSpacing = 12.6f;
	    float verticalSpacing = 10.8f;
	    Point star = new Point(horizontalSpacing/2, verticalSpacing/2);
	    star.setShape(Point.STAR);
	    star.setRadius(3f);
	    star.setColor(0xFFFFFF);
	    star.setFillShape(true);

	    // 6 columns by 5 rows give 30 stars; the last column sits at 6.3 + 5*12.6 = 69.3, inside
	    // the 76-wide box.
	    for (int i = 0; i < 6; i++)
	    {
	        for (int j = 0; j < 5; j++)
	        {
	            star.placeIn(union, i*horizontalSpacing, j*verticalSpacing);
	            star.drawOn(page);
	        }
	    }

	    // A base of one full spacing shifts the second grid half a step both ways, so its 5 by 4 =
	    // 20 stars fall between the first grid's stars, 50 in all.
	    star.setLocation(horizontalSpacing, verticalSpacing);
	    for (int i = 0; i < 5; i++)
	    {
	        for (int j = 0; j < 4; j++)
	        {
	            star.placeIn(union, i*horizontalSpacing, j*verticalSpacing);
	            star.drawOn(page);
	        }
	    }

	    page = new Page(pdf, Letter.PORTRAIT);
	    Box flag2 = new Box(85.0f, 85.0f, 64.0f, 32.0f);

	    Path path = new Path();
	    path.add(new Point(13.0f,  0.0f));
	    path.add(new Point(15.5f,  4.5f));
	    path.add(new Point(18.0f,  3.5f));
	    path.add(new Point(15.5f, 13.5f, true));
	    path.add(new Point(15.5f, 13.5f, true));
	    path.add(new Point(20.5f,  7.5f));
	    path.add(new Point(21.0f,  9.5f));
	    path.add(new Point(25.0f,  9.0f));
	    path.add(new Point(24.0f, 13.0f));
	    path.add(new Point(25.5f, 14.0f));
	    path.add(new Point(19.0f, 19.0f));
	    path.add(new Point(20.0f, 21.5f));
	    path.add(new Point(13.5f, 20.5f));
	    path.add(new Point(13.5f, 27.0f));
	    path.add(new Point(12.5f, 27.0f));
	    path.add(new Point(12.5f, 20.5f));
	    path.add(new Point( 6.0f, 21.5f));
	    path.add(new Point( 7.0f, 19.0f));
	    path.add(new Point( 0.5f, 14.0f));
	    path.add(new Point( 2.0f, 13.0f));
	    path.add(new Point( 1.0f,  9.0f));
	    path.add(new Point( 5.0f,  9.5f));
	    path.add(new Point( 5.5f,  7.5f));
	    path.add(new Point(10.5f, 13.5f, true));
	    path.add(new Point(10.5f, 13.5f, true));
	    path.add(new Point( 8.0f,  3.5f));
	    path.add(new Point(10.5f,  4.5f));
	    path.setClosePath(true);
	    path.setColor(0xff0000); // Red
	    path.setFillShape(true);
	    // The path's points are relative, so placeIn offsets them by 19 and 3 inside flag2,
	    // putting the shape (x 0.5 to 25.5) between the side boxes at 0-16 and 48-64.
	    path.placeIn(flag2, 19.0f, 3.0f);
	    path.drawOn(page);

	    Box box = new Box();
	    box.setSize(16.0f, 32.0f);
	    box.setColor(0xff0000);          //red
	    box.setFillShape(true);
	    box.placeIn(flag2, 0.0f, 0.0f);    //left
	    box.drawOn(page);
	    box.placeIn(flag2, 48.0f, 0.0f);   //right
	    box.drawOn(page);

	    // The same path object is reused: scaling it and turning off fill after the filled draw
	    // makes this second draw an enlarged outline only.
	    path.scaleBy(15.0f);
	    path.setFillShape(false);
	    path.drawOn(page);

	    //*************************************
	    // Create 50 standard pages:
	    for (int i = 0; i < 50; i++)
	    {
	        // Every object here is created anew per page, so the underline, strikeout and
	        // direction set on the text near the end do not carry into the next page; the images
	        // are also read and added again on each pass.
	        page = new Page(pdf, A4.PORTRAIT);

	        Font f1 = new Font(pdf, CoreFont.HELVETICA);

	        InputStream png1 = assets.open("test.png");
	        Image img1 = new Image(pdf, png1, ImageType.PNG);

	        InputStream bmp1 = assets.open("test.png");
	        Image img2 = new Image(pdf, bmp1, ImageType.PNG);

	        InputStream bmp2 = assets.open("test.png");
	        Image img3 = new Image(pdf, bmp2, ImageType.PNG);

	        TextLine text = new TextLine(f1, "The map below is an embedded PNG image");
	        text.setLocation(90.0f, 30.0f);
	        text.drawOn(page);
	        img1.setLocation(90.0f, 40.0f);
	        img1.drawOn(page);

	        text.setText("JPG image file embedded once and drawn 3 times");
	        text.setLocation(90.0f, 550.0f);
	        text.drawOn(page);
	        img2.setLocation(90.0f, 560.0f);
	        // scaleBy is called again on the same image before each of its three draws and never
	        // reset, so each draw uses the scale left by every earlier call on this pass.
	        img2.scaleBy(0.5f);
	        img2.drawOn(page);
	        img2.setLocation(260.0f, 560.0f);
	        img2.scaleBy(0.5f);
	        img2.setRotateCW90(true);
	        img2.drawOn(page);
	        img2.setLocation(350.0f, 560.0f);
	        img2.setRotateCW90(false);
	        img2.scaleBy(0.5f);
	        img2.drawOn(page);

	        text.setText("The map on the right is an embedded BMP image");
	        text.setUnderline(true);
	        text.setStrikeout(true);
	        text.setTextDirection(15);
	        text.setLocation(90.0f, 800.0f);
	        text.drawOn(page);
	        img3.setLocation(390.0f, 630.0f);
	        img3.scaleBy(0.5f);
	        img3.drawOn(page);
	    }

	    pdf.close();
	}
	catch (Exception e)
	{
		e.getMessage();
	}
	finally
	{
		// The file is closed on failure too; after pdf.close() a second close does nothing.
		try { if (out != null) out.close(); } catch (Exception e) {}
	}
	}

}
