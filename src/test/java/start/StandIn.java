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

    /**
     * The stand-in's rotations are counted from 13.5 days before the first test, the same for every test: then bob has
     * Operations (daily alice, bob) and carol Database (weekly bob, carol) from 12 hours before until 12 hours after,
     * whatever the day and time the tests run at.
     */
    public static long rotationStart() {
        if (System.getProperty("stubs.backend.rotationStart") == null)
            System.setProperty("stubs.backend.rotationStart", String.valueOf(System.currentTimeMillis() - 324 * 3_600_000L));
        return Long.getLong("stubs.backend.rotationStart");
    }

    @Override
    protected void before() throws Throwable {
        rotationStart();
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @Override
    protected void after() {
        backend.stop();
    }
}
