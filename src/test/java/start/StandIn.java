package start;

import org.junit.rules.ExternalResource;

import stubs.backend.Backend;

/**
 * The backend stand-in (stubs/backend) of a test class (a @ClassRule) or of each test (a @Rule, where what one test
 * changes must not be in another's way): started on a free port with the seed's state and the app pointed at it
 * (system property stubs.backend), stopped after.
 */
public final class StandIn extends ExternalResource {
    /** The stand-in that runs now. */
    public static Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @Override
    protected void after() {
        backend.stop();
    }
}
