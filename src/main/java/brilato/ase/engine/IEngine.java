/*
 * Contract for a script engine: named, evaluates text, then ended.
 */
package brilato.ase.engine;

import javax.script.ScriptException;

public interface IEngine {

	public String getName();

	public Object getEngine();

	public Object eval(String script) throws ScriptException;

	public void end();

}
