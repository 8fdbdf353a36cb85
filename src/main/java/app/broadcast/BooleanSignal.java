package app.broadcast;

import java.util.concurrent.TimeUnit;

public class BooleanSignal {
    private boolean signaled;
    private Object lock = new Object();
    private long count = 0;
    
    public BooleanSignal(boolean initialState) {
    	signaled = initialState;
    }
    
    public void signal() {
    	synchronized(lock) {
            signaled = true;
            count++;
            lock.notifyAll();
    	}
    }
    
    public boolean await(long time,TimeUnit unit) throws InterruptedException {
    	// The cases fall through without break, so each unit multiplies down to milliseconds: 2
    	// MINUTES becomes 120000.
    	switch (unit) {
		case DAYS:
			time *= 24;
		case HOURS:
			time *= 60;
		case MINUTES:
			time *= 60;
		case SECONDS:
			time *= 1000;
		case MILLISECONDS:
			break;
		case NANOSECONDS:
			// Anything under one millisecond rounds to 0, and wait(0) waits with no time limit.
			time /= 1000000;
			break;
		case MICROSECONDS:
			time /= 1000;
			break;
		default:
			time = 0;
			break;
		}
    	synchronized(lock) {
            // Waits at most once for a signal
            if(!signaled) 
        	lock.wait(time);
            // The signal is consumed on exit whether it arrived or not.
            signaled = false;
        }    	
    	return false;
    }
}
