/*
 * Holds a slot with id, kind, rank, start and end hours and an amount, stamped with its creation
 * time; the constructor stores its aWeight argument as amount.
 */
package app.model2;

import app.model.ObservableValue;

import java.util.Date;

public class ScheduleSlot extends ObservableValue {
    public int id = -1;
    public int kind = 0;
    public int rank = 0;

    public int startHour = 0;
    public int endHour = 0;
    public Date stamp = new Date();
    public double amount = 0.0;

    public ScheduleSlot(int anId, int aRank, int aStartHour, int anEndHour, double aWeight, int kind) {
        super();
        id = anId;
        this.kind = kind;
        rank = aRank;
        startHour = aStartHour;
        endHour = anEndHour;
        amount = aWeight;
    }
}
