/*
 * Integer ids carried in the "event-id" extra of local broadcasts: negative values mark
 * service-thread states, non-negative ones are UA event indices.
 */
package net.valnoria.online.sip;

class SipEvent {

    static final int SIP_EVENT_NONE = -1;
    static final int SIP_EVENT_THREAD_FINISHED = -2;
    static final int SIP_EVENT_THREAD_STARTED = -3;

    // UA event indices.
    static final int UA_EVENT_REGISTER_FAIL = 2;
    static final int UA_EVENT_CALL_RINGING = 10;
    static final int UA_EVENT_CALL_ESTABLISHED = 12;
    static final int UA_EVENT_CALL_CLOSED = 13;
}
