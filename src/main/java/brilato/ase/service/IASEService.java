/*
 * Receives engines; the example application keeps the last one added.
 */
package brilato.ase.service;

import brilato.ase.engine.IEngine;

public interface IASEService {

	public void addEngine(IEngine engine);

}
