/*
 * Subclasses implement both methods; only processMessage is ever called here.
 */
package library;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that hands its messages to processMessage. storeMessage tells which messages may wait
 * for a later turn; nothing pauses this handler, so every message is processed when it arrives.
 */
public abstract class PauseHandler extends Handler {

    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    /**
     * Final, so subclasses handle messages only through processMessage, on this handler's looper
     * thread.
     */
    @Override
    public final void handleMessage(Message msg) {
        processMessage(msg);
    }
}
