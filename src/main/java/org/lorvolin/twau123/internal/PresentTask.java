package org.lorvolin.twau123.internal;

import org.lorvolin.twau123.Entry;

/**
 * Posted with a 700 ms delay. presentPending decides at run time whether anything is shown.
 */
public final class PresentTask implements Runnable {
    @Override
    public final void run() {
        Entry.presentPending();
    }
}
