/*
 * Runs a MIDlet inside headless MicroEmulator and drives it the way a player would, for the JUnit
 * tests. start builds the emulator, launches the named MIDlet and blocks until a Canvas is shown.
 * key, press, release and tap feed buttons through the device's input method or straight into the
 * canvas. sync and the waitFor overloads let a test step in time with the MIDlet's event thread.
 * get, set and field read and write private fields of the shown screen by reflection. All
 * harnesses in one JVM share RECORD_STORES, so a later start sees what an earlier run saved.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs a MIDlet in this JVM in headless MicroEmulator on the stand-in phone (stubs/game/device/device.xml)
 * and presses its buttons as the emulator window does. The emulator loads (and instruments) the MIDlet's classes with
 * its own class loader, so a test sees them as MIDlet / Canvas and reads their fields with {@link #field}.
 */
public final class EmulatorHarness {
    /**
     * Resource path of the device description the emulator is told to load; button names for key
     * and press come from it.
     */
    public static final String DEVICE = "game/device/device.xml";
    /** One in-memory record store for the whole JVM: what a MIDlet saved is there at its next start. */
    public static final MemoryRecordStoreManager RECORD_STORES = new MemoryRecordStoreManager();

    public final MIDlet midlet;

    private EmulatorHarness(MIDlet midlet) { this.midlet = midlet; }

    /** Starts game.GameMain (fresh classes, same record store) and waits until its Canvas is shown. */
    public static EmulatorHarness start() throws Exception {
        return start("game.GameMain");
    }

    public static EmulatorHarness start(String midletClass) throws Exception {
        // Headless only builds its private emulator field here; the harness takes that object and
        // drives it itself instead of running Headless.
        Common common = field(new Headless(), "emulator");
        // Set before initMIDlet so the MIDlet opens its record stores in the shared in-memory
        // manager and not on disk.
        common.setRecordStoreManager(RECORD_STORES);
        // The argument list names the device file and then the MIDlet class, as the emulator's
        // command line would.
        common.initParams(new ArrayList<String>(Arrays.asList("--device", DEVICE, midletClass)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Creates and starts the MIDlet; afterwards MIDletBridge reports it as the current MIDlet.
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // A null or differently named current MIDlet means the launch failed, so the test stops
        // here with a clear message rather than timing out later.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        final EmulatorHarness harness = new EmulatorHarness(midlet);
        // startApp sets the screen, but the display only reports it as shown once the emulator has
        // handled that change, so this polls for up to 10 s.
        harness.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return harness.screen() != null && harness.screen().isShown();
            }
        });
        return harness;
    }

    /** Starts the game with an empty record store and chooses New game: returns at level 1's message box. */
    public static EmulatorHarness startNewGame() throws Exception {
        // Emptying the stores first means no saved level or settings, so the title menu has no
        // Continue entry.
        RECORD_STORES.deleteStores();
        EmulatorHarness game = start();
        // Boxed as Byte, because waitFor compares with equals and gameState is a byte field.
        game.waitFor("gameState", (byte) 105);
        game.key("SELECT");
        // SELECT on the first menu entry starts the game; state 28 is reached once level 1's
        // message box is up.
        game.waitFor("gameState", (byte) 28);
        return game;
    }

    /** Turns to the last page of the level's two-page introduction, closes it and waits for play. */
    public void play() throws Exception {
        // menuCount 1 means the message box has its paging set up, so DOWN reaches the second
        // page.
        waitFor("menuCount", 1);
        key("DOWN");
        key("SELECT");
        // The box closes through an intermediate state, so this waits for state 1 rather than
        // checking right after SELECT.
        waitFor("gameState", (byte) 1);
    }

    /** Walks into the right edge of the map from x and closes the level-done box that shows. */
    public void finishLevel(int x) throws Exception {
        set("playerX", x);
        // The button is held until the game reaches state 28, so the player keeps walking however
        // many frames that takes.
        press("RIGHT");
        waitFor("gameState", (byte) 28);
        release("RIGHT");
        // SELECT is only pressed once the box's menuCount is 0, meaning it has settled on its
        // single page.
        waitFor("menuCount", 0);
        key("SELECT");
    }

    /** The Canvas on the display now, or null (another Displayable, or the MIDlet has ended). */
    public Canvas screen() {
        // Display.getDisplay is only asked while the MIDlet still has a context, so this works
        // after the MIDlet has ended and returns null.
        Object current = running() ? Display.getDisplay(midlet).getCurrent() : null;
        return current instanceof Canvas ? (Canvas) current : null;
    }

    /** Presses and releases a button named as in the device file: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0..9. */
    public void key(String button) throws Exception {
        press(button);
        // 120 ms lets at least one game frame see the key held before it is released.
        Thread.sleep(120);
        release(button);
    }

    /** A tap shorter than a frame: the button's press and release reach the canvas in one event, with no frame between. */
    public void tap(String button) throws Exception {
        final Canvas canvas = screen();
        final int code = button(button).getKeyCode();
        // getDeclaredMethod finds these only if the screen's own class declares keyPressed and
        // keyReleased.
        final Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        final Method released = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        // Both calls run in one callSerially job on the event thread, so no frame or other event
        // can run between them; this is how a press shorter than a frame is made.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    pressed.invoke(canvas, code);
                    released.invoke(canvas, code);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Waits for that job, so the keys have been delivered before tap returns.
        sync();
    }

    /** Presses (holds) a button; returns once Canvas.keyPressed has run. */
    public void press(String button) throws Exception {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(button), '\0');
        // The second argument is the typed character; the null character is passed for a plain
        // button press.
        sync();
    }

    /** Releases a button; returns once Canvas.keyReleased has run (the emulator sends it 50 ms late). */
    public void release(String button) throws Exception {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(button), '\0');
        // The emulator delivers keyReleased about 50 ms late, so without this wait sync could
        // finish before keyReleased is even queued.
        Thread.sleep(100);
        sync();
    }

    /** Waits until the events queued so far (keys, paints, callSerially) have been handled, or the MIDlet has ended. */
    public void sync() throws Exception {
        // The latch is counted down by a job queued behind every event already queued, so its
        // reaching zero means those events have been handled.
        final CountDownLatch done = new CountDownLatch(1);
        // If the MIDlet has already ended nothing is queued, and the wait below ends at once
        // through the running() check.
        if (running()) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
        }
        waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The running() check also stops the wait when the MIDlet ends while the job is
                // still waiting, instead of failing after 10 s.
                return done.getCount() == 0 || !running();
            }
        });
    }

    /** False once the MIDlet has ended, by notifyDestroyed() or by stop(). */
    public boolean running() {
        // The context is removed when the MIDlet ends, so its absence is the sign that it is no
        // longer running.
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Closes the MIDlet as the phone does (destroyApp(true)) and ends its threads; start() runs it again. */
    public void stop() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            // Calls destroyApp(true) as the phone would, and then drops the context, which ends
            // the MIDlet's threads and makes running() false.
            context.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(context);
        }
    }

    /** Polls the condition every 20 ms until it is true; fails after timeoutMillis. */
    public void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Boolean.TRUE.equals counts a null result as not met; an exception thrown by the
        // condition ends the wait at once.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                // The deadline is only checked after a failed poll, so a condition that is already
                // true passes even with a zero timeout.
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field of the game screen shown now. */
    public <T> T get(String name) throws Exception {
        // Reads from whichever Canvas is current; while another Displayable is shown screen() is
        // null and the read throws.
        return field(screen(), name);
    }

    /** Sets a field of the game screen shown now, e.g. to put the player where a test starts. */
    public void set(String name, Object value) throws Exception {
        // Only fields declared by the screen's own class are found, not inherited ones.
        Field field = screen().getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The value's type must fit the field: an Integer given for a byte field such as energy
        // makes Field.set throw, so tests pass (byte) casts.
        field.set(screen(), value);
    }

    /** Waits until the game screen's field has the value. */
    public void waitFor(final String name, final Object value) throws Exception {
        waitFor(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // equals is type-strict: a gameState byte of 105 equals Byte 105 but never Integer
                // 105, so a wrongly boxed value only fails at the timeout.
                return value.equals(get(name));
            }
        });
    }

    /** Reads a (private) field declared in the object's class, e.g. field(harness.screen(), "gameState"). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField looks only in the object's runtime class, so a field inherited from a
        // superclass is not found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static J2SEButton button(String name) {
        // Linear search over the device's buttons by the name given in the device file; the first
        // match wins.
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException("no button " + name + " in " + DEVICE);
    }
}
