/*
 * Tracks running activities by a caller-supplied key and broadcasts app foreground and background
 * changes. onActivityStarted and onActivityStopped update the shared map under that map's lock.
 * The first start broadcasts at once and starts connection handling. The last stop marks the
 * socket backgrounded and schedules onInactiveTimeout two minutes later. getInstance must run
 * before either callback, because it creates the handler they use.
 */
package app.broadcast;

import android.content.Intent;
import android.os.Handler;

import com.quabero.androidclient.QuabeRoApplication;

import java.util.HashMap;

import app.common.ConnectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.session.SocketManager;

public class AppActiveManager
{
    // Singleton instance
    private static AppActiveManager instance;

    // Maps an activity key to its running state
    private static HashMap<String, Boolean> activeActivities = new HashMap<String, Boolean>();

    // Logger
    private static final Logger log = LoggerFactory.getLogger(AppActiveManager.class);

    // Handler used to delay broadcasting the inactive state
    private static Handler handler = null;

    // Lock object
    private static Object lock = new Object();

    // Whether the app is currently considered active
    private Boolean active = false;

    public static AppActiveManager getInstance() {
        synchronized(lock) {
            if (instance == null) {
                instance = new AppActiveManager();
                // The handler is bound to the application's main looper, so onInactiveTimeout runs
                // on the main thread whichever thread called onActivityStopped.
                handler = new Handler(QuabeRoApplication.getAppContext().getMainLooper());
            }
            
            lock.notifyAll();
        }
        return instance;
    }
    
    private void onInactiveTimeout() {
        synchronized (this.activeActivities) {
            // A start during the delay refills the map, so an app that returns within the window
            // keeps active true and sends nothing.
            if (this.activeActivities.keySet().isEmpty()) {
                log.debug("Inactive delay timer expired... AND we are still inactive.  Broadcast that we are not fully inactive");
                this.active = false;
                broadcastActiveChanged();
            } else {
                log.debug("Inactive delay timer expired... BUT we are still active.  Don't do anything!");
            }
        }
    }
    
    private void broadcastActiveChanged() {
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.VOAppActiveManager.BROADCAST_APP_ACTIVE_CHANGED");  
        QuabeRoApplication.getAppContext().sendBroadcast(intent);
    }

    public void onActivityStarted(String memoryLocation) {
        synchronized(this.activeActivities) {
            // True when the map was empty before this put, meaning this is the first running
            // activity; starting the same key twice only overwrites one entry.
            boolean onList = this.activeActivities.keySet().isEmpty();
            this.activeActivities.put(memoryLocation, true);
            // Cancels any pending inactive timeout, so a quick return never broadcasts inactive.
            handler.removeCallbacksAndMessages(null);
            this.active = true;

            if (onList) {
                log.debug("First activity became active!  Tell everyone.");
                broadcastActiveChanged();
                ConnectionManager.registerReceivers();
                ConnectionManager.updateNetworkStatus("VOAppActiveManager.FirstActivityActivated.",false);
                SocketManager.getInstance();
            }
        }
    }

    public void onActivityStopped(String memoryLocation) {
        synchronized(this.activeActivities) {
            // Sampled before and after the remove so that only the change from non-empty to empty
            // starts the timer; removing an unknown key leaves the map unchanged and does nothing.
            boolean isFull = !this.activeActivities.keySet().isEmpty();
            try{
                this.activeActivities.remove(memoryLocation);
            } catch (Exception e) {
                // Ignore any failed remove
            }
            boolean isEmpty = this.activeActivities.keySet().isEmpty();

            if(isFull && isEmpty){
                log.debug("Last activity went away.  Start the timer!");
                SocketManager.getInstance().connectionStatus = new ConnectionEvent.Backgrounded();
                handler.removeCallbacksAndMessages(null);
                // 120000 ms is two minutes; earlier callbacks are removed first so only this timer
                // stays queued.
                handler.postDelayed(() -> onInactiveTimeout(), 120000);
            }
        }
    }

    public Boolean isActive() {
        return this.active;
    }
}
