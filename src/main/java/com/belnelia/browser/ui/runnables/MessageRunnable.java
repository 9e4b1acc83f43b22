/*
 * Waits mDelay milliseconds on the thread that runs it, then cancels the dialog. An interruption
 * or any error while cancelling is ignored, and the dialog then stays open.
 */
package com.belnelia.browser.ui.runnables;

import android.app.Dialog;

public class MessageRunnable implements Runnable {

    Dialog malertDialog=null;
    long mDelay=3000;

    public MessageRunnable(Dialog alertDialog,long delay) {
        malertDialog = alertDialog;
        mDelay = delay;
    }

    @Override
    public void run() {
        try{
        Thread.sleep(mDelay);
        malertDialog.cancel();
        }catch(Throwable te){
           
        }
    }

}
