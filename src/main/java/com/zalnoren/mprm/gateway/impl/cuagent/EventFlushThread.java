package com.zalnoren.mprm.gateway.impl.cuagent;

/**
 *  Helper class to flush the events of a subscription.
 */
class EventFlushThread implements Runnable {

    private Subscription s;
    
    EventFlushThread(Subscription s){
        this.s = s;
    }
    
    
    /**
     * Flushes the subscription on whichever thread runs this object.
     */
    public void run() {
        s.flush();
    }

}
