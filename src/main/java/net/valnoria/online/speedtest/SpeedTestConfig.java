package net.valnoria.online.speedtest;

/**
 * How much a speed test measures: request counts, chunk sizes (MiB) and the longest time (s) each
 * transfer stage may run.
 */
public class SpeedTestConfig {
    public int count_ping = 10;
    public int dl_ckSize = 4;
    public int count_dl = 8;
    public int ul_ckSize = 1;
    public int count_ul = 8;
    public double time_dl_max = 15;
    public double time_ul_max = 15;
    public int timeout_msec = 5000;
}
