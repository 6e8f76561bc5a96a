/*
 * Reads a JInput gamepad on its own low-priority daemon thread and turns its events into
 * PlayerControl calls. run polls the controller and drains its event queue in a loop until cancel
 * clears the volatile inUse flag. Hat-switch events go to hatSwitch, X and Y axis events to axis,
 * and buttons 0 and 1 request a throw or a bomb on press. hatSwitch remembers the last straight
 * hat direction to pick a single direction for diagonals. The static getControllers selects the
 * GAMEPAD-type controllers from JInput's default environment.
 */
package valvomex.input;

import java.util.ArrayList;
import java.util.List;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import valvomex.Direction;
import valvomex.PlayerControl;

/**
 * Gamepad input on dedicated thread.
 * 
 */
public class GamepadController extends Thread {

  private final PlayerControl playerControl;
  private final Controller gamePad;
  /**
   * volatile so that cancel, called from another thread, is seen by the run loop, which then exits
   * after its current pass.
   */
  private volatile boolean inUse;

  public GamepadController(PlayerControl playerControl, Controller controller) {
    this.playerControl = playerControl;
    this.gamePad = controller;
    // As a daemon, the thread does not keep the JVM running.
    setDaemon(true);
    setPriority(MIN_PRIORITY);
    inUse = true;
  }

  boolean lastAxis = false;

  public void cancel() {
    inUse = false;
  }

  @Override
  public void run() {
    Event event;
    Component comp;
    // Polls again right after draining the queue, with no pause; a null controller makes run
    // return at once.
    while (isAlive() && gamePad != null && inUse) {
      gamePad.poll(); //Polls the controller component
      EventQueue queue = gamePad.getEventQueue();
      // One Event object is reused; getNextEvent fills it and returns false once the queue is
      // empty.
      event = new Event();
      while (queue.getNextEvent(event)) {
        comp = event.getComponent();
        System.out.println("Gamepad event: name=\"" + comp.getName() + "\" id=" + comp.getIdentifier() + " value=" + event.getValue());
        switch (comp.getName()) {
          case "Hat Switch":
            hatSwitch(event.getValue());
            break;
          case "Y Axis":
          case "X Axis": 
            axis(event, comp);
            break;
          case "Button 0": // střelba
            // Only the press (value 1) triggers; the release is ignored, so one press gives one
            // request.
            if (event.getValue() == 1) {
              playerControl.setThrow();   
            }
            break;
          case "Button 1": // bomba
            if (event.getValue() == 1) {
              playerControl.dropBombRequest();
            }
            break;
          default:// další tlačítka tam neřeším
            break;
        }
      }

    }
  }

  private void axis(Event event, Component comp) {
    String compName = comp.getName();
    if (compName.equals("Y Axis")) {
      // Each axis event sets or clears both of its directions, so Y = 0.8 posts DOWN and removes
      // UP, while Y = 0.3 removes both.
      if (event.getValue() > MOVE_LEVEL) {
        playerControl.postDirection(Direction.DOWN);
      } else {
        playerControl.removeDirection(Direction.DOWN);
      }
      if (event.getValue() < -MOVE_LEVEL) {
        playerControl.postDirection(Direction.UP);
      } else {
        playerControl.removeDirection(Direction.UP);
      }
    }
    if (compName.equals("X Axis")) {
      if (event.getValue() > MOVE_LEVEL) {
        playerControl.postDirection(Direction.RIGHT);
      } else {
        playerControl.removeDirection(Direction.RIGHT);
      }
      if (event.getValue() < -MOVE_LEVEL) {
        playerControl.postDirection(Direction.LEFT);
      } else {
        playerControl.removeDirection(Direction.LEFT);
      }
    }
  }
  /**
   * Dead-zone threshold: an axis value must exceed 0.6 in magnitude to count as movement.
   */
  public static final double MOVE_LEVEL = 0.6;

  /**
   * Holds the last straight POV value or OFF; diagonal values never update it.
   */
  private float lastData = 0; // předchozí data pro směr - při překlápění

  /** 
   * 0.25 nahoru, 0.75 dolů, 0.5 vpravo, 1.0 vlevo, 0.0 stop
   *
   * U diagonál rozhoduje předchozí hodnota lastData, kterým směrem se jde.
   * 
   * @param data Hodnota dat
   */
  private void hatSwitch(float data) {
    // Values are compared exactly against JInput's POV constants.
    if (Component.POV.OFF == data) { // nic nedělat
      // OFF stops the player outright, unlike the axis path, which removes single directions.
      playerControl.stopPlayer();
      lastData = data;
    } else if (Component.POV.RIGHT == data) { // vpravo
      playerControl.postDirection(Direction.RIGHT);
      lastData = data;
    } else if (Component.POV.LEFT == data) { // vlevo
      playerControl.postDirection(Direction.LEFT);
      lastData = data;
    } else if (Component.POV.UP == data) { // nahoru
      playerControl.postDirection(Direction.UP);
      lastData = data;
    } else if (Component.POV.DOWN == data) { // dolu
      playerControl.postDirection(Direction.DOWN);
      lastData = data;
    } else if (Component.POV.UP_LEFT == data) { // přechod mezi nahoru a vlevo

      // Rolling from UP into UP_LEFT takes the newly added LEFT; from any other state, such as
      // LEFT or OFF, UP is posted.
      if (lastData == Component.POV.UP) { // diagonála -> jdu vlevo
        playerControl.postDirection(Direction.LEFT);
      } else { // jdu nahoru
        playerControl.postDirection(Direction.UP);
      }
    } else if (Component.POV.UP_RIGHT == data) {
      if (lastData == Component.POV.UP) { // diagonála
        playerControl.postDirection(Direction.RIGHT);
      } else { // jdu nahoru
        playerControl.postDirection(Direction.UP);
      }
    } else if (Component.POV.DOWN_LEFT == data) {
      // Down diagonals mirror this: coming from DOWN turns to the side, otherwise DOWN is posted.
      if (lastData == Component.POV.DOWN) {// diagonála
        playerControl.postDirection(Direction.LEFT);
      } else { // jdu dolů
        playerControl.postDirection(Direction.DOWN);
      }
    } else if (Component.POV.DOWN_RIGHT == data) {
      if (lastData == Component.POV.DOWN) {// diagonála
        playerControl.postDirection(Direction.RIGHT);
      } else { // jdu dolů
        playerControl.postDirection(Direction.DOWN);
      }
    } else {
      // Any value that none of the exact comparisons match is only logged.
      System.err.println("Unused code: " + data);
    }
  }

  /**
   * Get all gamepad controllers from environment.
   *
   * Logs every controller the JInput library reports, with its type, and
   * the components of each accepted gamepad.
   */
  public static List<Controller> getControllers() {
    // Stays empty when no controller reports type GAMEPAD.
    List<Controller> list = new ArrayList<>();
    //Getting the current default environment
    ControllerEnvironment contenv = ControllerEnvironment.getDefaultEnvironment();

    //Getting the list of controllers available
    Controller[] controllers = contenv.getControllers();
    for (Controller controller : controllers) {
      System.out.println("Found controller: " + controller + " | type=" + controller.getType());
      // Controllers of any other type are only logged and not returned.
      if (controller.getType().equals(Controller.Type.GAMEPAD)) {
        System.out.println("  -> accepted as GAMEPAD; components:");
        for (Component c : controller.getComponents()) {
          System.out.println("       component name=\"" + c.getName() + "\" id=" + c.getIdentifier());
        }
        list.add(controller);
      }
    }
    return list;
  }
}
