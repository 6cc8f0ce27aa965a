package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Before;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: game.Panda is started once with no window, and each test
 * runs on a copy of the test class loaded through the emulator's MIDlet class loader, so that it
 * sees the game's own classes, resources and record stores as the running program does. The test
 * methods and @Before methods are found on the class JUnit holds and called by name on that copy.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;
    private final Class<?> inEmulator;

    public InEmulator(Class<?> test) throws Exception {
        super(test);
        this.inEmulator = midletLoader().loadClass(test.getName());
    }

    private static synchronized ClassLoader midletLoader() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            File testClasses = new File(InEmulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String classPath = new File(testClasses.getParentFile(), "classes") + File.pathSeparator + testClasses;
            // The application properties a JAD would give (MIDlet-Version, URL_ECAP_GMG): test.jad.
            String jad = new File(testClasses, "test.jad").getPath();
            Headless.main(new String[]{"--rms", "memory", "--propertiesjad", jad, "--appclassloader", "relaxed", "--appclasspath", classPath, "game.Panda"});
            loader = MIDletResourceLoader.classLoader;
        }
        return loader;
    }

    protected Object createTest() throws Exception {
        return this.inEmulator.newInstance();
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return call(method, test);
    }

    protected Statement withBefores(FrameworkMethod method, final Object target, final Statement next) {
        final List<FrameworkMethod> befores = getTestClass().getAnnotatedMethods(Before.class);
        return new Statement() {
            public void evaluate() throws Throwable {
                for (FrameworkMethod before : befores) {
                    call(before, target).evaluate();
                }
                next.evaluate();
            }
        };
    }

    private static Statement call(final FrameworkMethod method, final Object target) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    target.getClass().getMethod(method.getName()).invoke(target);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
