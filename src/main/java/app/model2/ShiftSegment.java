/*
 * Holds a segment with id, kind, rank, code, count and amount, stamped with its creation time, and
 * compares segments by value.
 */
package app.model2;

import app.model.ObservableValue;

import java.util.Date;

public class ShiftSegment extends ObservableValue {
    public int id = -1;
    public int kind = 0;
    public int pending = 0;
    public int count = 0;
    public int rank = 0;
    public int code = 0;

    public Date stamp = new Date();
    public double amount = 0.0;

    public ShiftSegment(int anId, int aRank, int aCode, double aWeight, int kind, int aCount) {
        super();
        id = anId;
        this.kind = kind;
        code = aCode;
        rank = aRank;
        count = aCount;
        amount = aWeight;
    }

    /**
     * Equality covers id, rank, kind, code, stamp and amount, but not pending or count. Because
     * stamp defaults to the creation time, two segments built with the same arguments in different
     * milliseconds are unequal. Amounts compare by bit pattern.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ShiftSegment other = (ShiftSegment) obj;
        if (id != other.id) return false;
        if (rank != other.rank) return false;
        if (kind != other.kind) return false;
        if (code != other.code) return false;
        if (stamp == null) {
            if (other.stamp != null) return false;
        } else if (!stamp.equals(other.stamp)) {
            return false;
        }
        return Double.doubleToLongBits(amount) == Double
                .doubleToLongBits(other.amount);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + rank;
        result = prime * result + kind;
        result = prime * result + code;
        result = prime * result + ((stamp == null) ? 0 : stamp.hashCode());
        // Folds the 64-bit pattern of amount into an int by XOR of its high and low halves,
        // matching the bits that equals compares.
        long temp;
        temp = Double.doubleToLongBits(amount);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
