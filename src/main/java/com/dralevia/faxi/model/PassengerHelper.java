package com.dralevia.faxi.model;

/**
 * A passenger of the active journey: user id and transaction id (tid).
 */
public class PassengerHelper {

    private int id;
    private int tid;

    public PassengerHelper(int id, int tid) {
        this.id = id;
        this.tid = tid;
    }

    public int getId() {
        return id;
    }

    public int getTid() {
        return tid;
    }
}
