/*
 * Supplies drawables for images in HTML rendered through Html: the part of the source after the
 * first comma is Base64-decoded, decoded into a bitmap, wrapped with the context's resources and
 * sized to the bitmap.
 */
package com.dalvotro.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;

import java.io.ByteArrayInputStream;

public class DataHtmlImageGetter implements Html.ImageGetter {

	Context context;
	
	public DataHtmlImageGetter(Context context) {
		this.context = context;
	}
	
	@Override
	public Drawable getDrawable(String source) {
		// Everything after the first comma is kept, so for "data:image/png;base64,<payload>" only
		// the payload is decoded; if there is no comma, indexOf gives -1 and the whole source is
		// decoded.
		String imageSrc = source.substring(source.indexOf(',')+1);
		byte[] data = Base64.decode(imageSrc, Base64.DEFAULT);
		Bitmap img = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
		BitmapDrawable bmp = new BitmapDrawable(context.getResources(), img);
		// Html sizes the image from the drawable's bounds, so they are set to the bitmap's own
		// width and height.
		bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight());
		return bmp;
	}
}
