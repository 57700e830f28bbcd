package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dsi.ant.exception.AntInterfaceException;

/**
 * Handles ANT status broadcasts (enabled, disabled, reset, interface claimed)
 */
final class AntStatusReceiver extends BroadcastReceiver {
    private AntManager antManager;
    private Context context;
    
    AntStatusReceiver(AntManager antManager) {
        this.antManager = antManager;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Cache the context
        this.context = context;

        // Get the intent-specific information
        String action = intent.getAction();

        // Proceed until we determine otherwise
        boolean forceClaim = true;
        
        if (action.equals("com.dsi.ant.intent.action.ANT_ENABLED")) {
            
            // Only the first ANT_ENABLED after being disconnected starts a system reset;
            // resetPending hides its echo.
            if (!antManager.antConnected) {
                antManager.antConnected = true;
                
                // Reset the ANT system now that we have one
                try {
                    antManager.resetPending = true;
                    AntManager.antInterface.ANTResetSystem();
                } catch (AntInterfaceException e) {
                    antManager.resetPending = false;
                }
            }
            
        } else if (action.equals("com.dsi.ant.intent.action.ANT_DISABLED")) {
            
            antManager.antConnected = false;
            
        } else if (action.equals("com.dsi.ant.intent.action.ANT_RESET")) {
            
            // Only one reset broadcast is swallowed per reset requested here; any later ones go to
            // the listener.
            if (!antManager.resetPending) {

                // send ant reset
                antManager.eventHandler.sendMessage(antManager.eventHandler.obtainMessage(AntEventHandler.EVENT_ANT_RESET,
                    Integer.valueOf(0)));                

            } else {
                // if we requested a system reset, no need to process this event
                antManager.resetPending = false;
            }
            
        } else if (action.equals("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION")) {
            
            // see if ANT Interface was Claimed or Released
            boolean wasClaimed = antManager.interfaceClaimed;

            try {
                antManager.interfaceClaimed = AntManager.antInterface.hasClaimedInterface();

                // Has claim changed?
                if (wasClaimed != antManager.interfaceClaimed)
                {
                    // Interface was released
                    if (!antManager.interfaceClaimed) {
                        antManager.releaseAnt();
                        forceClaim = false;
                    }
                    
                } else if (!antManager.interfaceClaimed) {
                    
                    // If another app holds the claim and nothing changed, the claim is tried
                    // again; if it fails, CLAIM_FAILED is reported.
                    AntManager.antInterface.claimInterface();
                    antManager.interfaceClaimed = AntManager.antInterface.hasClaimedInterface();
                    forceClaim = antManager.interfaceClaimed;

                    // if we have not claimed the interface, report it
                    if (!antManager.interfaceClaimed) {
                        antManager.postAntError(WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_CLAIM_FAILED);
                    }   
                } else {
                    // A claim that is held and unchanged needs no further action here.
                    forceClaim = false;
                }

                if( forceClaim ) {

                    // if ANT was just connected lets reset it now
                    if(!antManager.antConnected) {
                        antManager.antConnected = true;
                        // Reset the ANT system now that we have one
                        try {
                            antManager.resetPending = true;
                            AntManager.antInterface.ANTResetSystem();
                        } catch (AntInterfaceException e) {
                            antManager.resetPending = false;
                        }
                    }
                    
                    // start listening for ANT messages
                    if( !antManager.rxReceiverRegistered ) {
                        // The RX receiver is registered once, after a successful claim; releaseAnt
                        // clears the flag.
                        context.registerReceiver(antManager.rxReceiver, antManager.rxFilter);
                        antManager.rxReceiverRegistered = true;
                    }
                    // Connected is reported on every successful claim event, and
                    // hwControllerAntConnected handles repeats without issue.
                    antManager.eventHandler.sendMessage(antManager.eventHandler.obtainMessage(AntEventHandler.EVENT_ANT_CONNECTED, Integer.valueOf(0)));                
                    
                }
            } catch (AntInterfaceException e) {
                antManager.postAntError(WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_CLAIM_FAILED);
            }
        }
    }
}
