// Stand-in for the host application's LongRunningProcess (com.belteza.api.ui.helpers): a task the host runs and may stop.
package com.belteza.api.ui.helpers;

public abstract class LongRunningProcess implements Runnable {

    protected volatile boolean abort = false;

    public void stop() {
        abort = true;
    }
}
