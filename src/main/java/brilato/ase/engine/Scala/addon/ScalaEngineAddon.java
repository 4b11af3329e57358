/*
 * When injected, schedules a background Eclipse job that asks the injected Scala provider for an
 * engine and registers it with the ASE service. The job returns OK when an engine was added and
 * CANCEL when the provider gave null.
 */
package brilato.ase.engine.Scala.addon;

import brilato.ase.engine.IEngine;
import brilato.ase.engine.Scala.provider.IScalaEngineProvider;
import brilato.ase.service.IASEService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ScalaEngineAddon {

	@Inject
	private IASEService aseService;

	@Inject
	private IScalaEngineProvider scalaEngineProvider;

	@PostConstruct
	private void addEngine() {
		addEngineJob(IScalaEngineProvider.SCALA);
	}

	private void addEngineJob(String scriptName) {

		Job job = new Job(scriptName) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The provider may block here until its engine exists, and running inside the job
				// keeps that wait off the injecting thread.
				IEngine engine = getEngine();

				if (engine != null) {
					aseService.addEngine(engine);
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}

		};
		job.schedule();

	}

	private IEngine getEngine() {
		return scalaEngineProvider.getEngine();
	}

}
