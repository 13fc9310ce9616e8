/*
 * Two no-argument callbacks: one for a primary action, one for a secondary action.
 */
package com.lorvino.fragments;

interface ActionCallback {
    void onPrimaryAction();

    void onSecondaryAction();
}
