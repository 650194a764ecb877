/*
 * Used by tests whose code path calls System.exit; install and remove are paired in try/finally so
 * the process-wide security manager is cleared even when an assertion fails.
 */
package jalvavio.xtsb.app;

import java.security.Permission;

/** While installed, System.exit throws instead of ending the test JVM; counts the attempts. */
final class NoExit extends SecurityManager {
    /**
     * Volatile so that a test thread polling this field sees increments made on whichever thread
     * called exit.
     */
    volatile int exits;

    static NoExit install() {
        NoExit trap = new NoExit();
        System.setSecurityManager(trap);
        return trap;
    }

    void remove() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        exits++;
        throw new SecurityException("exit " + status);
    }

    /**
     * Allows every other permission check, so only exit is blocked.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
