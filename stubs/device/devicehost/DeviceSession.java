/*
 * The device's stand-in for trying and testing the app under Robolectric; not part of the app.
 * DeviceHost runs this class through JUnitCore so that the session happens inside Robolectric.
 * Its name does not match surefire's test patterns, so `mvn test` does not run it.
 */
package devicehost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSession {
    @Test
    public void session() throws Exception {
        DeviceHost.session(Integer.getInteger(DeviceHost.PORT_PROPERTY, DeviceHost.DEFAULT_PORT));
    }
}
