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
			// Any remainder rounds up, so a positive time under one millisecond waits 1 ms rather than forever.
			time = time / 1000000 + (time % 1000000 > 0 ? 1 : 0);
			break;
		case MICROSECONDS:
			time = time / 1000 + (time % 1000 > 0 ? 1 : 0);
			break;
		default:
			time = 0;
			break;
		}
    	boolean received;
    	synchronized(lock) {
            // Waits at most once for a signal
            if(!signaled) 
        	lock.wait(time);
            // The signal is consumed on exit whether it arrived or not.
            received = signaled;
            signaled = false;
        }    	
    	return received;
    }
}
