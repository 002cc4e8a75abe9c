/*
 * The start: the app in its host (not rebuilt). Runs AppSession under Robolectric outside the test
 * runner; the arguments are the printer stand-in's (see AppSession). From the project root:
 *   mvn -q test-compile exec:exec@start [-Dprinter.args="raw status discovery snmp [settings [folder]]"]
 */
package host.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class AppStart {
    private AppStart() {
    }

    public static void main(String[] args) {
        System.setProperty(AppSession.ARGS, String.join(" ", args));
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
