/*
 * startAudioCall, hangup, onDestroy's teardown and the stack's request, response and timeout
 * callbacks all run as tasks on a single-threaded executor, so the call state changes in
 * submission order. A call goes startCall, then REGISTER (with one digest retry), then INVITE with
 * an SDP offer, then ACK and RtpAudio on a 2xx answer. hangup, a BYE from the far end, failures
 * and timeouts set mCallEnded; after that, late answers are used only to close the call. Each
 * startCall tears down the previous stack and builds a new one.
 */
package net.valnoria.online.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import net.valnoria.online.Notification;
import net.valnoria.online.R;

/**
 * SIP user agent for one support call at a time, on the JAIN-SIP stack: it registers with the
 * login and password (digest), calls the operator, carries the audio over RTP (RtpAudio) and
 * reports its progress to SipCallActivity as local "net.valnoria.online.event" broadcasts.
 * All SIP work runs on one worker thread, in order.
 */
public class SipService extends Service implements SipListener {

    private static final String TAG = "MOB_CAB";

    public class LocalBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * The worker is shut down in onDestroy; from then on run drops any new work.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Random mRandom = new Random();

    private SipStackImpl mStack;
    private SipProvider mProvider;
    private final HeaderFactoryImpl mHeaders = new HeaderFactoryImpl();
    private final AddressFactoryImpl mAddresses = new AddressFactoryImpl();
    private final MessageFactoryImpl mMessages = new MessageFactoryImpl();
    private AuthenticationHelper mAuthHelper;

    private String mHost;
    private int mPort;
    private String mTransport;
    private String mAccount;
    private String mLogin;
    private String mPassword;
    private String mOperator;
    private String mLocalIp;
    private int mLocalPort;

    private ClientTransaction mInviteTx;
    private Dialog mDialog;
    private DatagramSocket mRtpSocket;
    private RtpAudio mRtp;
    private boolean mRinging;
    private boolean mCancelSent;
    /** Set once the call is over on this side: later answers to it are not reported. */
    private boolean mCallEnded = true;
    /**
     * isCallEstablished reads it from the caller's thread, so it is volatile; only the worker
     * writes it.
     */
    private volatile boolean mEstablished;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.startForegroundService(this, R.string.title_sip_service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hangup is queued before the teardown that onDestroy queues, so when the service is
        // destroyed, the BYE or CANCEL goes out before closeStack runs.
        if (intent != null && intent.hasExtra("net.valnoria.online.stop")) {
            hangup();
            stopSelf();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs the tasks already queued, so closeStack runs after any pending SIP
        // work and before the thread ends.
        run(this::closeStack);
        mWorker.shutdown();
        super.onDestroy();
    }

    /** Hands work to the SIP thread; after onDestroy there is none, and the work is dropped. */
    private void run(Runnable work) {
        try {
            mWorker.execute(work);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "SIP service stopped");
        }
    }

    public boolean isCallEstablished() {
        return mEstablished;
    }

    public void startAudioCall(String host, int port, String transport, String account,
                               String login, String password, String operator) {
        run(() -> startCall(host, port, transport, account, login, password, operator));
    }

    /** Ends the call: BYE once established, CANCEL while it rings. No event follows. */
    public void hangup() {
        run(() -> {
            // mProvider is null after a failed start or after closeStack; then there is nothing to
            // end.
            if (mCallEnded || mProvider == null) return;
            // Set before anything is sent, so answers that arrive for this call are used only to
            // close it.
            mCallEnded = true;
            try {
                if (mEstablished) {
                    mDialog.sendRequest(mProvider.getNewClientTransaction(mDialog.createRequest(Request.BYE)));
                } else if (mInviteTx != null) {
                    cancelInvite();
                }
            } catch (Exception e) {
                Log.e(TAG, "SIP hangup", e);
            }
            // stopAudio also clears mEstablished and, through RtpAudio.stop, closes mRtpSocket.
            stopAudio();
        });
    }

    /** CANCEL needs a provisional answer first; until then it waits for one (onInviteResponse). */
    private void cancelInvite() throws Exception {
        // mCancelSent stops a repeated provisional answer from sending a second CANCEL; in any
        // state other than PROCEEDING, nothing is sent.
        if (!mCancelSent && mInviteTx.getState() == TransactionState.PROCEEDING) {
            mCancelSent = true;
            mProvider.getNewClientTransaction(mInviteTx.createCancel()).sendRequest();
        }
    }

    private void startCall(String host, int port, String transport, String account,
                           String login, String password, String operator) {
        // Tears down any earlier stack and audio first; if a stack existed, this broadcasts
        // SIP_EVENT_THREAD_FINISHED before the new THREAD_STARTED.
        closeStack();
        mHost = host;
        mPort = port;
        // A null transport means UDP; any other value is lowercased, and the UDP checks below
        // ignore case.
        mTransport = transport == null ? ListeningPoint.UDP : transport.toLowerCase();
        mAccount = account;
        mLogin = login;
        mPassword = password;
        mOperator = operator;
        mCallEnded = false;
        mRinging = false;
        mCancelSent = false;
        // Clears the previous call's state; a null mInviteTx is what lets the REGISTER answer send
        // the INVITE.
        mInviteTx = null;
        try {
            // The local address is the one the route to the server leaves from; connecting a UDP
            // socket sends nothing.
            try (DatagramSocket probe = new DatagramSocket()) {
                // An unknown host throws here and takes the failure path below.
                probe.connect(InetAddress.getByName(host), port);
                mLocalIp = probe.getLocalAddress().getHostAddress();
            }
            Properties properties = new Properties();
            // A random suffix gives each new stack its own name.
            properties.setProperty("javax.sip.STACK_NAME", "valnoria-" + mRandom.nextInt(1000000));
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            // One thread takes the incoming messages, so their events come in the order they came.
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            mStack = new SipStackImpl(properties);
            // freePort picks the listening port, and the same port goes into the Via and Contact
            // of every request.
            mLocalPort = freePort();
            mProvider = mStack.createSipProvider(mStack.createListeningPoint(mLocalIp, mLocalPort, mTransport));
            mProvider.addSipListener(this);
            // The credentials are read from the fields when a challenge is answered, so the login
            // and password of the current startCall are used.
            mAuthHelper = mStack.getAuthenticationHelper((tx, realm) -> new UserCredentials() {
                public String getUserName() { return mLogin; }
                public String getPassword() { return mPassword; }
                public String getSipDomain() { return mHost; }
            }, mHeaders);
            // The RTP socket uses the same local address and any free port; that port is offered
            // in the INVITE's SDP.
            mRtpSocket = new DatagramSocket(new InetSocketAddress(mLocalIp, 0));
        } catch (Exception e) {
            Log.e(TAG, "SIP start", e);
            // If any step fails, the partial setup is undone, init-status false is reported and no
            // REGISTER is sent.
            closeStack();
            broadcast(new Intent().putExtra("event-id", SipEvent.SIP_EVENT_THREAD_STARTED).putExtra("init-status", false));
            return;
        }
        // The stack is up; the outcome of registration comes later through onResponse or
        // processTimeout.
        broadcast(new Intent().putExtra("event-id", SipEvent.SIP_EVENT_THREAD_STARTED).putExtra("init-status", true));
        try {
            Request register = newRequest(Request.REGISTER, null, mProvider.getNewCallId(), 1);
            // Registers for 600 seconds; the 2xx answer to this REGISTER is what triggers invite.
            register.addHeader(mHeaders.createExpiresHeader(600));
            mProvider.getNewClientTransaction(register).sendRequest();
        } catch (Exception e) {
            Log.e(TAG, "SIP register", e);
            // A REGISTER that cannot be sent is reported like a rejected one, and mCallEnded is
            // set.
            registerFailed();
        }
    }

    private int freePort() throws Exception {
        // Binds port 0 to learn a free port, then closes the socket again before the stack binds
        // that port. A datagram socket is used for UDP and a server socket for stream transports.
        if (ListeningPoint.UDP.equalsIgnoreCase(mTransport)) {
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(mLocalIp))) {
                return s.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(mLocalIp))) {
            return s.getLocalPort();
        }
    }

    /** A request to user@host (the registrar itself when user is null), from login@host. */
    private Request newRequest(String method, String user, CallIdHeader callId, long cseq) throws Exception {
        // The Request-URI is user@host:port, or host:port for REGISTER, with a transport parameter
        // unless the transport is UDP.
        SipURI target = mAddresses.createSipURI(user, mHost);
        target.setPort(mPort);
        if (!ListeningPoint.UDP.equalsIgnoreCase(mTransport)) target.setTransportParam(mTransport);
        Address from = mAddresses.createAddress(mAddresses.createSipURI(mLogin, mHost));
        // The subscriber's account number, when known, goes to the operator as the display name.
        if (mAccount != null && !mAccount.isEmpty()) from.setDisplayName(mAccount);
        // For REGISTER the To address is the login itself, the same as From.
        Address to = mAddresses.createAddress(mAddresses.createSipURI(user == null ? mLogin : user, mHost));
        // Builds the CSeq with the method, a random hex From tag, a To with no tag yet, one Via
        // for the local listening point, and Max-Forwards 70.
        Request request = mMessages.createRequest(target, method, callId,
                mHeaders.createCSeqHeader(cseq, method),
                mHeaders.createFromHeader(from, Integer.toHexString(mRandom.nextInt())),
                mHeaders.createToHeader(to, null),
                new ArrayList<>(Collections.singletonList(mHeaders.createViaHeader(mLocalIp, mLocalPort, mTransport, null))),
                mHeaders.createMaxForwardsHeader(70));
        // The Contact is login@localIp:localPort, where the server reaches this stack.
        SipURI contact = mAddresses.createSipURI(mLogin, mLocalIp);
        contact.setPort(mLocalPort);
        if (!ListeningPoint.UDP.equalsIgnoreCase(mTransport)) contact.setTransportParam(mTransport);
        request.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(contact)));
        return request;
    }

    private void invite() throws Exception {
        // The INVITE gets a new Call-ID, separate from the REGISTER's, and CSeq 1.
        Request invite = newRequest(Request.INVITE, mOperator, mProvider.getNewCallId(), 1);
        // The session id in o= is the current time in seconds; ptime 20 matches RtpAudio's
        // 160-sample packets.
        String ip = mLocalIp;
        // The offer: G.711 mu-law or A-law on the RTP socket.
        String sdp = "v=0\r\n"
                + "o=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 " + ip + "\r\n"
                + "s=-\r\n"
                + "c=IN IP4 " + ip + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + mRtpSocket.getLocalPort() + " RTP/AVP 0 8\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=ptime:20\r\n"
                + "a=sendrecv\r\n";
        invite.setContent(sdp, mHeaders.createContentTypeHeader("application", "sdp"));
        mInviteTx = mProvider.getNewClientTransaction(invite);
        // The dialog is taken before sending, so hangup and the 2xx handling have it; onResponse
        // replaces both after a digest retry.
        mDialog = mInviteTx.getDialog();
        mInviteTx.sendRequest();
    }

    @Override
    public void processResponse(ResponseEvent event) {
        // This runs on the stack's thread; handing it off keeps every state change on the worker.
        run(() -> onResponse(event));
    }

    private void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction tx = event.getClientTransaction();
        int code = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        // Answers that come after closeStack, or without a transaction, are dropped.
        if (mProvider == null || tx == null) return;
        try {
            // Only a first challenge is answered. A request that already carries credentials and
            // is challenged again falls through: a REGISTER fails through registerFailed, and an
            // INVITE ends with callClosed(401 or 407).
            if ((code == 401 || code == 407) && tx.getRequest().getHeader(AuthorizationHeader.NAME) == null
                    && tx.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
                ClientTransaction retry = mAuthHelper.handleChallenge(response, tx, mProvider, 5);
                if (Request.INVITE.equals(method)) {
                    // The retried INVITE replaces the tracked transaction and dialog, so answers
                    // to the first INVITE no longer match tx == mInviteTx.
                    mInviteTx = retry;
                    mDialog = retry.getDialog();
                }
                retry.sendRequest();
                return;
            }
            if (Request.REGISTER.equals(method)) {
                if (code >= 300) {
                    registerFailed();
                } else if (code >= 200 && mInviteTx == null && !mCallEnded) {
                    invite();
                }
            } else if (Request.INVITE.equals(method) && tx == mInviteTx) {
                onInviteResponse(event, code);
            }
        } catch (Exception e) {
            Log.e(TAG, "SIP response", e);
            // For example, an SDP port that is not a number ends the call with status 500; after
            // hangup, nothing more is reported.
            if (!mCallEnded) callClosed(500);
        }
    }

    private void onInviteResponse(ResponseEvent event, int code) throws Exception {
        Response response = event.getResponse();
        if (code >= 200 && code < 300) {
            // Uses the event's dialog when the stack gives one, otherwise the one taken from the
            // transaction.
            Dialog dialog = event.getDialog() != null ? event.getDialog() : mDialog;
            long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
            // Every 2xx is acknowledged with the CSeq of the answer, repeats included; only after
            // that are repeats dropped.
            dialog.sendAck(dialog.createAck(cseq));
            mDialog = dialog;
            if (mEstablished) return;   // the answer repeated
            if (mCallEnded) {
                // Answered just after a hangup: end it at once.
                dialog.sendRequest(mProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                return;
            }
            startAudio(response.getRawContent());
            mEstablished = true;
            broadcast(new Intent().putExtra("event-id", SipEvent.UA_EVENT_CALL_ESTABLISHED));
        } else if (mCallEnded) {
            // After hangup, a provisional answer is the cue for the pending CANCEL; final failures
            // are not reported.
            if (code < 200) cancelInvite();
        } else if ((code == 180 || code == 183) && !mRinging) {
            mRinging = true;
            String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
            broadcast(new Intent().putExtra("event-id", SipEvent.UA_EVENT_CALL_RINGING).putExtra("call-id", callId));
        } else if (code >= 300) {
            callClosed(code);
        }
    }

    /** Starts RTP towards the address, port and codec of the SDP answer. */
    private void startAudio(byte[] sdp) {
        // With no SDP in the answer, the call is still established but has no audio.
        if (sdp == null) return;
        // Without a c= line, the server host is used.
        String address = mHost;
        int port = 0;
        int payloadType = RtpAudio.PT_PCMU;
        for (String line : new String(sdp, StandardCharsets.UTF_8).split("\r?\n")) {
            String[] parts = line.trim().split(" ");
            if (line.startsWith("c=") && parts.length >= 3) {
                address = parts[2];
            } else if (line.startsWith("m=audio") && parts.length >= 4) {
                // "m=audio 40000 RTP/AVP 8 0" gives port 40000 and PCMA; PCMU is used unless the
                // first listed format is 8.
                port = Integer.parseInt(parts[1]);
                payloadType = "8".equals(parts[3]) ? RtpAudio.PT_PCMA : RtpAudio.PT_PCMU;
            }
        }
        // Port 0 (a rejected stream) or no m=audio line means no RTP.
        if (port == 0) return;
        mRtp = new RtpAudio(mRtpSocket, new InetSocketAddress(address, port), payloadType);
        mRtp.start();
    }

    private void stopAudio() {
        mEstablished = false;
        if (mRtp != null) {
            // Joins both RTP threads, up to a second each, on the worker thread.
            mRtp.stop();
            mRtp = null;
        }
    }

    private void registerFailed() {
        mCallEnded = true;
        broadcast(new Intent().putExtra("event-id", SipEvent.UA_EVENT_REGISTER_FAIL).putExtra("init-status", false));
    }

    private void callClosed(int code) {
        // Marks the call over, so later answers are used only to close it; code 0 sends no
        // call-scode.
        mCallEnded = true;
        stopAudio();
        Intent intent = new Intent().putExtra("event-id", SipEvent.UA_EVENT_CALL_CLOSED);
        if (code != 0) intent.putExtra("call-scode", code);
        broadcast(intent);
    }

    @Override
    public void processRequest(RequestEvent event) {
        run(() -> onRequest(event));
    }

    private void onRequest(RequestEvent event) {
        Request request = event.getRequest();
        // An ACK gets no response, and with no stack nothing is answered.
        if (mProvider == null || Request.ACK.equals(request.getMethod())) return;
        try {
            ServerTransaction tx = event.getServerTransaction();
            // A request outside any transaction the stack knows gets a new server transaction so
            // that it can be answered.
            if (tx == null) tx = mProvider.getNewServerTransaction(request);
            boolean bye = Request.BYE.equals(request.getMethod());
            // BYE is accepted with 200; every other request, an incoming INVITE included, is
            // refused with 501.
            tx.sendResponse(mMessages.createResponse(bye ? Response.OK : Response.NOT_IMPLEMENTED, request));
            // The far end hung up: an ordinary end of the call, without a status code.
            if (bye && !mCallEnded) callClosed(0);
        } catch (Exception e) {
            Log.e(TAG, "SIP request", e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        run(() -> {
            // Server transaction timeouts, and timeouts after the call has ended, are ignored.
            if (event.isServerTransaction() || mCallEnded) return;
            String method = event.getClientTransaction().getRequest().getMethod();
            // A REGISTER timeout counts as a failed registration; an INVITE timeout ends the call
            // with 408.
            if (Request.REGISTER.equals(method)) registerFailed();
            else if (Request.INVITE.equals(method)) callClosed(Response.REQUEST_TIMEOUT);
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        Log.e(TAG, "SIP I/O error with " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private void closeStack() {
        stopAudio();
        if (mRtpSocket != null) {
            mRtpSocket.close();
            mRtpSocket = null;
        }
        if (mStack != null) {
            // Clearing mProvider below makes queued answers and requests return early.
            if (mProvider != null) mProvider.removeSipListener(this);
            mStack.stop();
            mStack = null;
            mProvider = null;
            // The event is sent only when a stack was torn down, so a second closeStack sends
            // nothing.
            broadcast(new Intent().putExtra("event-id", SipEvent.SIP_EVENT_THREAD_FINISHED));
        }
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay in this process; receivers filter on the action and read event-id.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction("net.valnoria.online.event"));
    }
}
