/*
 * Carries one fix in the units MessageBuilder.build writes; build scales lon and lat by 1e7,
 * rounds alt, and copies speed, course and accuracy.
 */
package com.jalberix.wiatag.core.protocol;

/**
 * A fix as a data message carries it: degrees, metres, km/h, degrees and metres (0..255).
 */
public class Position {
    final double lon;
    final double lat;
    final double alt;
    final short speed;
    final short course;
    final byte accuracy;

    public Position(double lon, double lat, double alt, short speed, short course, byte accuracy) {
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
        this.speed = speed;
        this.course = course;
        this.accuracy = accuracy;
    }
}
