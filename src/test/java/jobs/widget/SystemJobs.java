package jobs.widget;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * The job scheduler of this host (used with @Config(shadows = SystemJobs.class)): work enqueued for a JobIntentService
 * is run as Android's JobScheduler runs it: the service is created and handed the work on a worker thread.
 * (Robolectric's JobScheduler only records the job and drops its work item.)
 */
@Implements(JobIntentService.class)
public class SystemJobs {
    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            JobIntentService service = (JobIntentService) Robolectric.buildService(type).create().get();
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, "job-" + jobId);
            worker.start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
