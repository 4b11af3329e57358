/*
 * Creates the Scala provider on demand: it builds a ScalaEngineDefaultProvider by injection from
 * the requesting context, stores it in the application context under the IScalaEngineProvider type
 * and returns it.
 */
package brilato.ase.engine.Scala.provider.internal;

import brilato.ase.engine.Scala.provider.IScalaEngineProvider;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

public class ScalaEngineProviderContextFunction extends ContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {

		// Injection runs the provider's @PostConstruct, which starts engine creation right away.
		IScalaEngineProvider scalaEngineProvider = ContextInjectionFactory.make(ScalaEngineDefaultProvider.class, context);

		// Set the Scala Engine Provider in the Application context

		MApplication application = context.get(MApplication.class);
		IEclipseContext applicationContext = application.getContext();
		applicationContext.set(IScalaEngineProvider.class, scalaEngineProvider);

		return scalaEngineProvider;
	}

}
