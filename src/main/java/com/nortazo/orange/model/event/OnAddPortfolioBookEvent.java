/*
 * Carries one UserPortfolioBook object, set by the constructor and never replaced, since there is
 * no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserPortfolioBook;

public class OnAddPortfolioBookEvent {

    private UserPortfolioBook portfolioBook;

    public OnAddPortfolioBookEvent(UserPortfolioBook portfolioBook) {
        this.portfolioBook = portfolioBook;
    }

    public UserPortfolioBook getPortfolioBook() {
        return portfolioBook;
    }
}
