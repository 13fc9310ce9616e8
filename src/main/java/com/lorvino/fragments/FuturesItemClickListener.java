package com.lorvino.fragments;

import android.view.View;

/**
 * Receives clicks on a row's volume or work-quantity cells. viewType carries the price mode and
 * row parity.
 */
interface FuturesItemClickListener {
    /**
     * 此處實作，讓fragment被點選item時，透過介面，知道在何處被點選了
     *
     * @param view     從view，讓 fragment 知道來源;此處傳入的實際值才是真正操作時，須強轉的型態
     * @param position 按新出來的 列數
     * @param viewType 藉此描述，是屬於哪一區?這樣fragment本身就不用再透過 position，去 call Adapter 幫忙敘述整列資料是屬於哪一區的。
     */
    void onItemClick(View view, int position, int viewType);
}
