package org.hw.sml.support.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaExecuterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void compilesAndRunsClass() throws Exception {
		JavaExecuter.classDir = dir.getRoot().getPath();
		Class<?> c = new JavaExecuter().defineClass("package demo.vm;\n"
				+ "public class Hello implements java.util.concurrent.Callable<String> {\n"
				+ "	public String call() { return \"hello \" + HelloPart.name(); }\n" + "}\n"
				+ "class HelloPart { static String name() { return \"vm\"; } }\n");
		assertEquals("demo.vm.Hello", c.getName());
		assertEquals("hello vm", ((Callable<String>) c.newInstance()).call());

		try {
			new JavaExecuter().defineClass("public class Broken { int x = ; }");
			fail("bad source compiled");
		} catch (Exception e) {
			// expected: javac reports the syntax error
		}
	}
}
