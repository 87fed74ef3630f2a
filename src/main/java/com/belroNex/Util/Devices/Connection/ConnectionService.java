/*
 * Runs one client link through its whole lifecycle. start() spawns a connect thread that calls the
 * subclass's connect(), and the subclass reports back through onConnected and onDisconnected. Once
 * connected, worker threads start according to what the protocol and link ask for: a reader that
 * hands received bytes to a single-thread executor, a sender that drains the command queue, a file
 * sender that drains a separate queue, and a keep-alive. onDisconnected tears all of this down and
 * notifies listeners. If start is still requested, it schedules a reconnect after
 * CONNECTION_TIMEOUT. mStatus and mStarted are the shared state, and mLock serializes start and
 * disconnect handling.
 */
package com.belroNex.Util.Devices.Connection;

import android.content.Context;
import android.util.Log;

import com.belroNex.Util.WeakRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnectionService<P extends ClientProtocol> implements IClientConnectionListener, IClientConnection {
    private static final String TAG =  ConnectionService.class.getSimpleName();
    /**
     * Delay in milliseconds before an automatic reconnect, passed to startInternal after a
     * disconnect.
     */
    private static final long CONNECTION_TIMEOUT = 3000;
    /**
     * PriorityBlockingQueue is unbounded, so this only sizes its initial array and put() never
     * blocks.
     */
    private static final int QUEUE_CAPACITY = 100;
    /**
     * Type codes that get() uses to choose which subclass to build.
     */
    public static final int CONNECTION_BLUETOOTH = 1;
    public static final int CONNECTION_USBSERIAL = 2;
    public static final int CONNECTION_NSD = 3;
    public static final int CONNECTION_JMDNS = 4;
    public static final int CONNECTION_HOTSTOP = 5;
    public static final int CONNECTION_BLUETOOTH_SERVER = 6;

    /**
     * Copy-on-write lets the raise methods iterate while other threads add or remove listeners.
     */
    private List<IConnectionServiceListener> mListeners = new CopyOnWriteArrayList<>();
    private ConnectionState mStatus = ConnectionState.DISCONNECTED;
    private Thread mConnectThread;
    private ReceivingThread mReceivingThreadRunnable;
    private Thread mReceivingThread;
    private SendingThread mSendingThreadRunnable;
    private Thread mSendingThread;

    private SendingFileThread mSendingFileThreadRunnable;
    private Thread mSendingFileThread;
    
    private P mProtocol;
    /**
     * Records the caller's wish to be connected: only stop() clears it, so it stays true across
     * automatic reconnects.
     */
    private AtomicBoolean mStarted;

    private ClientConnection mClientConnection;
    private ExecutorService mExecutorService;
    private Context mContext;
    /**
     * Ordered by Command's natural ordering rather than arrival order; SendingThread drains it.
     */
    PriorityBlockingQueue<Command> mMessageQueue;
    /**
     * Holds only commands that carry a file; SendingFileThread drains it.
     */
    PriorityBlockingQueue<Command> mMessageFileQueue;

    private KeepAliveThread mKeepAliveThreadRunnable;
    private Thread mKeepAliveThread;
    /**
     * Time of the last non-file command queued; the keep-alive uses it to measure how long the
     * link has been idle.
     */
    private long mLastQueuedTime;

    private final Object mLock = new Object();
    
    public ConnectionService(Context context, P protocol) {
        mContext = context;
        mProtocol = protocol;
        // Gives the protocol a back-reference so it can read and write through this service's
        // IClientConnection methods.
        mProtocol.setConnection(this);
        mStarted = new AtomicBoolean(false);
        mMessageQueue = new PriorityBlockingQueue<Command>(QUEUE_CAPACITY);
        mMessageFileQueue = new PriorityBlockingQueue<Command>(QUEUE_CAPACITY);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Does nothing unless the link is DISCONNECTED, so repeated calls while CONNECTING or
     * CONNECTED are ignored.
     */
    public void start() {
    	if(!supported())
    		return ;
        synchronized (mLock) {
            if(mStatus == ConnectionState.DISCONNECTED) {
                // An earlier connect thread may still be sleeping out its timeout; interrupting it
                // makes it return without connecting, so only the new thread connects.
                if(mConnectThread!=null) {
                    mConnectThread.interrupt();
                    mConnectThread =null;
                }
                mStarted.set(true);
                // A timeout of 0 means connect() runs immediately on the new thread.
                startInternal(0);
            }
        }
    }

    /**
     * Reports CONNECTING to listeners before the thread exists, so they are notified even if
     * connect() fails at once.
     */
    private void startInternal(long timeout) {
    	if(!supported()) 
    		return ;

        onConnecting();
        mConnectThread = new Thread(new ConnectThread(this, timeout));
        mConnectThread.start();

    }

    public boolean isStarted() {
        return mStarted.get();
    }

    public void stop() {
        mStarted.set(false);
        stopInternal(true);
    }

    /**
     * userMethode is passed through to the subclass's disconnect: true when called from stop(),
     * false from onDisconnected.
     */
    private void stopInternal(boolean userMethode) {

        // DISCONNECTED is set first, so the reader's isStartedInternal loop ends and nested
        // onDisconnected calls return at their status check.
        setConnectionState(ConnectionState.DISCONNECTED);
        stopThreads();
        disconnect(userMethode);

        // The service detaches from the client before disconnecting it, and the field is cleared
        // so read/write return -1 from then on.
        if(mClientConnection!=null) {
            mClientConnection.removeConnectionListener(this);
            mClientConnection.disconnect();
        }
        mClientConnection=null;

        try {
            // Blocks the calling thread for a second; together with the executor wait in
            // stopThreads, stop() can take up to about three seconds.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Interrupting the connect thread while it sleeps ends it without calling connect().
        if(mConnectThread!=null) {
            mConnectThread.interrupt();
            mConnectThread =null;
        }
    }

    protected void setConnectionState(ConnectionState state) {
        mStatus = state;
    }

    public ConnectionState getConnectionState() {
        return mStatus;
    }
    
    /**
     * Duplicates are skipped, so a listener added twice is notified only once.
     */
    public void addConnectionListener(IConnectionServiceListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }
    
    public void removeConnectionListener(IConnectionServiceListener listener) {
        if (mListeners.contains(listener))
            mListeners.remove(listener);
    }
    
    /**
     * Subclasses hand over a new link here; any previous link is detached and disconnected first,
     * and the new one is connected with this service as its listener.
     */
    protected void setConnection(ClientConnection connection) {
        if (mClientConnection != null) {
            mClientConnection.removeConnectionListener(this);
            mClientConnection.disconnect();
        }
        mClientConnection = connection;
        mClientConnection.addConnectionListener(this);
        mClientConnection.connect();
    }

    public void onConnecting() {
        setConnectionState(ConnectionState.CONNECTING);
        raiseOnConnecting();
    }
    
    private void raiseOnConnecting() {
        if (mListeners != null) {
            for (IConnectionServiceListener listener : mListeners) {
                if (listener != null)
                    listener.onConnecting();
            }
        }
    }
    
    @Override
    public void onConnected() {
        // The connect attempt is over, so later start or stop calls have no thread to interrupt.
        mConnectThread = null;
        // CONNECTED must be set before startThreads, because the reader loops only while
        // isStartedInternal sees CONNECTED.
        setConnectionState(ConnectionState.CONNECTED);
        raiseOnConnected();
        startThreads();
    }
    
    private void raiseOnConnected() {
        if (mListeners != null) {
            for (IConnectionServiceListener listener : mListeners) {
                if (listener != null)
                    listener.onConnected();
            }
        }
    }

    @Override
    public void onDisconnected() {
        // Checked once without the lock and again inside it. The reader, the sender and the
        // connect thread can each report the same drop, and only the first does the teardown and
        // notify.
        if(mStatus != ConnectionState.DISCONNECTED){
            synchronized (mLock) {
                if(mStatus ==ConnectionState.DISCONNECTED){
                    return;
                }
                stopInternal(false);
                raiseOnDisonnected();
            }
            System.out.println("On disconnect ============");
            // Sleeps outside the lock so stop() or start() can run meanwhile; the check below then
            // restarts only if still wanted and nobody else has restarted.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (mLock) {
                if(mStarted.get() && mStatus ==ConnectionState.DISCONNECTED ){
                    System.out.println("Restart service============");
                    // For example, a drop reported by the reader leads to a new ConnectThread that
                    // sleeps 3000 ms and then calls connect().
                    startInternal(CONNECTION_TIMEOUT);
                }
            }
        }
    }
    
    private void raiseOnDisonnected() {
        if (mListeners != null) {
            for (IConnectionServiceListener listener : mListeners) {
                if (listener != null)
                    listener.onDisconnected();
            }
        }
    }
    
    public P getProtocol() {
        return mProtocol;
    }
    
    public ClientConnection getClient() {
        return mClientConnection;
    }
    
    /**
     * Stops any previous set of workers first. The executor is created before the reader so that
     * queueReceivedCommand has somewhere to submit.
     */
    private void startThreads() {
        stopThreads();
        mExecutorService = Executors.newSingleThreadExecutor();
        if(requiresRead()) {
            mReceivingThreadRunnable = new ReceivingThread(this);
            mReceivingThread = new Thread(mReceivingThreadRunnable);
            mReceivingThread.start();
        }
        if(requiresSend()) {
            mSendingThreadRunnable = new SendingThread(this);
            mSendingThread = new Thread(mSendingThreadRunnable);
            mSendingThread.start();
        }
        if(requiresSendFile()) {
            mSendingFileThreadRunnable = new SendingFileThread(this);
            mSendingFileThread = new Thread(mSendingFileThreadRunnable);
            mSendingFileThread.start();
        }
        // Unlike the other workers, keep-alive depends on the client link rather than the
        // protocol, so it needs mClientConnection already set.
        if (requiresKeepAlive()) {
            mKeepAliveThreadRunnable = new KeepAliveThread(this);
            mKeepAliveThread = new Thread(mKeepAliveThreadRunnable);
            mKeepAliveThread.start();
        }
    }
    
    /**
     * Only signals each worker and drops the references without joining the threads; each exits
     * the next time its loop checks. The executor is shut down, so already submitted processing
     * finishes, and the wait for it is capped at 2 seconds.
     */
    public void stopThreads() {
        
        if (mReceivingThread != null) {
            // The reader sees this flag only after its current receiveCommand call returns or
            // throws.
            mReceivingThreadRunnable.stop();            
        }

        mReceivingThreadRunnable = null;
        mReceivingThread = null;
        
        if (mSendingThread != null) {
            mSendingThreadRunnable.stop();
        }
        mSendingThreadRunnable = null;
        mSendingThread = null;

        if (mSendingFileThread != null) {
            mSendingFileThreadRunnable.stop();
        }
        mSendingFileThreadRunnable = null;
        mSendingFileThread = null;

        if (mKeepAliveThread != null) {
            mKeepAliveThreadRunnable.stop();
        }
        mKeepAliveThread = null;
        mKeepAliveThreadRunnable = null;
        
        if (mExecutorService != null) {
            if (!mExecutorService.isTerminated()) {
                if (!mExecutorService.isShutdown())
                    mExecutorService.shutdown();
                try {
                    // An interrupt during the wait is ignored, and the executor is dropped either
                    // way.
                    mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            mExecutorService = null;
        }
    }
    
    /**
     * Requires both the wish to be connected and a live link; the reader loops on this condition.
     */
    protected boolean isStartedInternal() {
        return mStarted.get() && mStatus == ConnectionState.CONNECTED;
    }
    
    /**
     * Returns null when there is no protocol; the reader skips null and empty results.
     */
    protected byte[] receiveCommand() throws IOException {
        if(mProtocol != null)
            return mProtocol.receiveCommand();
        return null;
    }
    
    /**
     * Received commands are processed one at a time, in arrival order, on the single executor
     * thread and not on the reader thread. They are dropped without notice once the executor is
     * gone or shut down.
     */
    protected void queueReceivedCommand(final byte[] data) {
        if (mExecutorService != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()) {
            mExecutorService.submit(new WeakRunnable<ConnectionService>(this) {
                @Override
                public void run() {
                    mParent.get().mProtocol.processCommandInternal(data);
                }

            });
        }
    }
    
    private long getTimeout() {
        return mProtocol.getTimeout();
    }
    
    protected void sendCommand(Command command) throws IOException {
        if(mProtocol != null)
            mProtocol.sendCommand(command);
    }
    
    protected void commandFailed(Command command) {
        if(mProtocol != null)
            mProtocol.commandFailed(command);
    }

    /**
     * Opens a separate connection from the subclass for each file and lets the protocol send the
     * command header. It then streams the file in 4096-byte chunks. On any failure both streams
     * are closed and the protocol gets sendFileFailed; success is not reported here.
     */
    private void sendFile(Command command) {
        FileClientConnection clientConnection = null;
        FileInputStream fileInputStream = null;
        try {
            clientConnection = getFileConnection();
            System.out.println(command.getFile().getPath());
            File file  = new File(command.getFile().getPath());
            fileInputStream = new FileInputStream(file);
            mProtocol.sendFileCommand(clientConnection,command.getBytes());
            int read ;
            byte[] bytesFile = new byte[4096];
            // read() returns -1 at end of file, which ends the loop; it returns 0 only for a
            // zero-length buffer, which never happens here.
            while ((read =fileInputStream.read(bytesFile)) >0){
                clientConnection.write(bytesFile,0,read);
            }
            fileInputStream.close();
            clientConnection.close();
        }catch (Exception e){
            e.printStackTrace();
            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (IOException ignored) { }
            }
            if (clientConnection != null) {
                try { clientConnection.close(); } catch (Exception ignored) { }
            }
            mProtocol.sendFileFailed(command.getFile());
        }

    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if(mClientConnection != null)
            return mClientConnection.read(buffer, offset, length);
        return -1;
    }
    
    @Override
    public int write(byte[] buffer, int offset, int length) throws IOException {
        if(mClientConnection != null)
            return mClientConnection.write(buffer, offset, length);
        return -1;
    }
    
    @Override
    public void queueCommand(final Command command) {
        try {
            if(command.getFile() != null){
                mMessageFileQueue.put(command);
            }else{
                mLastQueuedTime = System.currentTimeMillis();
                ensureSending();
                mMessageQueue.put(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void ensureSending() {
        // Restarts the sending thread when it has died while the link is still
        // CONNECTED.
        if(mSendingThread != null && mSendingThread.getState() == Thread.State.TERMINATED && getConnectionState() == ConnectionState.CONNECTED) {
            mSendingThreadRunnable = new SendingThread(this);
            mSendingThread = new Thread(mSendingThreadRunnable);
            mSendingThread.start();
        }
    }

    @Override
    public void clearCommands() {
        mMessageQueue.clear();
        mMessageFileQueue.clear();
    }
    
    private boolean requiresSendFile() {
        return mProtocol != null && mProtocol.requiresSendFile();
    }
    
    private boolean requiresSend() {
        return mProtocol != null && mProtocol.requiresSend();
    }
    
    private boolean requiresRead() {
        return mProtocol != null && mProtocol.requiresRead();
    }
    
    /**
     * Depends on the installed link, so startThreads can only answer this after setConnection has
     * run.
     */
    public boolean requiresKeepAlive() {
        return mClientConnection != null && mClientConnection.requiresKeepAlive();
    }
    
    /**
     * Each type reads its own keys from deviceIds, such as address, name and UUID for Bluetooth or
     * network_ssid and network_password for the hotspot. Any other type gives null.
     * UUID.fromString throws if the UUID entry is null or malformed.
     */
    public static ConnectionService get(Context context, int type, Map<String,String> deviceIds, ClientProtocol protocol) {
    	if (type == CONNECTION_BLUETOOTH) {
    		return new BluetoothConnectionService<>(context, deviceIds.get("address"), deviceIds.get("name"), UUID.fromString(deviceIds.get("UUID")), protocol, null, 0);
    	} else if (type == CONNECTION_BLUETOOTH_SERVER) {
    		return new BluetoothServerConnectionService<>(context, deviceIds.get("address"), deviceIds.get("name"), UUID.fromString(deviceIds.get("UUID")), protocol);
    	} else if (type == CONNECTION_NSD) {
    		return new NSDConnectionService(context, deviceIds.get("name"), protocol);
    	}else if(type == CONNECTION_JMDNS){
            return new JmDNSConnectionService(context, deviceIds.get("name"), protocol);
        }else if(type == CONNECTION_HOTSTOP){
            return new HotspotConnectionService(context, protocol, deviceIds.get("network_ssid"), deviceIds.get("network_password"));
        }
    	return null;
    }
    
    public abstract String getID();
    
    /**
     * When a subclass returns false, start and startInternal return without doing anything.
     */
    public boolean supported() {
        return true;
    }

    /**
     * Runs on the ConnectThread; any exception it throws is treated as a disconnect, which
     * schedules a retry.
     */
    public abstract void connect();
    protected abstract void disconnect(boolean userMethode);
    protected abstract FileClientConnection getFileConnection() throws IOException;
    
    /**
     * Wakes up about every 10 seconds and queues the protocol's keep-alive command when no
     * ordinary command has been queued for 10 seconds and the message queue is empty.
     */
    static class KeepAliveThread implements Runnable {
        private boolean mStopped;
        private AtomicBoolean mStarted = new AtomicBoolean(true);
        protected WeakReference<ConnectionService> mParent;
        
        public KeepAliveThread(ConnectionService parent) {
            mParent = new WeakReference<ConnectionService>(parent);
        }


        public void run() {

            // The keep-alive command is fetched once and reused for every send.
            Command keepAlive = mParent.get().mProtocol.keepAlive();
            long delay = 10000;
            while (mParent.get().isStarted() && mStarted.get()) {
                try {
                    Thread.sleep(delay);
                    long diff = System.currentTimeMillis()-mParent.get().mLastQueuedTime;
                    if(diff >= 10000 && mParent.get().mMessageQueue.isEmpty())
                        mParent.get().queueCommand(keepAlive);
                    // Example: a command queued 4000 ms ago gives diff 4000, so nothing is sent
                    // and the next sleep is 6000 ms. A diff of 12000 sends a keep-alive and gives
                    // -2000, which is reset to 10000.
                    delay = 10000 - diff;
                    if(delay < 0){
                        delay = 10000;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mStopped = true;
        }
        
        public boolean isStopped() {return mStopped;}
        public void stop() {mStarted.set(false);}
    }

    /**
     * Sends queued files one after another on its own thread. A StopCommand or a cleared flag ends
     * it, and any unexpected exception is reported as a disconnect.
     */
    static class SendingFileThread implements Runnable{
        private boolean mStopped;
        private AtomicBoolean mStarted = new AtomicBoolean(true);
        protected WeakReference<ConnectionService<?>> mParent;
        
        public SendingFileThread(ConnectionService parent) {
            mParent = new WeakReference<ConnectionService<?>>(parent);
        }
        
        @Override
        public void run() {
            Command command = null;
            try {
                while (mParent.get().isStarted() && mStarted.get()) {
                    command = mParent.get().mMessageFileQueue.take();
                    // The flag is checked again after take() because stop() may have been called
                    // while the thread was blocked.
                    if (!mStarted.get() || StopCommand.class.isInstance(command)) {
                        break;
                    }
                    if (command.getFile() != null) {
                        mParent.get().sendFile(command);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "Error sending thread: ", e);
                e.printStackTrace();
                mParent.get().onDisconnected();
            } 
            mStopped = true;
        }
        
        public boolean isStopped() {return mStopped;}
        /**
         * A StopCommand is queued only when the queue is empty, to wake a blocked take().
         * Otherwise the next real item wakes the thread, which then sees the flag and exits
         * without sending that item.
         */
        public void stop() {
            mStarted.set(false);
            if (mParent.get().mMessageFileQueue.isEmpty()) {
                mParent.get().mMessageFileQueue.put(new StopCommand());
            }
        }
    }
    
    // Placeholder queued to wake a thread blocked on take() so it can exit
    private static class StopCommand extends Command {
        public StopCommand() {
            super(null);
        }
        
        @Override
        public byte[] getBytes() {
            return new byte[0];
        }
        
        @Override
        public CommandConfirmation isConfirmationCommand(byte[] data) {
            return CommandConfirmation.NO;
        }
        
        @Override
        public boolean willWaitConfirmation() {
            return false;
        }
    }
    
    
    /**
     * Drains the message queue in priority order on its own thread, one command at a time, through
     * the protocol's sendCommand.
     */
    static class SendingThread implements Runnable {
        private boolean mStopped;
        private AtomicBoolean mStarted = new AtomicBoolean(true);
        protected WeakReference<ConnectionService<?>> mParent;
        
        public SendingThread(ConnectionService parent) {
            mParent = new WeakReference<ConnectionService<?>>(parent);
        }
        
        @Override
        public void run() {
            Command command = null;
            try {
                while (mParent.get().isStarted() && mStarted.get()) {
                    command = mParent.get().mMessageQueue.take();
                    // A real command taken after stop was requested is still sent before the loop
                    // ends.
                    if (!mStarted.get() || StopCommand.class.isInstance(command)) {
                        if (!StopCommand.class.isInstance(command))
                            mParent.get().sendCommand(command);
                        break;
                    }
                    mParent.get().sendCommand(command);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "Error sending thread: ", e);
                e.printStackTrace();
                // The command in hand is reported as failed. A disconnect is raised here only when
                // there is no reader; otherwise the reader's IOException handling raises it.
                if(command!=null)
                    mParent.get().commandFailed(command);
                if(!mParent.get().requiresRead())
                    mParent.get().onDisconnected();
            }
            // A StopCommand left at the head of the queue is removed, so the next SendingThread
            // does not exit on it straight away.
            Command nullCommand = mParent.get().mMessageQueue.peek();
            if(nullCommand != null && StopCommand.class.isInstance(nullCommand)){
                mParent.get().mMessageQueue.remove(nullCommand);
            }
            mStopped = true;
        }
        
        public boolean isStopped() {return mStopped;}
        /**
         * With an empty queue, a StopCommand wakes take() and the thread exits. Otherwise the flag
         * is cleared: the thread sends the one command it takes next and exits, and the rest stay
         * queued.
         */
        public void stop() {
            if (mParent.get().mMessageQueue.isEmpty()) {
                mParent.get().mMessageQueue.put(new StopCommand());
            } else {
                mStarted.set(false);
            }
            
        }
    }

    /**
     * Reads commands in a loop while the link is up and passes each non-empty payload to the
     * executor; an IOException ends the loop.
     */
    private static class ReceivingThread implements Runnable {
        protected AtomicBoolean mStarted = new AtomicBoolean(true);
        private boolean mStopped;
        protected WeakReference<ConnectionService> mParent;
        
        public ReceivingThread(ConnectionService parent) {
            mParent = new WeakReference<ConnectionService>(parent);
        }
        
        @Override
        public void run() {
            try {
                while (mParent.get().isStartedInternal() && mStarted.get()) {
                    byte[] data = mParent.get().receiveCommand();
                    if (mStarted.get() && data != null && data.length > 0) {
                        mParent.get().queueReceivedCommand(data);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading thread: ", e);
                e.printStackTrace();
                // Reports the drop only if the service has not already stopped this reader;
                // otherwise the IOException came from the teardown itself.
                if(mStarted.get()&&!mStopped)
                    mParent.get().onDisconnected();
            }
            mStopped = true;
        }
        
        public boolean isStopped() {return mStopped;}
        public void stop() {mStarted.set(false);}
    }

    /**
     * Sleeps for the given timeout, then calls connect() if the service is still started; an
     * interrupt during the sleep cancels the attempt.
     */
    static class ConnectThread implements Runnable {
        private long mTimeout;
        protected WeakReference<ConnectionService> mParent;
        public ConnectThread(ConnectionService parent, long timeout) {
            mTimeout = timeout;
            mParent = new WeakReference<ConnectionService>(parent);
        }
        @Override
        public void run() {
            if (mTimeout > 0) {
                try {
                    Thread.sleep(mTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (!mParent.get().isStarted())
                return;
            try {
                mParent.get().connect();
            } catch (Exception e) {
                Log.e(TAG, "Error connectiong: ", e);
                e.printStackTrace();
                // Status is still CONNECTING here, so onDisconnected tears down and, after 300 ms
                // plus the 3000 ms timeout, tries again.
                mParent.get().onDisconnected();
            }
            
        }
    }



}
