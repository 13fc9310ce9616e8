/*
 * One menu entry whose attributes live in a string map filled from the JSON "item" object.
 * getValue turns a missing key into "", so hasOrientFragment and isAddTab treat an absent key as
 * set, while hasTransactionAnimation treats it as unset. Equality and hash code use the view id.
 */
package com.lorvino.common.menu.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class MenuItem {

  private String viewId;
  
  public MenuItem() {
  }
  
  public HashMap<String, String> getItems() {
    return items;
  }
  
  @SerializedName("item")
  private HashMap<String, String> items = new HashMap<String, String>();
  
  public boolean hasOrientFragment() {
	  return !getValue("OrientFragmentName").equals("N");
  }
  
  public boolean isAddTab() {
    return !getValue("IsAddTab").equals("N");
  }

  public boolean hasTransactionAnimation() {
    String value = getValue("TransactionAnimation");
    if (TextUtils.isEmpty(value)) {
      return false;
    }
    return !value.equals("N");
  }

  public String getValue(String key) {
    String v = items.get(key);
    if (v == null) {
      v = "";
    }
    return v;
  }
  
  public String getTransactionAnimation(){
	  return getValue("TransactionAnimation");
  }
  
  /**
   * Caches the ViewID attribute on first use; if it is empty, it is looked up again on the next
   * call.
   */
  public String getViewId() {
	  if (TextUtils.isEmpty(viewId))
		  viewId = getValue("ViewID");
    return viewId;
  }
  
  @Override
  public boolean equals(Object o) {
	  return !(o == null || !(o instanceof MenuItem)) && ((MenuItem)o).getViewId().equals(getViewId());
  }
  
  @Override
  public int hashCode() {
    return getViewId().hashCode();
  }

  public void setItems(HashMap<String, String> items) {
    this.items = items;
  }

}
