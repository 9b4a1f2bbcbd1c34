/*
 * States that vcallImpl reports to its tracker during a call.
 */
package com.weldalia.libvcall;

public enum vcallStates {IDLE, ACTIVE, ICECOMPL, RMTVIDEO, ICEDISC, SIGDISC}
