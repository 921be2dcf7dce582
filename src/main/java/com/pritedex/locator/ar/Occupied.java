/*
 * A from/to integer pair; AROccupiedPool zeroes both when reusing it.
 */
package com.pritedex.locator.ar;

public class Occupied {
    int from;
    int to;
}
