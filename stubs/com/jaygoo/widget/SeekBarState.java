// Stand-in for Jay-Goo's RangeSeekBar (com.jaygoo.widget), which no registry here serves.
package com.jaygoo.widget;

/**
 * The library's state also holds indicator text and isMin/isMax flags.
 */
public class SeekBarState {
    public float value;
}
