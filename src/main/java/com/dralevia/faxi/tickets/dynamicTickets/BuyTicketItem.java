package com.dralevia.faxi.tickets.dynamicTickets;

import com.dralevia.faxi.model.entities.TicketToBuy;

/**
 * A ticket offered for sale and how many are still available; -1 while that is loading.
 */
public class BuyTicketItem {

    private TicketToBuy ticket;
    private int count;

    public BuyTicketItem(TicketToBuy ticket, int count) {
        this.ticket = ticket;
        this.count = count;
    }

    public TicketToBuy getTicket() {
        return ticket;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
