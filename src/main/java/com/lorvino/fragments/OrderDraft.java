/*
 * Holds one order being entered (name, side, code, price); clear resets every field, and copyFrom
 * overwrites every field from another draft.
 */
package com.lorvino.fragments;

import com.lorvino.core.order.OrderForm;

class OrderDraft {
	String name;
	OrderForm.OrderSide side;
	String code;
	float price;

	OrderDraft() {
		this.price = 0.0f;
	}

	void clear() {
		this.name = null;
		this.side = null;
		this.code = null;
		this.price = 0.0f;
	}

	void copyFrom(OrderDraft draft) {
		this.name = draft.name;
		this.side = draft.side;
		this.code = draft.code;
		this.price = draft.price;
	}

}
