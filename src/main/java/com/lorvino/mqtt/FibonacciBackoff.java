/*
 * Produces delays that grow by Fibonacci numbers of seconds, capped at the tenth term. They come
 * from a shared attempt counter that nextDelay advances and that reset or resetIfIdle return to 1.
 */
package com.lorvino.mqtt;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class FibonacciBackoff {
    private AtomicInteger attempts = new AtomicInteger(1);
    private double inverseSqrt5 = (Math.sqrt(5) / 5d);
    private double goldenRatio = ((1d + Math.sqrt(5)) / 2d);
    private double conjugateGoldenRatio = ((1d - Math.sqrt(5)) / 2d);
    private AtomicLong lastCallTime = new AtomicLong();

    private long fibonacci(int n) {
        // Binet's formula in doubles; the result is rounded to the nearest integer.
        return Math.round(inverseSqrt5 * (Math.pow(goldenRatio, n) - Math.pow(conjugateGoldenRatio, n)));
    }

    void reset() {
        attempts.set(1);
    }

    long nextDelay() {
        int na = attempts.incrementAndGet();
        // Counts of 10 or more clamp to 10, so after a reset the delays run 1, 2, 3, 5 seconds and
        // so on up to 55.
        if (na/10 > 0) na = 10;
        long d = fibonacci(na);
        return 1000*d;
    }

    int getAttempts() {
        return attempts.get();
    }

    void resetIfIdle() {
        long backoff = fibonacci(Math.min(getAttempts(), 10))*1000;
        long now = System.currentTimeMillis();
        // Example: with attempts at 4 the backoff is 3000 ms. A gap of 3500 ms leaves 500 and
        // keeps the count, while gaps of 5000 ms or 2000 ms reset it.
        long elapsed = now - this.lastCallTime.getAndSet(now) - backoff;
        // Reset if elapsed is negative or at least 1 sec
        if (elapsed < 0 || elapsed/1000 > 0) {
            attempts.set(1);
        }

    }
}
