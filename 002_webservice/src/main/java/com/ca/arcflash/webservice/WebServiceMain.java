package com.ca.arcflash.webservice;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.xml.ws.Endpoint;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.ca.arcflash.webservice.edge.d2dstatus.CloudRequestService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;

/**
 * The start of the service: {@code WebServiceMain <service home folder>}. It initialises
 * {@link ServiceContext} from the home folder, logs to {@code Logs/WebService.log} under it, sets
 * going the parts that run by themselves, and runs until it is stopped (Ctrl-C or SIGTERM).
 */
public final class WebServiceMain {
	private static final Logger logger = Logger.getLogger(WebServiceMain.class);
	private static final CountDownLatch stopped = new CountDownLatch(1);
	private static Endpoint cloudRequestService;

	private WebServiceMain() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java " + WebServiceMain.class.getName() + " <service home folder>");
			System.exit(2);
		}
		ServiceContext.init(args[0]);
		String logFile = ServiceContext.getInstance().getLogFolderPath() + File.separator + "WebService.log";
		Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), logFile));
		Logger.getRootLogger().setLevel(Level.INFO);
		Runtime.getRuntime().addShutdownHook(new Thread(WebServiceMain::stop, "WebServiceMain-stop"));

		startParts();
		logger.info("Web service started. Home folder: " + ServiceContext.getInstance().getHomeFolderPath());
		stopped.await();
	}

	/** Sets going the parts that run by themselves; each part joins here with a line. */
	static void startParts() throws Exception {
		if (ServiceContext.getInstance().isInCloud()) // the console pulls the queued console calls from here
			cloudRequestService = Endpoint.publish(ServiceContext.getInstance().getCloudRequestServiceURL(), new CloudRequestService());
		CIFSCopyService.getInstance().resumeAsync();
		VSphereService.getInstance().scheduleGroupJobs(); // vSphere and Hyper-V groups: discovery of added and removed VMs
		Office365CopyService.getInstance().resumeAsync();
		CIFSBackupService.getInstance().startBackups();
	}

	/** Stops the parts that were set going; each part that needs it joins here with a line. */
	static void stopParts() throws Exception {
		CIFSCopyService.getInstance().destory();
		VSphereService.getInstance().destroy();
		Office365CopyService.getInstance().destory();
		if (cloudRequestService != null)
			cloudRequestService.stop();
	}

	private static void stop() {
		try {
			stopParts();
		} catch (Exception e) {
			logger.error("Fail to stop the service's parts", e);
		}
		logger.info("Web service stopped.");
		LogManager.shutdown();
		stopped.countDown();
	}
}
