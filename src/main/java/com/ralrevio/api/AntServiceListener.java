package com.ralrevio.api;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;

/**
 * Claims and enables the ANT interface once the ANT service is connected.
 */
final class AntServiceListener implements AntInterface.ServiceListener {
    private AntManager antManager;

    AntServiceListener(AntManager antManager) {
        this.antManager = antManager;
    }

    @Override
    public final void onServiceConnected() {
        // This does nothing after the first connect until onServiceDisconnected clears the flag.
        boolean claimed = true;
        
        if (!antManager.serviceConnected) {
            antManager.serviceConnected = true;
            boolean enabled = false;
    
            // if the ANT Interface hasn't been claimed or force claimed, claim 
            // the ANT Interface.
            try {
                antManager.interfaceClaimed = AntManager.antInterface.hasClaimedInterface();
                claimed = AntManager.antInterface.claimInterface();
    
                // enable ANT only once the interface is claimed
                enabled = claimed ? antManager.enableAnt() : false;
            } catch (AntInterfaceException e) {
                claimed = false;
            }
                
            // see if we succeeded in claiming
            if (claimed) {
                if (enabled) {
                    // we claimed and enabled
                    antManager.eventHandler.sendMessage(antManager.eventHandler.obtainMessage(AntEventHandler.EVENT_ANT_CONNECTED, Integer.valueOf(0)));                
                } else {
                    // A claim that succeeds but an enable that fails reports ENABLE_FAILED instead
                    // of CLAIM_FAILED.
                    antManager.postAntError(WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_ENABLE_FAILED);
                }
            } else {
                antManager.postAntError(WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_CLAIM_FAILED);
            }
        }
    }

    @Override
    public final void onServiceDisconnected() {
        antManager.serviceConnected = false;

        if (antManager.listener != null) {
            // Calls the listener directly on the service callback thread rather than through
            // eventHandler.
            antManager.listener.hwControllerAntDisconnected();
        }
    }
}
