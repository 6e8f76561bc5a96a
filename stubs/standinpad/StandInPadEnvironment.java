/*
 * Stand-in gamepad, for a machine with no pad device: a JInput plugin that offers one GAMEPAD
 * controller whose events come from the game's standard input, one a line: the component name,
 * a space, the value, e.g. "Hat Switch 0.5" or "Button 0 1". Each line becomes one event on the
 * pad's event queue, which GamepadController polls. Start the game with
 * -Djinput.plugins=standinpad.StandInPadEnvironment   (see the README)
 */
package standinpad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;

public class StandInPadEnvironment extends ControllerEnvironment {
    private final Controller[] controllers = {new Pad()};

    @Override
    public Controller[] getControllers() {
        return controllers;
    }

    @Override
    public boolean isSupported() {
        // Always reports support, whatever the platform, whereas JInput's native environments
        // report it according to their platform and native library.
        return true;
    }

    static class Pad extends AbstractController {
        private final Queue<Event> typed = new ConcurrentLinkedQueue<>();

        Pad() {
            super("Stand-in pad (standard input)", new Component[] {
                    new Part("Hat Switch", Component.Identifier.Axis.POV),
                    new Part("X Axis", Component.Identifier.Axis.X),
                    new Part("Y Axis", Component.Identifier.Axis.Y),
                    new Part("Button 0", Component.Identifier.Button._0),
                    new Part("Button 1", Component.Identifier.Button._1)}, new Controller[0], null);
            Thread reader = new Thread(this::readLines, "stand-in pad");
            reader.setDaemon(true);
            reader.start();
        }

        private void readLines() {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    Event event = parse(line.trim());
                    if (event != null) {
                        typed.add(event);
                    } else {
                        System.err.println("Stand-in pad: not a pad line: " + line);
                    }
                }
            } catch (IOException e) {
                System.err.println("Stand-in pad: " + e);
            }
        }

        /** "name value", e.g. "Hat Switch 0.5"; null for an unknown name or a value that is no number. */
        private Event parse(String line) {
            int space = line.lastIndexOf(' ');
            for (Component part : getComponents()) {
                if (space > 0 && part.getName().equals(line.substring(0, space).trim())) {
                    try {
                        Event event = new Event();
                        event.set(part, Float.parseFloat(line.substring(space + 1)), System.nanoTime());
                        return event;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public Type getType() {
            return Type.GAMEPAD;
        }

        @Override
        protected boolean getNextDeviceEvent(Event event) {
            Event next = typed.poll();
            if (next == null) {
                return false;
            }
            ((Part) next.getComponent()).value = next.getValue();
            event.set(next);
            return true;
        }
    }

    static class Part extends AbstractComponent {
        private volatile float value;

        Part(String name, Identifier id) {
            super(name, id);
        }

        @Override
        public boolean isRelative() {
            return false;
        }

        @Override
        protected float poll() {
            // Gives the last value that an event carried for this part, set in getNextDeviceEvent;
            // JInput's native components read the device state instead.
            return value;
        }
    }
}
