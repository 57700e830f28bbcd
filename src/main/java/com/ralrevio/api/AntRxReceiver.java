/*
 * Hands each raw ANT receive broadcast to the manager's channel manager, which
 * AntManager.setConnection supplies; AntStatusReceiver registers this receiver after the interface
 * is claimed, and messages arriving before a channel manager exists are dropped.
 */
package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles ANT messages
 */
final class AntRxReceiver extends BroadcastReceiver {
    private AntManager antManager;
    
    AntRxReceiver(AntManager antManager) {
        this.antManager = antManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();

        if (action.equals("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION")) {
           // getByteArrayExtra returns null when the extra is absent, and that null is passed on
           // unchanged.
           final byte[] antData = intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE");
           if( antManager.connection != null )
           {
               antManager.connection.processMessage(antData);
           }
        }
    }

}
