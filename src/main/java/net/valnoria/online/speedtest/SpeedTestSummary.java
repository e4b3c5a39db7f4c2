/*
 * Public-field holder for one speed test's rates, ping, jitter, IP info, test id and share link.
 */
package net.valnoria.online.speedtest;

public class SpeedTestSummary {
    public double downloadMbps;
    public double uploadMbps;
    public double pingMsec;
    public double jitterMsec;
    public String ipInfo;
    public String id;
    public String shareURL;
}
