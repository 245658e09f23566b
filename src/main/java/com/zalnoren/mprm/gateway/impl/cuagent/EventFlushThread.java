package com.zalnoren.mprm.gateway.impl.cuagent;

/**
 *  Helper class to flush the events of a subscription.
 */
class EventFlushThread implements Runnable {

    private Subscription subscription;
    
    EventFlushThread(Subscription subscription){
        this.subscription = subscription;
    }
    
    
    /**
     * Flushes the subscription on whichever thread runs this object.
     */
    public void run() {
        subscription.flush();
    }

}
