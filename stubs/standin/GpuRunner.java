/*
 * Runs tests as RobolectricTestRunner does, except that javax.microedition.khronos classes are
 * loaded inside the sandbox, so their shadows apply.
 */
package standin;

import java.util.Objects;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the GPU stand-in: a Robolectric runner for code that reaches EGL and GL. Robolectric
 * leaves javax.* (so Android's javax.microedition.khronos EGL/GL API) outside its sandbox, where
 * EGLContext.getEGL() builds the unshadowed native EGLImpl and its GL type differs from the one the
 * app sees. This runner loads that API inside the sandbox like the rest of Android, so the
 * EglStandIn shadows take the place of the driver.
 */
public class GpuRunner extends RobolectricTestRunner {
	private static final String KHRONOS = "javax.microedition.khronos.";

	public GpuRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new Config(super.createClassLoaderConfig(method));
	}

	private static final class Config extends InstrumentationConfiguration {
		Config(InstrumentationConfiguration c) {
			super(field(c, "classNameTranslations"), field(c, "interceptedMethods"), field(c, "instrumentedPackages"),
					field(c, "instrumentedClasses"), field(c, "classesToNotAcquire"), field(c, "packagesToNotAcquire"),
					field(c, "classesToNotInstrument"), field(c, "packagesToNotInstrument"),
					field(c, "classesToNotInstrumentRegex"));
		}

		private static <T> T field(InstrumentationConfiguration c, String name) {
			return ReflectionHelpers.getField(c, name);
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith(KHRONOS) || super.shouldAcquire(name);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Config && super.equals(o);
		}

		@Override
		public int hashCode() {
			return Objects.hash(KHRONOS, super.hashCode());
		}
	}
}
