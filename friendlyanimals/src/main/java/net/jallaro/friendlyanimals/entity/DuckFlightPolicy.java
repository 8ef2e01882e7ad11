/*
 * Tick counts and per-tick block speeds that bound duck flight.
 */
package net.jallaro.friendlyanimals.entity;

public final class DuckFlightPolicy {
    public static final int MAX_TICKS=40, COOLDOWN=200;
    static final int MAX_CANDIDATES=6, MAX_SAMPLES=150, MAX_CELLS=3087;
    static final double SPEED=.20, MAX_HORIZONTAL=.22, MAX_UP=.24, MAX_DOWN=-.12, PEAK=.88, CEILING=1.25,
            ENVELOPE_RADIUS=.85, ENVELOPE_TOP=1.05;
    private DuckFlightPolicy(){}
    /**
     * A negative clock, or a clock behind the last attempt, keeps the cooldown closed. A duck that
     * has never tried is ready at once.
     */
    static boolean cooldownReady(long now,long previous){return now>=0&&(previous==Long.MIN_VALUE||(now>=previous&&now-previous>=COOLDOWN));}
    static boolean acceptableMotion(double x,double y,double z){return Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)&&x*x+z*z<=0.07840000000000001&&y>=-.16&&y<=MAX_UP;}
    static double ascent(int tick){return Math.max(.04,.18-tick*.02);}
}
