/*
 * Native part of TracerouteThread: a UDP traceroute over IPv4 that reads the ICMP answers from the
 * socket's error queue (IP_RECVERR), so it needs no raw socket and no privileges. The result goes
 * back through TracerouteInfo.from(bytes, 0) in the layout TracerouteInfo.toStream writes.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <linux/errqueue.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include "net_valnoria_online_net_TracerouteThread.h"

#define MAX_HOPS 30
#define NUM_PROBES 3
#define PACKET_SIZE 60          /* IP header + UDP header + payload, as traceroute counts it */
#define PAYLOAD_SIZE (PACKET_SIZE - 28)
#define BASE_PORT 33434
#define WAIT_MS 1000

typedef struct { unsigned char *p; size_t len, cap; int failed; } buf_t;

static void put(buf_t *b, const void *data, size_t n) {
    unsigned char *p;
    if (b->len + n > b->cap) {
        if (b->failed || !(p = realloc(b->p, (b->len + n) * 2))) {
            b->failed = 1;
            return;
        }
        b->p = p;
        b->cap = (b->len + n) * 2;
    }
    memcpy(b->p + b->len, data, n);
    b->len += n;
}

static void put_int(buf_t *b, int v) {
    uint32_t be = htonl((uint32_t) v);
    put(b, &be, 4);
}

static void put_str(buf_t *b, const char *s) {
    size_t n = s ? strlen(s) : 0;
    put_int(b, (int) n);
    if (n) put(b, s, n);
}

static void put_double(buf_t *b, double d) {
    uint64_t u;
    unsigned char out[8];
    int i;
    memcpy(&u, &d, 8);
    for (i = 0; i < 8; i++) out[i] = (unsigned char) (u >> (8 * (7 - i)));
    put(b, out, 8);
}

static double now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000.0 + tv.tv_usec / 1000.0;
}

static const char *unreach_text(int code) {
    switch (code) {
        case 0: return "!N";
        case 1: return "!H";
        case 2: return "!P";
        case 13: return "!X";
        default: return "!U";
    }
}

/* One probe; returns 1 when the destination (or an unreachable error) ends the trace. Hops go by
 * address only, as with traceroute -n: a reverse lookup would ask a name server and may wait long. */
static int probe(int fd, struct sockaddr_in *dst, int ttl, int port, buf_t *out) {
    char payload[PAYLOAD_SIZE], addr[INET_ADDRSTRLEN] = "";
    union { struct cmsghdr align; char buf[512]; } ctrl;
    struct sockaddr_in from, orig;
    const char *error = NULL;
    int done = 0, got = 0;
    double start, msec = 0;

    memset(payload, 0, sizeof(payload));
    setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
    dst->sin_port = htons(port);
    start = now_ms();
    if (sendto(fd, payload, sizeof(payload), 0, (struct sockaddr *) dst, sizeof(*dst)) < 0) {
        error = strerror(errno);
        done = 1;
    }
    while (!error && !got) {
        struct pollfd pfd = { fd, POLLIN | POLLERR, 0 };
        int left = WAIT_MS - (int) (now_ms() - start);
        if (left <= 0 || poll(&pfd, 1, left) <= 0) {
            error = "timeout";
            break;
        }
        if (pfd.revents & POLLERR) {
            struct iovec iov = { payload, sizeof(payload) };
            struct msghdr msg = { .msg_name = &orig, .msg_namelen = sizeof(orig), .msg_iov = &iov,
                    .msg_iovlen = 1, .msg_control = &ctrl, .msg_controllen = sizeof(ctrl) };
            struct cmsghdr *c;
            if (recvmsg(fd, &msg, MSG_ERRQUEUE) < 0) continue;
            if (ntohs(orig.sin_port) != port) continue;   /* a late answer to an older probe */
            for (c = CMSG_FIRSTHDR(&msg); c; c = CMSG_NXTHDR(&msg, c)) {
                struct sock_extended_err *e;
                if (c->cmsg_level != SOL_IP || c->cmsg_type != IP_RECVERR) continue;
                e = (struct sock_extended_err *) CMSG_DATA(c);
                got = 1;
                msec = now_ms() - start;
                if (e->ee_origin == SO_EE_ORIGIN_ICMP) {
                    memcpy(&from, SO_EE_OFFENDER(e), sizeof(from));
                    inet_ntop(AF_INET, &from.sin_addr, addr, sizeof(addr));
                    if (e->ee_type == 3) {
                        done = 1;
                        if (e->ee_code != 3) error = unreach_text(e->ee_code);
                    }
                } else {
                    error = strerror(e->ee_errno);
                    done = 1;
                }
            }
        } else if (pfd.revents & POLLIN) {
            socklen_t len = sizeof(from);
            if (recvfrom(fd, payload, sizeof(payload), 0, (struct sockaddr *) &from, &len) < 0) continue;
            got = done = 1;
            msec = now_ms() - start;
            inet_ntop(AF_INET, &from.sin_addr, addr, sizeof(addr));
        }
    }
    put_str(out, addr[0] ? addr : NULL);
    put_str(out, addr[0] ? addr : NULL);
    put_str(out, error);
    put_double(out, msec);
    return done;
}

static void report_error(JNIEnv *env, jobject thiz, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "setTracerouteError", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, (*env)->NewStringUTF(env, text));
}

JNIEXPORT jboolean JNICALL Java_net_valnoria_online_net_TracerouteThread_callTraceroute(
        JNIEnv *env, jobject thiz, jstring jhost) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    struct addrinfo hints, *res = NULL;
    struct sockaddr_in dst;
    char addr[INET_ADDRSTRLEN];
    buf_t out = { NULL, 0, 0, 0 };
    int fd, on = 1, ttl, p, done = 0, rc;
    size_t hops_at;
    uint32_t hops;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    rc = getaddrinfo(host, NULL, &hints, &res);
    if (rc != 0) {
        report_error(env, thiz, gai_strerror(rc));
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        return JNI_FALSE;
    }
    memcpy(&dst, res->ai_addr, sizeof(dst));
    freeaddrinfo(res);
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0 || setsockopt(fd, IPPROTO_IP, IP_RECVERR, &on, sizeof(on)) < 0) {
        report_error(env, thiz, strerror(errno));
        if (fd >= 0) close(fd);
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        return JNI_FALSE;
    }
    inet_ntop(AF_INET, &dst.sin_addr, addr, sizeof(addr));

    put_str(&out, host);
    put_str(&out, addr);
    put_int(&out, MAX_HOPS);
    put_int(&out, PACKET_SIZE);
    hops_at = out.len;
    put_int(&out, 0);           /* hop count, filled in below */
    for (ttl = 1; ttl <= MAX_HOPS && !done; ttl++) {
        put_int(&out, ttl);
        put_int(&out, NUM_PROBES);
        for (p = 0; p < NUM_PROBES; p++) {
            done |= probe(fd, &dst, ttl, BASE_PORT + (ttl - 1) * NUM_PROBES + p, &out);
        }
    }
    close(fd);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (out.failed) {
        free(out.p);
        report_error(env, thiz, strerror(ENOMEM));
        return JNI_FALSE;
    }
    hops = htonl((uint32_t) (ttl - 1));
    memcpy(out.p + hops_at, &hops, 4);

    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) out.len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) out.len, (const jbyte *) out.p);
    free(out.p);
    jclass infoClass = (*env)->FindClass(env, "net/valnoria/online/net/TracerouteInfo");
    jmethodID from = (*env)->GetStaticMethodID(env, infoClass, "from",
            "([BI)Lnet/valnoria/online/net/TracerouteInfo;");
    jobject info = (*env)->CallStaticObjectMethod(env, infoClass, from, bytes, 0);
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "setTracerouteInfo",
            "(Lnet/valnoria/online/net/TracerouteInfo;)V");
    (*env)->CallVoidMethod(env, thiz, set, info);
    return JNI_TRUE;
}
