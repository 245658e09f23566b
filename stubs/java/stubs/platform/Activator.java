// Stand-in for the gateway platform's services: registers the thread pool, timer, DB manager and metadata manager, and runs the console.
package stubs.platform;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.FileDBManager;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.welnetra.services.metatype.MetaDataManager;

/**
 * Activator of the platform stand-in bundle. Each part is one class, created and registered in
 * start and closed in stop in reverse order. The DB files live in the directory named by the
 * system property stubs.db.dir (default: db under the working directory).
 */
public class Activator implements BundleActivator {
	private ThreadPool threadPool;
	private PlatformTimer timer;
	private DeviceMetaTypes metaTypes;
	private Console console;
	private ServerLink serverLink;

	public void start(BundleContext bc) throws Exception {
		threadPool = new ThreadPool();
		bc.registerService(ThreadPoolManager.class.getName(), threadPool, null);
		timer = new PlatformTimer();
		bc.registerService(Timer.class.getName(), timer, null);
		bc.registerService(DBManager.class.getName(), new FileDBManager(new File(System.getProperty("stubs.db.dir", "db"))), null);
		metaTypes = new DeviceMetaTypes(bc);
		bc.registerService(MetaDataManager.class.getName(), metaTypes, null);
		bc.registerService(CommunicationService.class.getName(), new TcpCommunicationService(), null);
		console = new Console(bc);
		serverLink = new ServerLink(bc);
	}

	public void stop(BundleContext bc) {
		serverLink.close();
		console.close();
		metaTypes.close();
		timer.close();
		threadPool.close();
	}
}
