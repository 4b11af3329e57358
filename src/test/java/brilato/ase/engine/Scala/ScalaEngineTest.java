/*
 * Tests the Scala engine plug-in in three independent ways. The first runs the example host as a
 * separate process, feeds Scala lines to its standard input and checks what it prints. The second
 * checks that a caller interrupted while the engine provider waits keeps its interrupt flag. The
 * third loads the e4 model fragment and checks that it contributes the add-on. Only the second
 * touches global state: a job listener that it removes in finally.
 */
package brilato.ase.engine.Scala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brilato.ase.engine.Scala.addon.ScalaEngineAddon;
import brilato.ase.engine.Scala.provider.internal.ScalaEngineDefaultProvider;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.fragment.MModelFragments;
import org.eclipse.e4.ui.model.fragment.MStringModelFragment;
import org.eclipse.e4.ui.model.fragment.impl.FragmentPackageImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.Test;

public class ScalaEngineTest {

	/**
	 * Starts the plug-in in Equinox through the example host and evaluates Scala lines with the
	 * engine that the add-on registered.
	 */
	@Test
	public void evaluatesScriptsWithTheRegisteredEngine() throws Exception {
		// Standard error is merged into standard output, so one stream carries everything and
		// error text shows up in the assertion messages.
		Process process = new ProcessBuilder("example/run").redirectErrorStream(true).start();
		// Closing the stream sends end of input, which ends the host's read loop; without it the
		// host would wait and waitFor would hang.
		try (OutputStream in = process.getOutputStream()) {
			in.write("1 + 2\nList(3, 1, 2).sorted.mkString(\",\")\nnoSuchName\n".getBytes());
		}
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.waitFor());
		// Worked case: "1 + 2" prints 3, the sorted list joins to "1,2,3", and the unknown name's
		// ScriptException message is printed. The leading "\nScala\n" pins the engine name to the
		// line just before the first result.
		assertTrue(out, out.contains("\nScala\n3\n1,2,3\nnot found: value noSuchName"));
	}

	/**
	 * A caller interrupted while it waits for the engine keeps its interrupt; the creation job is held
	 * running so that the wait really happens.
	 */
	@Test
	public void interruptedWaitForTheEngineKeepsTheInterrupt() throws Exception {
		CountDownLatch waited = new CountDownLatch(1);
		// The listener blocks on the latch inside running, before a job's work starts, so a
		// started job stays running until the latch is released.
		JobChangeAdapter hold = new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				try {
					waited.await();
				} catch (InterruptedException e) {
				}
			}
		};
		Job.getJobManager().addJobChangeListener(hold);
		try {
			ScalaEngineDefaultProvider provider = ContextInjectionFactory.make(ScalaEngineDefaultProvider.class,
					EclipseContextFactory.create());
			// The interrupt is set before getEngine, so its wait begins already interrupted.
			// Thread.interrupted then both checks and clears the flag.
			Thread.currentThread().interrupt();
			provider.getEngine();
			assertTrue(Thread.interrupted());
		} finally {
			// Releasing the latch first lets the held job finish. Removing the listener keeps it
			// from holding jobs in later tests.
			waited.countDown();
			Job.getJobManager().removeJobChangeListener(hold);
		}
	}

	/**
	 * The model fragment is what makes the workbench create the add-on.
	 */
	@Test
	public void fragmentAddsTheAddonToTheApplication() throws Exception {
		// Registers the application and fragment EMF packages so the XMI loader can resolve the
		// file's types.
		ApplicationPackageImpl.init();
		FragmentPackageImpl.init();
		Resource resource = new XMIResourceImpl(URI.createFileURI("src/main/resources/fragment.e4xmi"));
		resource.load(null);
		MStringModelFragment fragment = (MStringModelFragment) ((MModelFragments) resource.getContents().get(0))
				.getFragments().get(0);
		assertEquals("addons", fragment.getFeaturename());
		// The URI must name the add-on class inside the brilato.ase.engine.Scala bundle for the
		// workbench to load it.
		assertEquals("bundleclass://brilato.ase.engine.Scala/" + ScalaEngineAddon.class.getName(),
				((MAddon) fragment.getElements().get(0)).getContributionURI());
	}

}
