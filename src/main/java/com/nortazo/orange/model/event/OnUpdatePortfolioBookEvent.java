/*
 * Wraps one UserPortfolioBook passed to the constructor. The reference is held as given and
 * returned by the getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserPortfolioBook;

public class OnUpdatePortfolioBookEvent {
  private UserPortfolioBook portfolioBook;

  public OnUpdatePortfolioBookEvent(UserPortfolioBook portfolioBook) {
    this.portfolioBook = portfolioBook;
  }

  public UserPortfolioBook getPortfolioBook() {
    return portfolioBook;
  }
}
