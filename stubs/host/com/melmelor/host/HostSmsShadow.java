// Part of the host: the phone's radio under Robolectric. It keeps every SMS the app sends (Robolectric's
// own shadow keeps only the last), so the host can print each and report it sent.
package com.melmelor.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(SmsManager.class)
public class HostSmsShadow extends ShadowSmsManager {
    public static final ConcurrentLinkedQueue<Sent> SENT = new ConcurrentLinkedQueue<>();

    public static class Sent {
        public final String destination;
        public final List<String> parts;
        public final List<PendingIntent> sentIntents;

        Sent(String destination, List<String> parts, List<PendingIntent> sentIntents) {
            this.destination = destination;
            this.parts = parts;
            this.sentIntents = sentIntents;
        }
    }

    /** The radio's split: one message up to 160 characters (70 beyond ASCII), else parts of 153 (67). */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        // This stub chooses the encoding by whether every character is ASCII. The platform instead
        // counts GSM 7-bit septets, so ASCII braces take two septets there, and accented letters
        // in the GSM alphabet still keep the 160-character limit.
        boolean ascii = text.chars().allMatch(c -> c < 128);
        int size = text.length() <= (ascii ? 160 : 70) ? Math.max(text.length(), 1) : ascii ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length() || parts.isEmpty(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        SENT.add(new Sent(destinationAddress, Collections.singletonList(text), Collections.singletonList(sentIntent)));
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        SENT.add(new Sent(destinationAddress, new ArrayList<>(parts), new ArrayList<>(sentIntents)));
    }
}
