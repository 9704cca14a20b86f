/*
 * Stand-in for the Cordova app around the plug-ins (the host): Android's JobScheduler keeps the
 * work that a JobIntentService is given, so that the host can run it (Robolectric's keeps only the
 * job).
 */
package host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's JobScheduler, keeping each enqueued work item with its job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

	static final ConcurrentLinkedQueue<Object[]> work = new ConcurrentLinkedQueue<>();

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem item) {
		work.add(new Object[] { job, item });
		return super.enqueue(job, item);
	}
}
