/*
 * Recycles Occupied objects through a stack: obtain pops one and zeroes it, or makes a new one,
 * and recycle pushes it back.
 */
package com.pritedex.locator.ar;

import java.util.Stack;

public class AROccupiedPool {
    private int max;

    private final Stack<Occupied> mAvailable = new Stack<Occupied>();

    public Occupied obtain() {
        final Occupied occupied;
        if (mAvailable.size() > 0) {
            occupied = mAvailable.pop();
            occupied.from=0;
            occupied.to=0;
        } else {
            occupied = new Occupied();
        }
        return occupied;
    }

    public void recycle(Occupied o) {
        mAvailable.push(o);

        // max records the most objects ever waiting at once.
        if (mAvailable.size() > max) {
            max = mAvailable.size();
        }
    }

    public int max() {
        return max;
    }

    public int current() {
        return mAvailable.size();
    }
}
