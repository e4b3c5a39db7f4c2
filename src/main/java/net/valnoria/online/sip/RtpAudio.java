/*
 * start runs two threads that share the socket. One reads 160 samples from the microphone, encodes
 * them and sends one packet every 20 ms. The other parses each arriving packet, decodes its
 * payload and writes it to the voice-call stream. stop clears the running flag and closes the
 * socket, which ends both loops' blocking calls, then waits up to a second for each thread. The
 * static codec methods convert between 16-bit linear samples and 8-bit G.711 codes, in both
 * directions.
 */
package net.valnoria.online.sip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

/**
 * The call's audio: G.711 (PCMU, payload type 0, or PCMA, 8) in RTP over UDP, from the microphone
 * to the far end and from the far end to the speaker. 8 kHz mono, 20 ms (160 samples) per packet.
 */
class RtpAudio {

    static final int PT_PCMU = 0;
    static final int PT_PCMA = 8;

    private static final int RATE = 8000;
    private static final int SAMPLES = 160;
    private static final int HEADER = 12;

    private final DatagramSocket mSocket;
    private final InetSocketAddress mRemote;
    private final int mPayloadType;
    private final Thread mSender = new Thread(this::send, "rtp-send");
    private final Thread mReceiver = new Thread(this::receive, "rtp-receive");
    /**
     * These are written by the worker threads and read by stop on another thread, hence volatile.
     */
    private volatile boolean mRunning = true;
    private volatile int mSent;
    private volatile int mReceived;

    RtpAudio(DatagramSocket socket, InetSocketAddress remote, int payloadType) {
        mSocket = socket;
        mRemote = remote;
        mPayloadType = payloadType;
    }

    void start() {
        mSender.start();
        mReceiver.start();
    }

    void stop() {
        mRunning = false;
        // Closing the socket makes a blocked receive throw, so the receive loop ends even when no
        // packet comes; a send on the closed socket also throws and breaks its loop.
        mSocket.close();
        try {
            mSender.join(1000);
            mReceiver.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Log.i("MOB_CAB", "RTP packets sent " + mSent + ", received " + mReceived);
    }

    private void send() {
        // Buffers at least ten packets (3200 bytes, 200 ms), or the platform minimum if that is
        // larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 2 * 10);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            // No microphone (or no permission): silence is sent instead.
            Log.e("MOB_CAB", "AudioRecord", e);
        }
        Random random = new Random();
        // The sequence number, timestamp and SSRC start at random values. The int sequence number
        // counts on past 0xFFFF, but putInt16 keeps only its low 16 bits, so on the wire it wraps
        // to 0.
        int seq = random.nextInt(0x10000);
        int timestamp = random.nextInt();
        int ssrc = random.nextInt();
        short[] pcm = new short[SAMPLES];
        byte[] packet = new byte[HEADER + SAMPLES];
        long next = System.nanoTime();
        while (mRunning) {
            int n = recorder.read(pcm, 0, SAMPLES);
            // A short or failed read (negative n) leaves the rest of the frame as silence, so
            // every packet carries 160 samples.
            Arrays.fill(pcm, Math.max(n, 0), SAMPLES, (short) 0);
            // Version 2 with no padding, extension or CSRC; the next byte has the marker bit
            // clear.
            packet[0] = (byte) 0x80;
            packet[1] = (byte) mPayloadType;
            putInt16(packet, 2, seq++);
            putInt32(packet, 4, timestamp);
            putInt32(packet, 8, ssrc);
            // The timestamp advances by the sample count, 160 per packet at 8 kHz.
            timestamp += SAMPLES;
            for (int i = 0; i < SAMPLES; i++) {
                packet[HEADER + i] = mPayloadType == PT_PCMA ? linearToAlaw(pcm[i]) : linearToUlaw(pcm[i]);
            }
            try {
                mSocket.send(new DatagramPacket(packet, packet.length, mRemote));
                mSent++;
                // Keeps the 20 ms pace when the recorder answers faster than real time.
                next += 20_000_000L;
                // When the loop is behind schedule, wait is zero or negative and the next packet
                // goes out at once to catch up.
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) Thread.sleep(wait);
            } catch (IOException | InterruptedException e) {
                break;
            }
        }
        recorder.release();
    }

    private void receive() {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 2 * 10);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        byte[] buffer = new byte[2048];
        // Each payload byte decodes to one sample, so the sample array is as long as the byte
        // buffer.
        short[] pcm = new short[buffer.length];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (mRunning) {
            try {
                // receive shrinks the packet length to what arrived, so the length is reset before
                // each call.
                packet.setLength(buffer.length);
                mSocket.receive(packet);
            } catch (IOException e) {
                break;
            }
            int length = packet.getLength();
            // A packet too short for the fixed header, or not version 2, is dropped.
            if (length < HEADER || (buffer[0] & 0xC0) != 0x80) continue;
            // Skips the fixed header and 4 bytes for each CSRC counted in the low four bits.
            int offset = HEADER + 4 * (buffer[0] & 0x0F);
            if ((buffer[0] & 0x10) != 0 && offset + 4 <= length) {
                // With the extension bit set, skips the 4-byte extension header plus its length in
                // 32-bit words, read from the header's last two bytes; a length of 1 skips 8 bytes
                // in all.
                offset += 4 + 4 * (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
            }
            // With the padding bit set, the last byte gives the number of padding bytes to drop
            // from the end.
            if ((buffer[0] & 0x20) != 0) length -= buffer[length - 1] & 0xFF;
            // The top bit of the second byte is the marker, so only the low 7 bits give the
            // payload type.
            int type = buffer[1] & 0x7F;
            // Packets with no payload left, or with another payload type, are skipped; a 172-byte
            // packet with no CSRC, extension or padding gives 160 samples.
            if (offset >= length || (type != PT_PCMU && type != PT_PCMA)) continue;
            for (int i = offset; i < length; i++) {
                pcm[i - offset] = type == PT_PCMA ? alawToLinear(buffer[i]) : ulawToLinear(buffer[i]);
            }
            mReceived++;
            // Audio is played as soon as it is decoded; lost or late packets are not filled in.
            track.write(pcm, 0, length - offset);
        }
        track.stop();
        track.release();
    }

    private static void putInt16(byte[] b, int at, int v) {
        // Writes big-endian, as RTP headers require, and keeps only the low bits of v.
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static void putInt32(byte[] b, int at, int v) {
        putInt16(b, at, v >> 16);
        putInt16(b, at + 2, v);
    }

    /** The segment (exponent) of a biased magnitude: the position of its highest bit above bit 7. */
    private static int segment(int magnitude) {
        int seg = 0;
        while (seg < 7 && magnitude >= (0x100 << seg)) seg++;
        return seg;
    }

    static byte linearToUlaw(short sample) {
        int pcm = sample;
        int sign = pcm < 0 ? 0x80 : 0;
        if (pcm < 0) pcm = -pcm;
        // Clipping at 32635 and adding the G.711 bias of 0x84 keeps the sum below 0x8000. The
        // segment and the four bits below the leading one then make the code, and the whole byte
        // is inverted. For 1000: 1132, segment 3, mantissa (1132 >> 6) & 0x0F = 1, giving ~0x31 =
        // 0xCE.
        pcm = Math.min(pcm, 32635) + 0x84;
        int seg = segment(pcm);
        return (byte) ~(sign | (seg << 4) | ((pcm >> (seg + 3)) & 0x0F));
    }

    static short ulawToLinear(byte b) {
        int u = ~b & 0xFF;
        // Rebuilds the magnitude from the mantissa and segment, then removes the bias: 0xCE
        // inverts to 0x31, giving (((1 << 3) + 0x84) << 3) - 0x84 = 988.
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
        return (short) ((u & 0x80) != 0 ? -magnitude : magnitude);
    }

    static byte linearToAlaw(short sample) {
        int pcm = sample;
        // In A-law a set sign bit means positive, the opposite of mu-law.
        int sign = pcm >= 0 ? 0x80 : 0;
        // Subtracting one maps -32768 to 32767, so the magnitude never overflows.
        if (pcm < 0) pcm = -pcm - 1;
        pcm = Math.min(pcm, 32767) >> 3;
        int code;
        // Inputs below 256 in linear terms fall in segment 0, which is linear with codes 0 to 15.
        if (pcm < 32) {
            code = pcm >> 1;
        } else {
            // For 1000: pcm is 125, segment(1000) is 2, and the code is (2 << 4) | ((125 >> 2) &
            // 0x0F) = 0x2F; with the sign, 0xAF ^ 0x55 = 0xFA.
            int seg = segment(pcm << 3);
            code = (seg << 4) | ((pcm >> seg) & 0x0F);
        }
        // The XOR with 0x55 inverts every even bit, as G.711 A-law transmits them.
        return (byte) ((sign | code) ^ 0x55);
    }

    static short alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xFF;
        int seg = (a >> 4) & 7;
        int magnitude = ((a & 0x0F) << 4) + 8;
        // Segment 0 keeps only the half-step offset; higher segments add the implied leading bit
        // and shift. 0xFA gives segment 2 and (0xF0 + 8 + 0x100) << 1 = 1008.
        if (seg > 0) magnitude = (magnitude + 0x100) << (seg - 1);
        return (short) ((a & 0x80) != 0 ? magnitude : -magnitude);
    }
}
