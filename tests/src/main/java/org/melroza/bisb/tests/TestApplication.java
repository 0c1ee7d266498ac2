/*
 * The workbench blocks in createAndRunWorkbench until it closes, so a one-slot array carries the
 * JUnit result from the test thread back to start, which turns it into the exit code. Test classes
 * are found by scanning only the tests folder of the bundle, not its subfolders.
 */
package org.melroza.bisb.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.internal.TextListener;
import org.melroza.bisb.ApplicationWorkbenchAdvisor;
import org.osgi.framework.Bundle;

/**
 * Starts the program's workbench and, once it is up, runs every *Test class of this fragment on a
 * thread of its own; prints "N passed, N failed", closes the workbench and exits 1 on a failure.
 */
public class TestApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		final Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			public void postStartup() {
				// Running off the UI thread lets tests sleep and wait for dialogs without blocking
				// the event loop.
				new Thread(() -> {
					try {
						JUnitCore junit = new JUnitCore();
						junit.addListener(new TextListener(System.out));
						result[0] = junit.run(testClasses());
						for (Failure f : result[0].getFailures())
							System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
						System.out.println((result[0].getRunCount() - result[0].getFailureCount()) + " passed, "
								+ result[0].getFailureCount() + " failed");
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// Reached even when the run threw, so the workbench always closes and start
					// returns.
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}, "tests").start();
			}
		});
		display.dispose();
		// A null result (the run threw) or zero tests run also exits 1.
		return result[0] != null && result[0].wasSuccessful() && result[0].getRunCount() > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private static Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = Platform.getBundle("org.melroza.bisb");
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> e = bundle.findEntries("org/melroza/bisb/tests", "*Test.class", false);
		// findEntries gives null when nothing matches.
		while (e != null && e.hasMoreElements()) {
			String path = e.nextElement().getPath();
			// "/org/melroza/bisb/tests/FooTest.class" loses its leading slash and six-character
			// ".class", giving "org.melroza.bisb.tests.FooTest".
			Class<?> c = bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'));
			// Skips abstract bases such as UITest, which JUnit cannot instantiate.
			if (!java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
				classes.add(c);
		}
		return classes.toArray(new Class<?>[0]);
	}

	public void stop() {
	}

}
