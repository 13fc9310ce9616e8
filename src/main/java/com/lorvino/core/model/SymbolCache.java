/*
 * Keeps one SymbolQuote per key for a single market, creating it on first request and returning
 * the same instance afterwards. The market is fixed at construction. Each getSymbol overload
 * accepts only the markets its key shape fits and throws MLRuntimeException for any other market:
 * a plain ID for Stock or Index, product plus comym for Futures or OutBoardFutures, and four parts
 * for Option or OutBoardOption. Every lookup and insert on the plain HashMap goes through one
 * read-write lock. MarketType maps short market codes to enum values and carries a limit per
 * market.
 */
package com.lorvino.core.model;

import com.lorvino.MLRuntimeException;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SymbolCache {
    public enum MarketType {
        /**
         * The constructor takes the code first and the limit second, so Stock is code "S" with
         * limit 499 and Index is "I" with limit 0.
         */
        OutBoardOption("OBO", 100), OutBoardFutures("OBF", 100), Option("O", 200), Futures("F", 100), Stock("S", 499), Index("I", 0);
        long limit;
        String code;

        MarketType(String code, long limit) {
            this.code = code;
            this.limit = limit;
        }

        /**
         * Returns the constant whose code equals the argument, Index for "I", and null for any
         * other string including null; e.g. "OBF" gives OutBoardFutures and "X" gives null.
         */
        public static MarketType fromCode(String code) {
            // Starting at Index lets the last branch either keep it when the code is "I" or
            // replace it with null.
            MarketType result = Index;
            if (Futures.getCode().equals(code)) {
                result = Futures;
            } else if (Option.getCode().equals(code)) {
                result = Option;
            } else if (OutBoardFutures.getCode().equals(code)) {
                result = OutBoardFutures;
            } else if (OutBoardOption.getCode().equals(code)) {
                result = OutBoardOption;
            } else if (Stock.getCode().equals(code)) {
                result = Stock;
            } else if (!Index.getCode().equals(code)) {
                result = null;
            }

            return result;
        }

        public String getCode() {
            return code;
        }

        public long getLimit() {
            return limit;
        }
    }

    private MarketType market;
    /**
     * HashMap is not thread-safe, so every get here runs under the read or write lock and every
     * put under the write lock.
     */
    private HashMap<String, SymbolQuote> cache;
    private ReentrantReadWriteLock lock;

    public SymbolCache(MarketType market) {
        this.market = market;
        this.cache = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
    }

    public SymbolQuote getSymbol(String symbolId) {
        if (market != MarketType.Stock && market != MarketType.Index) throw new MLRuntimeException("getSymbol err Market");
        // fast check.
        SymbolQuote quote;
        lock.readLock().lock();
        try {
            // Most calls find an existing entry and return while holding only the shared read
            // lock.
            quote = this.cache.get(symbolId);
            if (quote == null) {
                // no lock upgrading
                lock.readLock().unlock();
                // A ReentrantReadWriteLock cannot upgrade a held read lock to write without
                // deadlocking, so the read lock is dropped first; another thread may insert the
                // same key in that gap, which is why the map is checked again.
                lock.writeLock().lock();
                try {
                    // double-check again after getting the write lock
                    quote = this.cache.get(symbolId);
                    if (quote == null) {
                        quote = new SymbolQuote(symbolId, market);
                        this.cache.put(symbolId, quote);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                // restart
                lock.readLock().lock();
            }
        } finally {
            // Balances the read lock taken again after creation; without that reacquire this
            // unlock would throw IllegalMonitorStateException.
            lock.readLock().unlock();
        }
        // All callers asking for the same key get this one shared quote object.
        return quote;
    }

    public SymbolQuote getSymbol(String prdID, String comym) {
        if (market != MarketType.Futures && market != MarketType.OutBoardFutures) throw new MLRuntimeException("getSymbol err Market");
        // The key joins prdID and comym with no separator, e.g. "AB" and "C1" give "ABC1", while
        // the quote itself is built from the two parts separately.
        String symbolID = prdID + comym;
        // fast check.
        SymbolQuote quote;
        // Same sequence as the single-ID overload: read, drop, write, check again, take the read
        // lock again.
        lock.readLock().lock();
        try {
            quote = this.cache.get(symbolID);
            if (quote == null) {
                lock.readLock().unlock();
                lock.writeLock().lock();
                try {
                    // double-check again after getting the write lock
                    quote = this.cache.get(symbolID);
                    if (quote == null) {
                        quote = new SymbolQuote(prdID, comym, market);
                        this.cache.put(symbolID, quote);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                // restart
                lock.readLock().lock();
            }
        } finally {
            lock.readLock().unlock();
        }
        return quote;
    }

    public SymbolQuote getSymbol(String prdID, String year, String month, String stkprice) {
        if (market != MarketType.Option && market != MarketType.OutBoardOption) throw new MLRuntimeException("getSymbol err Market");
        // The key joins the four parts with a "|" separator, e.g. "AB", "1", "2", "300" give
        // "AB|1|2|300".
        String symbolID = prdID + "|" + year + "|" + month + "|" + stkprice;
        // fast check.
        SymbolQuote quote;
        // Same locking sequence; the map is keyed by the joined string while the quote is built
        // from the four separate parts.
        lock.readLock().lock();
        try {
            quote = this.cache.get(symbolID);
            if (quote == null) {
                lock.readLock().unlock();
                lock.writeLock().lock();
                try {
                    // double-check again after getting the write lock
                    quote = this.cache.get(symbolID);
                    if (quote == null) {
                        quote = new SymbolQuote(prdID, year, month, stkprice, market);
                        this.cache.put(symbolID, quote);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                // restart
                lock.readLock().lock();
            }
        } finally {
            lock.readLock().unlock();
        }
        return quote;
    }
}
