/*
 * Stand-in for the magnetic-stripe (mPOS) card reader service behind util.external.MagReadService.
 * No reader device exists here: the host hands it a swipe as the card's track 2 text
 * (";PAN=YYMM...?") with swipe(); a started reader decodes it and sends the activity's handler
 * message 3 with "number" (the PAN) and "validtime" (MM/YY). A stopped reader takes no swipe.
 */
package com.zenvevan.api.payme.util.external;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MagReadService {

    public static final int MESSAGE_CARD_READ = 3;

    private static MagReadService running;

    private final Handler handler;

    public MagReadService(Context context, Handler handler) {
        this.handler = handler;
    }

    public void start() {
        running = this;
    }

    public void stop() {
        if (running == this) running = null;
    }

    /** Hands a swipe (track 2 text) to the started reader; false when none is started or the track is unreadable. */
    public static boolean swipe(String track2) {
        MagReadService reader = running;
        if (reader == null || track2 == null) return false;
        String track = track2.trim();
        if (track.startsWith(";")) track = track.substring(1);
        if (track.endsWith("?")) track = track.substring(0, track.length() - 1);
        int separator = track.indexOf('=');
        if (separator < 12 || track.length() < separator + 5) return false;
        String number = track.substring(0, separator);
        String yymm = track.substring(separator + 1, separator + 5);
        if (!number.matches("\\d+") || !yymm.matches("\\d{4}")) return false;
        Bundle data = new Bundle();
        data.putString("number", number);
        data.putString("validtime", yymm.substring(2) + "/" + yymm.substring(0, 2));
        Message message = reader.handler.obtainMessage(MESSAGE_CARD_READ);
        message.setData(data);
        reader.handler.sendMessage(message);
        return true;
    }
}
