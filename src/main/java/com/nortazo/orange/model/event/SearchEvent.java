/*
 * Describes a search request: a keyword and a SearchMode, optional type, language and sort
 * filters, and an int origin tab. The three constructors widen step by step. Any field a shorter
 * constructor omits keeps its default, which is null for the object fields and 0 for fromTab.
 * Every field is read through a getter, and none has a setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.SearchBookLang;
import com.nortazo.orange.model.SearchBookTypeMode;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.SearchSortType;

public class SearchEvent {
  private String keyword;
  private SearchMode searchMode;
  private SearchBookTypeMode searchBookTypeMode;
  private SearchBookLang searchBookLang;
  private SearchSortType searchSortType;
  private int fromTab;

  /**
   * Leaves fromTab at 0 and all three filters null.
   */
  public SearchEvent(String keyword, SearchMode searchMode) {
    this.keyword = keyword;
    this.searchMode = searchMode;
  }

  /**
   * Adds the origin tab but still leaves the type, language and sort filters null.
   */
  public SearchEvent(String keyword, SearchMode searchMode, int fromTab) {
    this.keyword = keyword;
    this.searchMode = searchMode;
    this.fromTab = fromTab;
  }

  /**
   * The only constructor that sets the type, language and sort filters. It still accepts null for
   * any of them.
   */
  public SearchEvent(String keyword, SearchMode searchMode, SearchBookTypeMode searchBookTypeMode, SearchBookLang searchBookLang, SearchSortType searchSortType, int fromTab) {
    this.keyword = keyword;
    this.searchMode = searchMode;
    this.searchBookTypeMode = searchBookTypeMode;
    this.searchBookLang = searchBookLang;
    this.searchSortType = searchSortType;
    this.fromTab = fromTab;
  }

  public String getKeyword() {
    return keyword;
  }

  public SearchMode getSearchMode() {
    return searchMode;
  }

  public SearchBookTypeMode getSearchBookTypeMode() {
    return searchBookTypeMode;
  }

  public SearchBookLang getSearchBookLang() {
    return searchBookLang;
  }

  public SearchSortType getSearchSortType() {
    return searchSortType;
  }

  public int getFromTab() {
    return fromTab;
  }
}
