package com.ralrevio.api;

/** 
 * Calls user defined callback method and resets timer
 */
final class SampleTimerTask implements Runnable  {
        
    private WFHardwareConnector connector;
    
    /**
     * Hidden constructor
     * @param connector Connector for which this timer should fire
     */
    SampleTimerTask( WFHardwareConnector connector )
    {
        this.connector = connector;
    }
    
    /**
     * The task always reposts itself, even with no callback or ANT off, until stopSampleTimer
     * removes it; ticks come every sampleRate ms, for example every 500 ms.
     */
    @Override
    public final void run() {  
        // test for callback and if in a valid state do the callbacks            
        if( connector.callback != null && connector.antManager.isAntConnected() )
        {
            // if connection data active is checked, test
            boolean hasData = false;
            if( !connector.sampleTimerDataCheck )
            {
                // With the data check off, every tick with a callback and ANT connected fires the
                // data callback.
                hasData = true;
            }
            else
            {
                // if there is a connection manager, check for active connection
                if( connector.antConnection != null )
                {
                    // With the check on but no channel manager, no data callback fires.
                    hasData = connector.antConnection.hasActiveConnection();
                }
            }
            
            if( hasData ) {
                // call callbacks for data
                connector.callback.hwConnHasData();
            }

        }
        
        // reset timer
        connector.handler.postDelayed(this, connector.sampleRate);  
    }
}
