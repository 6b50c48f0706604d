/*
 * Carries one UserPortfolioBook object, set once by the constructor and read through its getter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserPortfolioBook;

public class OnDeletePortfolioBookEvent {

    private UserPortfolioBook portfolioBook;

    public OnDeletePortfolioBookEvent(UserPortfolioBook portfolioBook) {
        this.portfolioBook = portfolioBook;
    }

    public UserPortfolioBook getPortfolioBook() {
        return portfolioBook;
    }
}
