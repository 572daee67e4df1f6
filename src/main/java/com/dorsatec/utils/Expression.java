package com.dorsatec.utils;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A compiled Groovy expression (see ExpressionUtils.compile). Each run gets a fresh script instance; variables the
 * script reads come from the binding (a Map or a ValueResolver), unknown ones are null.
 */
public class Expression<T> {

	private final String source;
	private final Class<? extends Script> script;

	Expression(String source, Class<? extends Script> script) {
		this.source = source;
		this.script = script;
	}

	@SuppressWarnings("unchecked")
	public T run(Object binding) {
		return (T) InvokerHelper.createScript(script, new ResolverBinding(binding)).run();
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return source;
	}

	/** Script variables first, then the resolver (or map); an unknown variable is null. */
	private static class ResolverBinding extends Binding {

		private final ValueResolver resolver;

		ResolverBinding(Object binding) {
			if (binding instanceof ValueResolver) resolver = (ValueResolver) binding;
			else if (binding instanceof Map) resolver = new MapValueResolver((Map) binding);
			else if (binding == null) resolver = name -> null;
			else throw new IllegalArgumentException("Cannot bind " + binding.getClass().getName());
		}

		@Override
		public Object getVariable(String name) {
			return getVariables().containsKey(name) ? super.getVariable(name) : resolver.resolveVariable(name);
		}

		@Override
		public boolean hasVariable(String name) {
			return getVariables().containsKey(name) || resolver.resolveVariable(name) != null;
		}
	}
}
