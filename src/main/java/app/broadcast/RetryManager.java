/*
 * Keeps in-flight messages in a concurrent map keyed by transaction ID and polls them every two
 * seconds on a Handler. Each pass runs checkTimeouts. A retryable entry gets onRetry and a fresh
 * clock after a delay that depends on its count; past the retry limit it gets onTimeout and is
 * dropped. A non-retryable entry times out after 60 seconds. removePending takes an entry off the
 * map, after which no further callbacks fire for it.
 */
package app.broadcast;

import android.os.Handler;

import com.quabero.androidclient.common.VOAnalytics;
import com.quabero.androidclient.networking.vomessage.VOMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import listeners.RetryListener;

/**
 * Manager for storing in-flight transactions
 * and notifying a listener when they should be retried or have timed out
 */
public class RetryManager {
	
	private static final Logger log = LoggerFactory.getLogger(RetryManager.class);
	
	private final int maxRetries = 3;
	private final int initialDelay = 2000;
	private final int timeout = 60000;
	
	// Minimum number of milliseconds to wait before each retry, keyed by retry count
	private static final Map<Integer, Integer> retryDelays;
	    
    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
        // The delay grows with the count: an entry at count 1 is retried after 2 s, at count 2
        // after 4 s and at count 3 after 8 s; counts outside 1 to 3 have no entry here.
        aMap.put(1, 2000);
        aMap.put(2, 4000);
        aMap.put(3, 8000);
        retryDelays = Collections.unmodifiableMap(aMap);
    }
    

    private final Map<String, PendingTransaction> pending = new ConcurrentHashMap<String, PendingTransaction>();
    private static volatile RetryManager instance = null;
    private RetryListener listener;
    protected VOAnalytics analytics;

	/**
	 * new Handler() binds to the looper of the thread that builds the first instance, so
	 * getInstance must first be called from a thread with a looper; the checks then run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself after each pass, and nothing in this class cancels it, so polling repeats
	 * every initialDelay ms.
	 */
	Runnable retryRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	checkTimeouts();
	    	
	    	// Reschedule
	    	handler.postDelayed(retryRunnable, initialDelay);
	    }		
	};

   public class PendingTransaction {
        private VOMessage message;
        private int retryCount;
        private long startTime;
        private boolean retryable;
        private String txnId;
        
    	public int getRetryCount() {
			return retryCount;
		}

		public String getTxnId() {
			return txnId;
		}

		public long getStartTime() {
			return startTime;
		}

		public VOMessage getMessage() {
			return message;
		}

		public void setRetryCount(int retryCount) {
			this.retryCount = retryCount;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
    }
    
	private RetryManager(VOAnalytics analytics){
        this.analytics = analytics;
		scheduleCheck();
	}
	
	private void checkTimeouts() {

        if(this.pending.size() > 0) {

            long now = System.currentTimeMillis();

            // The map is a ConcurrentHashMap, so removing entries inside this loop does not throw
            // ConcurrentModificationException.
            for(Map.Entry<String, PendingTransaction> entry : this.pending.entrySet()) {

                PendingTransaction pendingTxn = entry.getValue();

                long responseTime = now - pendingTxn.getStartTime();

                if(pendingTxn.retryable == true){
                    int retrycount = pendingTxn.getRetryCount();
                    // Example: count 3 with 8100 ms elapsed becomes 4, which exceeds maxRetries,
                    // so the entry times out. Count 1 after 2100 ms becomes 2, its clock restarts
                    // and onRetry fires.
                    if(responseTime > retryDelays.get(retrycount)){
                        retrycount++;
                        if (retrycount > maxRetries) {
                            if(this.listener != null) {
                                listener.onTimeout(entry.getValue().getMessage());
                            }
                            this.pending.remove(entry.getKey());

                            log.info("TIMED-OUT! TXN: " + pendingTxn.getTxnId() + "; msgName = " + pendingTxn.getMessage().getMESSAGE()  + "; responseTime (TIMED-OUT): "+ (System.currentTimeMillis() - pendingTxn.getStartTime())+ "ms");

                        } else {
                            entry.getValue().setRetryCount(retrycount);
                            entry.getValue().setStartTime(now);

                            if(this.listener != null) {
                                listener.onRetry(entry.getValue().getMessage());
                            }
                        }
                    }
                } else { // RETRY NOT Allowed..
                    if(responseTime > timeout) {

                        if(this.listener != null) {
                            listener.onTimeout(entry.getValue().getMessage());
                        }
                        this.pending.remove(entry.getKey());

                        log.info("TIMED-OUT! (w/ NO RETRIES) TXN: " + pendingTxn.getTxnId() + "; msgName = " + pendingTxn.getMessage().getMESSAGE() + "; responseTime (TIMED-OUT): " + (System.currentTimeMillis() - pendingTxn.getStartTime()) + "ms");

                    }
                }
            }
        }
	}

	/**
	 * Double-checked locking on the volatile field; the analytics argument is used only by the
	 * call that creates the instance and is ignored after that.
	 */
	public static RetryManager getInstance(VOAnalytics analytics){
		if (instance == null) {
			synchronized (RetryManager.class) {
				if (instance == null) {
					instance = new RetryManager(analytics);
				}
			}
		}
		return instance;
	}
	
	private void scheduleCheck(){
		handler.postDelayed(retryRunnable, initialDelay);
	}
		
	public String newTransactionId(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns null when the ID is not pending, for example after it has already timed out.
	 */
	public PendingTransaction removePending(String txid){
		return pending.remove(txid);
	}


}
