/*
 * Builds the menu map once, in the constructor: loadMenus reads the raw menu JSON through
 * JsonResourceReader, parses it into MenuConfig and replaces the empty map that initMenus created.
 * Items are then served by id. Because loadMenus is protected and runs during construction, an
 * override runs before the subclass's fields are initialized.
 */
package com.lorvino.common.menu.model;

import com.lorvino.common.JsonResourceReader;
import com.lorvino.common.R;
import com.lorvino.mportal.BaseApplication;

import java.util.LinkedHashMap;

public class MenuManager {

  private LinkedHashMap<String, MenuItem> menus;

  public MenuManager() {
    initMenus();
  }

  private void initMenus() {
	  BaseApplication.getInstance();
    menus = new LinkedHashMap<String, MenuItem>();
    loadMenus();
  }
  
  public MenuItem getMenu(String menuId) {
    return menus.get(menuId);
  }
  
  public LinkedHashMap<String, MenuItem> getMenus() {
    return menus;
  }
  
  protected void loadMenus() {
	  JsonResourceReader reader = new JsonResourceReader(BaseApplication.getInstance().getResources(), R.raw.menu);
	  MenuConfig config= reader.parse(MenuConfig.class);
	  setMenus(config.menu);
  }
  
  public void setMenus(LinkedHashMap<String, MenuItem> menus) {
    this.menus = menus;
  }

}
