/*
 * Supplies the Scala IEngine; SCALA also serves as its context key.
 */
package brilato.ase.engine.Scala.provider;

import brilato.ase.engine.IEngine;

public interface IScalaEngineProvider {

	public static final String SCALA = "Scala";

	public IEngine getEngine();

}
