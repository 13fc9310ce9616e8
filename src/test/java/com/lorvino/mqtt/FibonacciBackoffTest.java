package com.lorvino.mqtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MQProxy's reconnect delays (main process). */
public class FibonacciBackoffTest {

    @Test
    public void delaysGrowByFibonacciUpTo55sAndStartOverOnReset() throws Exception {
        FibonacciBackoff backoff = new FibonacciBackoff();
        for (long seconds : new long[] {1, 2, 3, 5, 8, 13, 21, 34, 55, 55, 55}) {
            assertEquals(seconds * 1000, backoff.nextDelay());
        }
        backoff.reset();
        assertEquals(1000, backoff.nextDelay());

        // A connection confirmed one backoff after the previous one (a flapping link) keeps the backoff growing;
        // one confirmed sooner or much later starts it over.
        backoff.resetIfIdle();
        backoff.nextDelay();
        Thread.sleep(1200);
        backoff.resetIfIdle();
        assertEquals(2000, backoff.nextDelay());
        backoff.resetIfIdle();
        assertEquals(1000, backoff.nextDelay());
    }
}
