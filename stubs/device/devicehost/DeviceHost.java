/*
 * The device's stand-in ("the phone") for trying and testing the app under Robolectric, used by a
 * person through standard input; not part of the app.
 *
 * Usage: DeviceHost [port]   (the stand-in order server listens on 127.0.0.1:port, default 8517)
 * It starts the app, prints the screen, then reads one command a line from standard input until
 * end of input or "quit", and prints each command ("> ...") followed by the screen after it:
 *
 *   tap <id name or visible text>
 *   type <id name or hint> <text...>       the first word is the target (for a hint with spaces, use the id name)
 *   menu <id name or title> | menu up      options menu item; "up" is the action bar's up/home arrow
 *   back
 *   wait                                   wait for the server's answers
 *   time <seconds>                         let device time pass (delayed tasks run)
 *   location <latitude> <longitude>        grant the location permission and put the device there
 *   restaurant accept [minutes] | restaurant deliver | restaurant cancel <reason...>
 *                                          play the restaurant for the latest order
 *   start                                  launch the app again as its icon does (when it is closed), stored data kept
 *   network off | network on               flight mode: the order server and the cities file can't be reached / can again
 *   screen
 *   quit
 *   # comment lines and empty lines are ignored
 *
 * An error (e.g. a target that is not on the screen) prints "! <message>" and the session goes on.
 * Screens go to standard output; logs and full stack traces go to standard error.
 */
package devicehost;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class DeviceHost {
    static final String PORT_PROPERTY = "devicehost.port";
    static final int DEFAULT_PORT = 8517;

    public static void main(String[] args) {
        // Before anything looks a name up: only the names in stubs/device/hosts resolve.
        System.setProperty("jdk.net.hosts.file", "stubs/device/hosts");
        System.setProperty(PORT_PROPERTY, args.length > 0 ? args[0] : String.valueOf(DEFAULT_PORT));
        Result result = new JUnitCore().run(DeviceSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("device session failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // Ion and the server leave threads behind
    }

    /** Runs inside Robolectric (DeviceSession). */
    static void session(int port) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (Device device = new Device(port)) {
            out.println("order server: " + device.server().apiBase());
            try {
                device.start();
            } catch (Throwable t) {
                report(t, out);
            }
            out.println(device.screen());
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("quit")) break;
                out.println("> " + line);
                try {
                    String answer = run(device, line);
                    if (answer != null) out.println(answer);
                } catch (Throwable t) {
                    report(t, out);
                }
                out.println(device.screen());
            }
        }
    }

    private static String run(Device device, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "tap": device.tap(need(rest, "tap <target>")); break;
            case "type": {
                String[] parts = need(rest, "type <target> <text>").split("\\s+", 2);
                device.type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "menu": device.menu(need(rest, "menu <target> | menu up")); break;
            case "back": device.back(); break;
            case "wait": device.await(); break;
            case "time": device.time(Long.parseLong(need(rest, "time <seconds>"))); break;
            case "location": {
                String[] parts = need(rest, "location <latitude> <longitude>").split("\\s+");
                if (parts.length != 2) throw new IllegalArgumentException("usage: location <latitude> <longitude>");
                device.location(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                break;
            }
            case "restaurant": {
                String[] parts = need(rest, "restaurant accept [minutes] | deliver | cancel <reason>").split("\\s+", 2);
                String extra = parts.length > 1 ? parts[1] : null;
                String state;
                switch (parts[0]) {
                    case "accept": state = "Accepted"; break;
                    case "deliver": state = "Delivered"; break;
                    case "cancel": state = "Cancelled"; break;
                    default: throw new IllegalArgumentException("usage: restaurant accept [minutes] | deliver | cancel <reason>");
                }
                String answer = "server: " + device.restaurant(state, extra);
                device.await();
                return answer;
            }
            case "start": if (device.current() == null) device.start(); break;
            case "network": {
                boolean on = need(rest, "network off|on").equals("on");
                if (!on && !rest.equals("off")) throw new IllegalArgumentException("usage: network off|on");
                device.network(on);
                break;
            }
            case "screen": break;
            default: throw new IllegalArgumentException("unknown command: " + words[0]
                    + " (tap, type, menu, back, wait, time, location, restaurant, start, network, screen, quit)");
        }
        return null;
    }

    private static String need(String rest, String usage) {
        if (rest.isEmpty()) throw new IllegalArgumentException("usage: " + usage);
        return rest;
    }

    /** Our own errors: the message; anything else (the app crashed): the exception and its first frames. */
    private static void report(Throwable t, PrintStream out) {
        StackTraceElement[] frames = t.getStackTrace();
        boolean ours = frames.length > 0 && frames[0].getClassName().startsWith("devicehost.");
        if (t instanceof AssertionError || t instanceof IllegalArgumentException || ours) {
            String message = String.valueOf(t.getMessage());
            int screen = message.indexOf(" on this screen:\n"); // the screen follows anyway
            out.println("! " + (screen >= 0 ? message.substring(0, screen) : message));
            return;
        }
        t.printStackTrace();
        out.println("! app crash: " + t);
        for (int i = 0; i < Math.min(8, frames.length); i++) out.println("!     at " + frames[i]);
        for (Throwable c = t.getCause(); c != null; c = c.getCause()) out.println("! caused by: " + c);
    }
}
