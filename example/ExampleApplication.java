// Stands in for the e4 application that loads the Scala engine plug-in: it does by hand what the
// workbench and the application's engine service do for the plug-in, and no more.
package brilato.ase.example;

import brilato.ase.engine.IEngine;
import brilato.ase.engine.Scala.addon.ScalaEngineAddon;
import brilato.ase.service.IASEService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.script.ScriptException;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.FrameworkUtil;

public class ExampleApplication implements IApplication, IASEService {

	/**
	 * Set by addEngine, which the add-on reaches through the IASEService stored in the context; it
	 * stays null if nothing was added.
	 */
	private IEngine engine;

	@Override
	public Object start(IApplicationContext applicationContext) throws Exception {
		// A child of the bundle's OSGi service context, so injected code can find OSGi services as
		// well as the values set below.
		IEclipseContext context = EclipseContextFactory
				.getServiceContext(FrameworkUtil.getBundle(getClass()).getBundleContext()).createChild();
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		application.setContext(context);
		context.set(MApplication.class, application);
		context.set(IASEService.class, this);
		// Creating the add-on with injection from this context does the workbench's part; the
		// add-on can receive the application and this service.
		ContextInjectionFactory.make(ScalaEngineAddon.class, context);
		// Joins every job (null family, no monitor), so any job started while the add-on was
		// created has finished before the engine is checked.
		Job.getJobManager().join(null, null);

		if (this.engine == null) {
			System.out.println("No engine was added");
			// Exit code 1 marks a run with no engine; the test expects 0.
			return 1;
		}
		System.out.println(this.engine.getName());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reads standard input line by line until end of stream. A ScriptException only prints its
		// message and the loop continues, so one bad line does not end the session.
		for (String line; (line = in.readLine()) != null;) {
			try {
				System.out.println(this.engine.eval(line));
			} catch (ScriptException e) {
				System.out.println(e.getMessage());
			}
		}
		// Runs only once input is exhausted; any other exception thrown from eval skips it.
		this.engine.end();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}

	@Override
	public void addEngine(IEngine engine) {
		this.engine = engine;
	}

}
