package com.dalvotro.inspector;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows the icon and the text for the given number of seconds, placed by gravity and offsets
     * (callers put it below the action bar item it points at).
     */
    public static void imageToast(Context context, String text, int drawableResId, int seconds, int gravity, int xOffset, int yOffset) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.argb(0xdd, 0x20, 0x20, 0x20));
        layout.setPadding(16, 16, 16, 16);
        ImageView image = new ImageView(context);
        image.setImageResource(drawableResId);
        layout.addView(image);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(16, 0, 0, 0);
        layout.addView(textView);

        final Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.setDuration(Toast.LENGTH_LONG);
        // a toast lasts at most a few seconds: show it again each second until the time is up
        new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    /** The action bar's height in px, from the theme's actionBarSize (0 when it has none). */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(com.actionbarsherlock.R.attr.actionBarSize, tv, true)
                || context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
