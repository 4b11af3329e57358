/*
 * Wraps a javax.script ScriptEngine as an IEngine named "Scala" and passes each script straight to
 * it.
 */
package brilato.ase.engine.Scala;

import brilato.ase.engine.IEngine;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class Scala implements IEngine {

	public static final String ID = "Scala";

	private ScriptEngine engine;

	private String name = ID;

	private Scala() {
		this.engine = null;
	}

	public Scala(ScriptEngine engine) {
		this();

		// The assert is checked only when the JVM runs with assertions enabled; otherwise a null
		// engine is stored and eval then throws NullPointerException.
		assert engine != null;

		this.engine = engine;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Object getEngine() {
		return this.engine;
	}

	@Override
	public Object eval(String script) throws ScriptException {
		return this.engine.eval(script);
	}

	@Override
	public void end() {
	}

}
