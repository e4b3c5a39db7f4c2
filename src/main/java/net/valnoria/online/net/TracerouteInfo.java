/*
 * Holds a traceroute result: target host and address, hop limit, packet size, and a list of hops,
 * each with a TTL and its probes. The result moves between an in-memory tree, a binary stream and
 * a JSON object. from and toStream use the same field order, so what toStream writes reads back
 * with from, except that empty strings come back as null.
 */
package net.valnoria.online.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracerouteInfo extends ReadWriteBinary {

    /**
     * One probe at a hop. Any of its strings may be null, which the binary form carries as length
     * 0.
     */
    static class Probe {
        String host;
        String address;
        String error;
        double msec;

        Probe(String host, String address, String error, double msec) {
            this.host = host;
            this.address = address;
            this.error = error;
            this.msec = msec;
        }
    }

    /**
     * Hops keep insertion order, which lets from rebuild them in stream order.
     */
    static class Hop {
        final int ttl;
        final List<Probe> probes;

        Hop(int ttl) {
            this.ttl = ttl;
            probes = new ArrayList<>();
        }

        void addProbe(String host, String address, String error, double msec) {
            probes.add(new Probe(host, address, error, msec));
        }
    }

    private final String mHost;
    private final String mAddress;
    private final int mNumHopsMax;
    private final int mPacketSize;
    private final List<Hop> mHops;

    TracerouteInfo(String host, String address, int numHopsMax, int packetSize) {
        mHost = host;
        mAddress = address;
        mNumHopsMax = numHopsMax;
        mPacketSize = packetSize;
        mHops = new ArrayList<>();
    }

    private Hop addHop(int ttl) {
        Hop hop = new Hop(ttl);
        mHops.add(hop);
        return hop;
    }

    /**
     * Keys with a null value are left out, because org.json's put with null removes the key. msec
     * becomes a string with three decimals in the US locale, so 12.3456 gives "12.346" with a dot
     * on any device. A JSONException makes the method return null.
     */
    JSONObject toJSONObject() {
        try {
            JSONArray jHops = new JSONArray();
            for (Hop h : mHops) {
                JSONArray jProbes = new JSONArray();
                for (Probe p : h.probes) {
                    JSONObject jp = new JSONObject();
                    jp.put("host", p.host);
                    jp.put("address", p.address);
                    jp.put("error", p.error);
                    jp.put("msec", String.format(Locale.US, "%.3f", p.msec));
                    jProbes.put(jp);
                }
                JSONObject hop = new JSONObject();
                hop.put("ttl", h.ttl);
                hop.put("probes", jProbes);
                jHops.put(hop);
            }
            JSONObject diag = new JSONObject();
            diag.put("host", mHost);
            diag.put("address", mAddress);
            diag.put("num_hops_max", mNumHopsMax);
            diag.put("packet_size", mPacketSize);
            diag.put("hops", jHops);
            return diag;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads from ib with no bounds checks, so a truncated buffer throws
     * ArrayIndexOutOfBoundsException. Each string advances ib by 4 plus its byte length, each int
     * by 4 and each double by 8. Hop and probe counts read from the data set how many times the
     * loops run.
     */
    static TracerouteInfo from(byte[] b, int ib) {
        StrResult strResult = readString(b, ib);
        ib = strResult.offset;
        String host = strResult.value;
        strResult = readString(b, ib);
        ib = strResult.offset;
        String ipAddress = strResult.value;
        int maxHops = readInt(b, ib);
        ib += 4;
        int packetSize = readInt(b, ib);
        ib += 4;
        TracerouteInfo info = new TracerouteInfo(host, ipAddress, maxHops, packetSize);

        int numHops = readInt(b, ib);
        ib += 4;
        Hop hop;
        for (int ih = 0; ih < numHops; ++ih) {
            int ttl = readInt(b, ib);
            ib += 4;
            hop = info.addHop(ttl);
            int numProbes = readInt(b, ib);
            ib += 4;
            for (int ip = 0; ip < numProbes; ++ip) {
                strResult = readString(b, ib);
                ib = strResult.offset;
                String probeHost = strResult.value;
                strResult = readString(b, ib);
                ib = strResult.offset;
                String probeAddress = strResult.value;
                strResult = readString(b, ib);
                ib = strResult.offset;
                String probeError = strResult.value;
                double msec = readDouble(b, ib);
                ib += 8;
                hop.addProbe(probeHost, probeAddress, probeError, msec);
            }
        }

        return info;
    }

    /**
     * One 8-byte buffer is reused: each int fills its first 4 bytes and only those are written,
     * while each msec fills and writes all 8. Layout: host, address, hop limit, packet size, hop
     * count, then for each hop its ttl and probe count, and for each probe three strings and msec.
     */
    void toStream(OutputStream out) throws IOException {
        byte[] b = new byte[8];
        writeString(out, mHost);
        writeString(out, mAddress);
        writeInt(b, mNumHopsMax);
        out.write(b, 0, 4);
        writeInt(b, mPacketSize);
        out.write(b, 0, 4);
        writeInt(b, mHops.size());
        out.write(b, 0, 4);
        for (Hop h : mHops) {
            writeInt(b, h.ttl);
            out.write(b, 0, 4);
            writeInt(b, h.probes.size());
            out.write(b, 0, 4);
            for (Probe p : h.probes) {
                writeString(out, p.host);
                writeString(out, p.address);
                writeString(out, p.error);
                writeDouble(b, p.msec);
                out.write(b);
            }
        }
    }
}
