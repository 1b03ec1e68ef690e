/*
 * Receives an image chosen through ImageSourceUtils, wraps it in an AbstractBitmap and appends it
 * to the given Pictures. It then sends the handler a message whose data holds the new picture's ID
 * under the key "PictureAdd", so the reaction runs on the handler's thread. Any failure is
 * printed, and no message is sent.
 */
package com.dalvotro.inspector;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvotro.android.ImageSourceUtils;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;

import java.io.File;

public class PictureSourceHandler implements ImageSourceUtils.ImageChooserListener
{
    Handler handler;
    Report.Pictures pictures;
    PictureSourceHandler( Report.Pictures pictures, Handler handler )
    {
        this.pictures = pictures;
        this.handler = handler;
    }

    @Override
    public void onResult(Bitmap image, File savedImages )
    {
        try
        {
            // add the picture
            AbstractBitmap ab = new AbstractBitmap(image);
            Report.Picture pic = pictures.add(ab);

            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("PictureAdd", pic.getID());
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {

    }

}
