/*
 * Declares what a symbol provider supplies: code lists and search by field index, a check on an
 * underlying symbol code, and book, options and depth requests that pass strings to a Consumer and
 * return a boolean.
 */
package com.lorvino.core.model;

import java.util.ArrayList;
import java.util.function.Consumer;

public interface SymbolSource {

    ArrayList<String> getCodes();

    boolean requestBook(SymbolQuote.AdjustMode mode, String group, Consumer<? super String> doOnTimes);

    SymbolQuote.CheckResult checkSymbol(String underSymbolCode);

    boolean requestOptions(String token, String code, Consumer<? super String> doNext);

    ArrayList<String> getCodesFor(int fieldIndex, String userInputSearch);

    boolean requestDepth(SymbolQuote.AdjustMode syncPriceDialog, String symbol, Consumer<? super String> heart);
}
