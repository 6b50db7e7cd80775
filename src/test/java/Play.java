import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host and plays it with the key
 * codes a phone sends, waiting with a time bound for the game's own loop.
 */
public class Play {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int KEY_7 = 55;
    /** The stages seen while the MIDlet started, with the time each began. */
    public static final List<Integer> startStages = new ArrayList<Integer>();
    public static final List<Long> startTimes = new ArrayList<Long>();
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "176", "208", "Master"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Master.gameScreen != null;
            }
        }, 20000);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (startStages.isEmpty() || Master.stage != -1)) {
            if (startStages.isEmpty() || startStages.get(startStages.size() - 1) != Master.stage) {
                startStages.add(Master.stage);
                startTimes.add(System.currentTimeMillis());
            }
            Thread.sleep(5);
        }
        startStages.add(Master.stage);
        startTimes.add(System.currentTimeMillis());
        title();
    }

    public static BattleCanvas canvas() {
        return Master.gameScreen;
    }

    public static MenuScreen menuScreen() {
        return (MenuScreen) get(canvas(), "menuScreen");
    }

    /** Waits for the title menu, ready for keys. */
    public static void title() {
        waitFor("the title menu", () -> Master.stage == -1 && BattleCanvas.mode == 2 && !canvas().transitioning
                && menuScreen() != null && !menuScreen().inSubView && !menuScreen().confirmed, 20000);
    }

    /** Presses and releases a key, as the phone's event thread would, between two ticks. */
    public static void key(int code) {
        BattleCanvas c = canvas();
        synchronized (c) {
            c.keyPressed(code);
            c.keyReleased(code);
        }
        pause(40);
    }

    public static void action(int gameAction) {
        key(canvas().getKeyCode(gameAction));
    }

    public static void fire() {
        action(Canvas.FIRE);
    }

    /** Test set-up: stands a unit on another cell, between two ticks. */
    public static void place(Unit u, int col, int row) {
        synchronized (canvas()) {
            Unit.grid[u.row][u.col] = null;
            u.snapTo(col, row);
            u.moving = false;
            Unit.grid[row][col] = u;
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (stage " + Master.stage + ", mode " + BattleCanvas.mode
                        + ", screenState " + BattleCanvas.screenState + ")");
            }
            pause(5);
        }
    }

    /** Reads a field, private or not; target is the object, or the class for a static field. */
    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
