/*
 * Activator of the stand-in bundle: registers the host services that the platform would offer.
 * The log folder and the DMT folder are the framework properties "stubs.logs.dir" and
 * "stubs.dmt.dir", by default "logs" and "dmt" in the folder the framework is started from.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.dmt.DmtAdmin;

public class Activator implements BundleActivator {

	private GogoParserService parser;

	public void start(BundleContext context) {
		CommandBenchmarkCollector collector = new CommandBenchmarkCollector("Console commands", true, true);
		context.registerService(BenchmarkCollector.class.getName(), collector, null);
		parser = new GogoParserService(context, collector);
		context.registerService(ParserService.class.getName(), parser, null);
		context.registerService(RemoteLogReader.class.getName(),
				new FolderLogReader(new File(PropertyUtils.getProperty(context, "stubs.logs.dir", "logs"))), null);
		context.registerService(DmtAdmin.class.getName(),
				new FolderDmtAdmin(new File(PropertyUtils.getProperty(context, "stubs.dmt.dir", "dmt"))), null);
		context.registerService(ResourceManager.class.getName(), new BundleResourceManager(context), null);
	}

	public void stop(BundleContext context) {
		parser.close();
	}
}
