/*
 * When injected, builds a Scala interpreter in a background job, wraps it as a Scala engine and
 * stores it, or null on failure, under the SCALA key of the root Eclipse context. getEngine waits
 * for that job and then reads the key back, so early callers block until creation ends. The
 * interpreter classpath comes from the folder of the bundle holding the Scala interpreter classes.
 */
package brilato.ase.engine.Scala.provider.internal;

import brilato.ase.engine.IEngine;
import brilato.ase.engine.Scala.Scala;
import brilato.ase.engine.Scala.provider.IScalaEngineProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.script.ScriptEngine;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import scala.tools.nsc.ConsoleWriter;
import scala.tools.nsc.NewLinePrintWriter;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.Scripted;

public class ScalaEngineDefaultProvider implements IScalaEngineProvider {

	@Inject
	private IEclipseContext context;
	/**
	 * Root of the injected context's parent chain; the engine is stored here rather than in the
	 * injected context.
	 */
	private IEclipseContext topContext;

	private Scala engine;

	private Job job;

	@PostConstruct
	private void initialize() {

		findTopContext();

		createEngineJob(IScalaEngineProvider.SCALA);
	}

	/**
	 * Follows getParent until it returns null, so a context with no parent is its own root.
	 */
	private void findTopContext() {
		IEclipseContext previous = context;
		do {
			topContext = previous;
			previous = topContext.getParent();
		} while (previous != null);
	}

	@Override
	public IEngine getEngine() {
		
		try {
			job.join();
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller, which then gets whatever the context holds so far.
			Thread.currentThread().interrupt();
		}
		// Returns null when creation failed, because createEngine stores null under this key.
		return (IEngine) topContext.get(IScalaEngineProvider.SCALA);
	}

	private void createEngineJob(String scriptName) {
		
		job = new Job(scriptName) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				createEngine();
				// scriptName is SCALA here, so the status shows whether createEngine stored a
				// non-null engine.
				return (topContext.get(scriptName) != null) ? Status.OK_STATUS : Status.CANCEL_STATUS;
			}
		};
		job.schedule();
	}
	
	private void createEngine() {
		
		ScriptEngine engine = null;
		
		Scripted.Factory factory = new Scripted.Factory();
		Settings settings = new Settings();
		setScalaClasspath(settings);
		PrintWriter out = new NewLinePrintWriter(new ConsoleWriter(), true);
		try {
			engine = Scripted.apply(factory, settings, out);
		} catch (Exception e) {
			// We don't know what kind of exception is it if it exists. If so log it and set the engine to null.
			Platform.getLog(ScalaEngineDefaultProvider.class).error("The Scala interpreter could not be created", e);
			engine = null;
		}
		
		this.engine = (engine != null) ? new Scala(engine) : null;
		// Null is stored too, which makes getEngine return null and the job report CANCEL.
		topContext.set(IScalaEngineProvider.SCALA, this.engine);
		
	}
	
	private static void setScalaClasspath(Settings settings) {
		
		String classpath = getScalaClasspath();
		if (classpath != null) {
			// On Linux a trailing "*" is added to the folder path; on other systems the folder is
			// set and then each .jar inside it is appended as its own entry.
			if (Platform.OS_LINUX.equals(Platform.getOS())) {
				settings.classpath().value_$eq(classpath + "*");
			}
			else {
				settings.classpath().value_$eq(classpath);
				File folder = new File(classpath);
				if (folder.isDirectory()) {
					Arrays.asList(folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")))
					.stream()
					.map(f -> f.getAbsolutePath())
					.forEach(settings.classpath()::append);
				}
			}
		}
		
	}
	
	/**
	 * Turns the bundle that holds Scripted into a local file URL and returns its path, or null on
	 * IOException, in which case no classpath is set.
	 */
	private static String getScalaClasspath() {
		
		String scalaClassPath = null;
		try {
			Bundle bundle = FrameworkUtil.getBundle(Scripted.class);
			URL bundleRootUrl = FileLocator.find(bundle, new Path("."), null);
			scalaClassPath = FileLocator.toFileURL(bundleRootUrl).getFile();
		} catch (IOException e) {
			scalaClassPath = null;
		}
		return scalaClassPath;
	}

	/**
	 * Does nothing when creation failed; otherwise calls Scala.end, which is empty.
	 */
	public void end() {

		if ( this.engine != null ) {
			this.engine.end();
		}

	}

}
